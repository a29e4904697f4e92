/*
 * Turns the state of a polled controller into rotate presses and a movement vector each time
 * processInput is called. Any pressed button marks generic input. While the world is unpaused and
 * running, buttons 0 and 1 add one right or left press per press-down edge, and the stick position
 * sets the world's virtual joystick, control velocity and direction. The processed flags of
 * released directions and button 0 are cleared afterwards.
 */
package com.zalretra.antigen.input;

import android.util.FloatMath;

import com.zalretra.antigen.GameConstants;
import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.GameUtil;
import com.zalretra.antigen.HumanInputSource;
import com.zalretra.antigen.World;
import com.zalretra.antigen.gameobjects.Player;
import com.zalretra.zeemote.PollingController;

/****************************************************************************************
 * Processes motion/key events from Zeemote and other polling controllers.
 ****************************************************************************************/
public class PollingControllerInputProcessor
{
	public boolean button0Down = false;
	public boolean button1Down = false;
	private boolean isHandlingMove = false;
	private boolean upProcessed = false;
	private boolean rightProcessed = false;
	private boolean downProcessed = false;
	private boolean leftProcessed = false;
	private boolean selectProcessed = false;

	private GameResources gameResources;


	public PollingControllerInputProcessor(GameResources gameResources)
	{
		this.gameResources = gameResources;
	}

	
	public boolean isHandlingMove()
	{
		return isHandlingMove;
	}

	
	public void processInput(PollingController zeemote, HumanInputSource humanInput, World world)
	{
		// Check for generic input
		for (int i = 0; i < zeemote.getButtonCount(); i++)
		{
			// One pressed button is enough, so the loop stops at the first one.
			if (zeemote.getButtonPressed(i))
			{
				humanInput.genericInputReceived = true;
				break;
			}
		}

		// See what context we're running (game state 4 is the running game)
		if (!world.isPaused)
		{
			if (world.gameState == GameConstants.STATE_RUNNING)
			{
				processRunningGame(zeemote, humanInput, world);
			}
		}

		// Reset the processed flags of released directions and select button
		if (!zeemote.getUpPressed())
		{
			upProcessed = false;
		}

		if (!zeemote.getRightPressed())
		{
			rightProcessed = false;
		}

		if (!zeemote.getDownPressed())
		{
			downProcessed = false;
		}

		if (!zeemote.getLeftPressed())
		{
			leftProcessed = false;
		}

		if (!zeemote.getButtonPressed(0))
		{
			selectProcessed = false;
		}
	}

	
	public void processRunningGame(PollingController zeemote, HumanInputSource humanInput, World world)
	{
		Player player = world.thisPlayer;
		int x, y, length;

		// Process buttons 0 and 1
		if (zeemote.getButtonPressed(0))
		{
			// Only the transition from up to down counts. Holding the button across polls adds no
			// further presses.
			if (!button0Down)
			{
				humanInput.rightPressed++;
			}
			button0Down = true;
		}
		else
		{
			button0Down = false;
		}

		if (zeemote.getButtonPressed(1))
		{
			if (!button1Down)
			{
				humanInput.leftPressed++;
			}
			button1Down = true;
		}
		else
		{
			button1Down = false;
		}

		if (player != null && player.isAlive)
		{
			// Each axis is scaled by 50 over its maximum and truncated toward zero. For example,
			// getX at half of getMaxX gives 25.
			x = (int)((float)zeemote.getX() / zeemote.getMaxX() * 50.0f);
			y = (int)((float)zeemote.getY() / zeemote.getMaxY() * 50.0f);

			// A centred stick stops move handling but leaves the world's joystick values and
			// control velocity as last set.
			if (x == 0 && y == 0)
			{
				isHandlingMove = false;
			}
			else
			{
				isHandlingMove = true;
				// This is the magnitude of the scaled vector: x 30 and y 40 give 50. The direction
				// is atan2(y, x) converted to degrees.
				length = (int)FloatMath.sqrt((x * x) + (y * y));
				world.virtualJoyDistance = length;
				world.virtualJoyDir = (int)GameUtil.toDegrees(GameUtil.fastatan2(y, x));
				humanInput.setControlVelocity(world.virtualJoyDistance);
				humanInput.setControlDir(world.virtualJoyDir);
				humanInput.isJoystickTouched = true;
			}
		}
		else
		{
			// Without a live player, stick input is ignored.
			isHandlingMove = false;
		}
	}
}
