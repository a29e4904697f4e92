package com.zalretra.antigen.input;

import com.zalretra.antigen.GameConstants;
import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.HumanInputSource;
import com.zalretra.antigen.World;
import com.zalretra.input.InputObject;

/****************************************************************************************
 * Handles input from the keyboard, including emulating an analog stick from the
 * bound movement keys.
 ****************************************************************************************/
public class KeyboardInputProcessor
{
	private static final String TAG = "KeyboardInputProcessor";

	private boolean fwdPressed;
	private boolean bkwdPressed;
	private boolean leftPressed;
	private boolean rightPressed;
	private boolean rotateCwPressed;
	private boolean rotateCcwPressed;
	private boolean analogEmulated = false;
	private boolean isHandlingMove = false;

	private GameResources gameResources;
	private KeyBindings keyBindings;

	
	public KeyboardInputProcessor(GameResources gameResources)
	{
		this.gameResources = gameResources;
	}

	
	public void setKeyBindings(KeyBindings keyBindings)
	{
		this.keyBindings = keyBindings;
	}

	
	public boolean isHandlingMove()
	{
		return isHandlingMove;
	}


	/********************************************************************************
	 * Called to pass in new input
	 * @param inputObject 	- The input to be processed
	 * @param humanInput 	- The HumanInputSource to place distilled info into
	 ********************************************************************************/
	public void processInput(InputObject inputObject, HumanInputSource humanInput, World world)
	{
		// Cleared on every event and set again only when emulateAnalogStick runs for this event.
		analogEmulated = false;

		// Key down
		if (inputObject.action == 1)
		{
			// Any key down counts as generic input, even while paused or outside the running game.
			humanInput.genericInputReceived = true;
		}

		// Determine relevant context (game state 4 is the running game)
		if (!world.isPaused)
		{
			if (world.gameState == GameConstants.STATE_RUNNING)
			{
				processRunningGameInput(inputObject, humanInput, world);
			}
		}
	}

	
	/*************************************************************************************
	 * Processes input while the game is running
	 *************************************************************************************/
	public void processRunningGameInput(InputObject inputObject, HumanInputSource humanInput, World world)
	{
		// Key down
		if (inputObject.action == 1)
		{
			// Because of the else-if chain, a key bound to several actions triggers only the first
			// match, in the order up, down, left, right, CW, CCW.
			int keyCode = inputObject.keyCode;
			KeyBindings keyBindings = this.keyBindings;

			// Process move up key
			if (keyCode == keyBindings.moveUpKey)
			{
				fwdPressed = true;
			}
			// Process move down key
			else if (keyCode == keyBindings.moveDownKey)
			{
				bkwdPressed = true;
			}
			// Process move left key
			else if (keyCode == keyBindings.moveLeftKey)
			{
				leftPressed = true;
			}
			// Process move right key
			else if (keyCode == keyBindings.moveRightKey)
			{
				rightPressed = true;
			}
			// Process rotate keys
			else if (keyCode == keyBindings.rotateCwKey)
			{
				// The counter is bumped only on the change to pressed, so repeated key-down events
				// from a held key fire one rotation.
				if (!rotateCwPressed)
				{
					humanInput.rightPressed++;
				}
				rotateCwPressed = true;
			}
			else if (keyCode == keyBindings.rotateCcwKey)
			{
				if (!rotateCcwPressed)
				{
					humanInput.leftPressed++;
				}
				rotateCcwPressed = true;
			}
		}

		// Key up
		else if (inputObject.action == 2)
		{
			int keyCode = inputObject.keyCode;

			// Process move up key
			if (keyCode == keyBindings.moveUpKey)
			{
				fwdPressed = false;
			}
			// Process move down key
			else if (keyCode == keyBindings.moveDownKey)
			{
				bkwdPressed = false;
			}
			// Process move left key
			else if (keyCode == keyBindings.moveLeftKey)
			{
				leftPressed = false;
			}
			// Process move right key
			else if (keyCode == keyBindings.moveRightKey)
			{
				rightPressed = false;
			}
			// Process rotate keys
			else if (keyCode == keyBindings.rotateCwKey)
			{
				rotateCwPressed = false;
			}
			else if (keyCode == keyBindings.rotateCcwKey)
			{
				rotateCcwPressed = false;
			}
		}

		// Analog emulation when movement keys are pressed
		if (fwdPressed && rightPressed)
		{
			// Diagonals are tested before single directions. Angles are in degrees with y growing
			// downward, so -90 is up and 90 is down. Conflicting keys resolve by this order:
			// forward beats backward, and on diagonals right beats left, but alone left beats
			// right.
			emulateAnalogStick(humanInput, world, GameConstants.MAX_JOYSTICK_DISTANCE, -45);
		}
		else if (fwdPressed && leftPressed)
		{
			emulateAnalogStick(humanInput, world, GameConstants.MAX_JOYSTICK_DISTANCE, -135);
		}
		else if (bkwdPressed && rightPressed)
		{
			emulateAnalogStick(humanInput, world, GameConstants.MAX_JOYSTICK_DISTANCE, 45);
		}
		else if (bkwdPressed && leftPressed)
		{
			emulateAnalogStick(humanInput, world, GameConstants.MAX_JOYSTICK_DISTANCE, 135);
		}
		else if (fwdPressed)
		{
			emulateAnalogStick(humanInput, world, GameConstants.MAX_JOYSTICK_DISTANCE, -90);
		}
		else if (bkwdPressed)
		{
			emulateAnalogStick(humanInput, world, GameConstants.MAX_JOYSTICK_DISTANCE, 90);
		}
		else if (leftPressed)
		{
			emulateAnalogStick(humanInput, world, GameConstants.MAX_JOYSTICK_DISTANCE, 180);
		}
		else if (rightPressed)
		{
			emulateAnalogStick(humanInput, world, GameConstants.MAX_JOYSTICK_DISTANCE, 0);
		}

		// When all movement keys are up, only this flag clears. The last joystick values in world
		// and humanInput stay as they were.
		if (fwdPressed || bkwdPressed || rightPressed || leftPressed)
		{
			isHandlingMove = true;
		}
		else
		{
			isHandlingMove = false;
		}
	}

	
	public void update(HumanInputSource humanInput, World world)
	{
	}

	
	/**
	 * Writes the same fixed distance and angle to both the world's virtual joystick and
	 * humanInput, and marks movement as handled.
	 */
	private void emulateAnalogStick(HumanInputSource humanInput, World world, int joyDist, int joyDir)
	{
		world.virtualJoyDistance = joyDist;
		world.virtualJoyDir = joyDir;
		humanInput.setControlVelocity(joyDist);
		humanInput.setControlDir(joyDir);
		humanInput.isJoystickTouched = true;
		analogEmulated = true;
		isHandlingMove = true;
	}
}
