package com.zalretra.antigen.input;

import android.util.FloatMath;

import com.zalretra.antigen.GameConstants;
import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.GameUtil;
import com.zalretra.antigen.HUDComponentConfiguration;
import com.zalretra.antigen.HumanInputSource;
import com.zalretra.antigen.World;
import com.zalretra.input.InputObject;

/****************************************************************************************
 * Processes touch events.
 ****************************************************************************************/
public class TouchInputProcessor
{
	private static final String TAG = "TouchInputProcessor";
	private int downX;
	private int downY;
	/**
	 * -1 means no owner. lastRightPointerId holds the pointer that pressed a rotate button, and
	 * lastLeftPointerId holds the pointer driving the joystick.
	 */
	private int lastRightPointerId = -1;
	private int lastLeftPointerId = -1;
	private boolean isHandlingMove = false;
	
	private GameResources gameResources;


	public TouchInputProcessor(GameResources gameResources)
	{
		this.gameResources = gameResources;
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
		// Action codes as used below are 3 down, 4 move and 5 up. Action 0 is ignored entirely.
		if (inputObject.action != 0)
		{
			// Touch down
			if (inputObject.action == 3)
			{
				humanInput.genericInputReceived = true;
			}

			// Game state 4 is the running game
			if (!world.isPaused)
			{
				if (world.gameState == GameConstants.STATE_RUNNING)
				{
					// moveSystem 0 is a fixed virtual joystick, 1 is a joystick based wherever the
					// left half is touched, 2 is rotate buttons on the right plus the recal
					// button, and 3 is rotate buttons on the left only.
					if (world.moveSystem == GameConstants.PREF_MOVE_VIRTUAL_JOYSTICK)
					{
						processVirtualJoystickGameTouch(inputObject, humanInput, world);
					}
					else if (world.moveSystem == GameConstants.PREF_MOVE_ANYWHERE_JOYSTICK)
					{
						processAnywhereJoystickGameTouch(inputObject, humanInput, world);
					}
					else if (world.moveSystem == GameConstants.PREF_MOVE_TILT)
					{
						processRotateButtonsOnlyGameTouch(inputObject, humanInput, world, true);
						processRecalButtonGameTouch(inputObject, humanInput, world);
					}
					else if (world.moveSystem == GameConstants.PREF_MOVE_TRACKBALL)
					{
						processRotateButtonsOnlyGameTouch(inputObject, humanInput, world, false);
					}
				}
			}
		}
	}


	/**
	 * Fixed virtual joystick plus, on multitouch devices, rotate buttons on the right edge. Each
	 * control is owned by one pointer id at a time.
	 */
	private void processVirtualJoystickGameTouch(InputObject inputObject, HumanInputSource humanInput, World world)
	{
		HUDComponentConfiguration hudConfig = world.hudComponentConfig;

		if (inputObject.action == 3)
		{
			humanInput.genericInputReceived = true;
		}

		if (world.gameState == GameConstants.STATE_RUNNING)
		{
			int inX = inputObject.x;
			int inY = inputObject.y;
			int top, right, bottom, left;
			int xDist, yDist, length, vjHalfBaseSize;
			int pointerId = inputObject.pointerId;
			boolean done = false;

			// Process the multitouch rotate buttons
			if (world.multitouch && (inputObject.action == 3 ||
							   inputObject.action == 4) &&
							   (pointerId != lastLeftPointerId))
			{
				// Rotate CW button
				top = 0;
				// The rotate buttons skip the joystick's pointer, so a drag across the right edge
				// doesn't rotate. CW covers the top half of a buttonSide-wide right column and CCW
				// the bottom half. Edges are inclusive, and the shared midline goes to CW.
				right = hudConfig.viewportWidth;
				bottom = hudConfig.viewportHeight / 2;
				left = hudConfig.viewportWidth - hudConfig.buttonSide;

			   if (inX >= left && inX <= right && inY >= top && inY <= bottom)
			   {
				   // Fire rotate CW event if not already down
				   if (!humanInput.isRotCwButtonTouched && (lastRightPointerId == -1))
				   {
					   // Fires only when no pointer owns the buttons, so a second finger can't
					   // rotate while another is held down.
					   humanInput.rightPressed++;
					   humanInput.isRotCwButtonTouched = true;
					   // The pointer keeps ownership until its up event, even after sliding out,
					   // so sliding back in doesn't fire again.
					   lastRightPointerId = pointerId;
				   }
				   done = true;
			   }
			   else if (lastRightPointerId == pointerId)
			   {
					// User has moused-out of this button, so let's pop it up
					humanInput.isRotCwButtonTouched = false;
			   }

			   // No use looking at the last button if we found a pointer in this one
			   if (!done)
			   {
					// Rotate CCW button
					top = hudConfig.viewportHeight / 2;
					right = hudConfig.viewportWidth;
					bottom = hudConfig.viewportHeight;
					left = hudConfig.viewportWidth - hudConfig.buttonSide;

				   if (inX >= left && inX <= right && inY >= top && inY <= bottom)
				   {
					   // Fire rotate CCW event if not already down
					   if (!humanInput.isRotCcwButtonTouched && (lastRightPointerId == -1))
					   {
						   humanInput.leftPressed++;
						   humanInput.isRotCcwButtonTouched = true;
						   lastRightPointerId = pointerId;
					   }
				   }
				   else if (lastRightPointerId == pointerId)
				   {
						// User has moused-out of this button, so let's pop it up
						humanInput.isRotCcwButtonTouched = false;
				   }
			   }
			}

			// Release the pointer if it is up on the multitouch control pad
			if (world.multitouch && inputObject.action == 5
							               && pointerId == lastRightPointerId)
		    {
				// Only the owning pointer's up frees the buttons. Up events from other pointers
				// leave them held.
				humanInput.isRotCwButtonTouched = false;
				humanInput.isRotCcwButtonTouched = false;
				lastRightPointerId = -1;
		    }

			if (inputObject.action == 3 ||
			 inputObject.action == 4)
			{
				// Process the normal virtual joystick
				xDist = inX - hudConfig.virtualJoyScreenBaseX;
				yDist = inY - hudConfig.virtualJoyScreenBaseY;

				vjHalfBaseSize = hudConfig.virtualJoyHalfBaseSize;

				// Fundamental trigonometry, just in case you forgot!
				length = (int)FloatMath.sqrt((xDist * xDist) + (yDist * yDist));

				// A free joystick is grabbed by any pointer inside the capture circle, which is
				// virtualJoyEdge larger than the clamp radius. Straying outside it drops
				// ownership and centres the joystick.
				if (lastLeftPointerId == -1 || pointerId == lastLeftPointerId)
				{
					if (length < vjHalfBaseSize + hudConfig.virtualJoyEdge)
					{
						humanInput.isJoystickTouched = true;
						isHandlingMove = true;
						if (pointerId != lastLeftPointerId)
						{
							lastLeftPointerId = pointerId;
						}
					}
					else
					{
						humanInput.isJoystickTouched = false;
						isHandlingMove = false;
						world.virtualJoyDir = 0;
						world.virtualJoyDistance = 0;
						lastLeftPointerId = -1;
					}
				}

				if (humanInput.isJoystickTouched)
				{
					if (pointerId == lastLeftPointerId)
					{
						// Deflection is clamped to the base radius, then scaled. For example, half
						// base 40, scale 1.5 and a touch 60 px out give a distance of 60.
						if (length > vjHalfBaseSize)
						{
							length = vjHalfBaseSize;
						}
						// Virtual joystick distance is scaled according to the configuration of the device
						world.virtualJoyDistance = (int)(length * hudConfig.virtualJoyInputScale);
						world.virtualJoyDir = (int)GameUtil.toDegrees(GameUtil.fastatan2(yDist, xDist));
					}
				}
			}
			
			// Any other event releases the joystick pointer
			else
			{
				// Every action other than down or move, not just up, releases and centres the
				// joystick if this pointer owns it.
				if (pointerId == lastLeftPointerId)
				{
					humanInput.isJoystickTouched = false;
					isHandlingMove = false;
					world.virtualJoyDir = 0;
					world.virtualJoyDistance = 0;
					lastLeftPointerId = -1;
				}
			}
			
			// Pushed on every event, including ones from other pointers, so humanInput always
			// mirrors the world's current joystick values.
			humanInput.setControlVelocity(world.virtualJoyDistance);
			humanInput.setControlDir(world.virtualJoyDir);
		}
		else
		{
			isHandlingMove = false;
		}

	}


	/**
	 * The joystick base is placed where a finger lands on the left half, and moves are measured
	 * from that point. Rotate buttons work as in the fixed mode.
	 */
	private void processAnywhereJoystickGameTouch(InputObject inputObject, HumanInputSource humanInput, World world)
	{
		HUDComponentConfiguration hudConfig = world.hudComponentConfig;

		if (inputObject.action == 3)
		{
			humanInput.genericInputReceived = true;
		}

		if (world.gameState == GameConstants.STATE_RUNNING)
		{
			int inX = inputObject.x;
			int inY = inputObject.y;
			int top, right, bottom, left;
			int xDist, yDist, length, vjHalfBaseSize;
			int pointerId = inputObject.pointerId;
			boolean done = false;

			// Process the multitouch rotate buttons
			if (world.multitouch && (inputObject.action == 3 ||
							   inputObject.action == 4) &&
							   (pointerId != lastLeftPointerId))
			{
				// Rotate CW button
				top = 0;
				right = hudConfig.viewportWidth;
				bottom = hudConfig.viewportHeight / 2;
				left = hudConfig.viewportWidth - hudConfig.buttonSide;

			   if (inX >= left && inX <= right && inY >= top && inY <= bottom)
			   {
				   // Fire rotate CW event if not already down
				   if (!humanInput.isRotCwButtonTouched && (lastRightPointerId == -1))
				   {
					   humanInput.rightPressed++;
					   humanInput.isRotCwButtonTouched = true;
					   lastRightPointerId = pointerId;
				   }
				   done = true;
			   }
			   else if (lastRightPointerId == pointerId)
			   {
					// User has moused-out of this button, so let's pop it up
					humanInput.isRotCwButtonTouched = false;
			   }

			   // No use looking at the last button if we found a pointer in this one
			   if (!done)
			   {
					// Rotate CCW button
					top = hudConfig.viewportHeight / 2;
					right = hudConfig.viewportWidth;
					bottom = hudConfig.viewportHeight;
					left = hudConfig.viewportWidth - hudConfig.buttonSide;

				   if (inX >= left && inX <= right && inY >= top && inY <= bottom)
				   {
					   // Fire rotate CCW event if not already down
					   if (!humanInput.isRotCcwButtonTouched && (lastRightPointerId == -1))
					   {
						   humanInput.leftPressed++;
						   humanInput.isRotCcwButtonTouched = true;
						   lastRightPointerId = pointerId;
					   }
				   }
				   else if (lastRightPointerId == pointerId)
				   {
						// User has moused-out of this button, so let's pop it up
						humanInput.isRotCcwButtonTouched = false;
				   }
			   }
			}

			// Release the pointer if it is up on the multitouch control pad
			if (world.multitouch && inputObject.action == 5
							               && pointerId == lastRightPointerId)
		    {
				humanInput.isRotCwButtonTouched = false;
				humanInput.isRotCcwButtonTouched = false;
				lastRightPointerId = -1;
		    }

			// Down event
			if (inputObject.action == 3)
			{
				// Virtual Joystick controller - Anywhere implementation
				xDist = inX;
				// Only a down event can start the joystick. A move without a prior down on the
				// left half is ignored.
				yDist = inY;

				// Restricting starts to the left half keeps the right edge free for the rotate
				// buttons.
				if (lastLeftPointerId == -1 || pointerId == lastLeftPointerId)
				{
					// Activate the joystick on the left half of the screen
					if (xDist < (hudConfig.viewportWidth / 2))
					{
						humanInput.isJoystickTouched = true;
						isHandlingMove = true;

						// Set the joystick's base accordingly
						lastLeftPointerId = pointerId;
						// The down point becomes the joystick base for later moves.
						downX = inX;
						downY = inY;
					}
					else
					{
						humanInput.isJoystickTouched = false;
						lastLeftPointerId = -1;
					}
				}
			}
			
			// Move event
			else if (inputObject.action == 4)
			{
				xDist = inX - downX;
				yDist = inY - downY;

				// Fundamental trigonometry, just in case you forgot!
				length = (int)FloatMath.sqrt((xDist * xDist) + (yDist * yDist));

				if (humanInput.isJoystickTouched)
				{
					if (pointerId == lastLeftPointerId)
					{
						vjHalfBaseSize = hudConfig.virtualJoyHalfBaseSize;
						if (length > vjHalfBaseSize)
						{
							length = vjHalfBaseSize;
						}
						// Virtual joystick distance is scaled according to the configuration of the device
						world.virtualJoyDistance = (int)(length * hudConfig.virtualJoyInputScale);
						world.virtualJoyDir = (int)GameUtil.toDegrees(GameUtil.fastatan2(yDist, xDist));
					}
				}

			}
			// Up event
			else if (inputObject.action == 5)
			{
				// Only the owning pointer's up centres and releases the joystick. Unlike the fixed
				// mode, other actions don't.
				if (pointerId == lastLeftPointerId)
				{
					humanInput.isJoystickTouched = false;
					isHandlingMove = false;
					world.virtualJoyDir = 0;
					world.virtualJoyDistance = 0;
					lastLeftPointerId = -1;
					downX = 0;
					downY = 0;
				}
			}
			
			humanInput.setControlVelocity(world.virtualJoyDistance);
			humanInput.setControlDir(world.virtualJoyDir);
		}
		else
		{
			isHandlingMove = false;
		}

	}
	
	
	/**
	 * Rotate buttons without pointer tracking: any down or move outside a button pops it up, even
	 * from another finger. rightSide picks the right or left screen column. There is no joystick
	 * here, so isHandlingMove always ends false.
	 */
	private void processRotateButtonsOnlyGameTouch(InputObject inputObject, HumanInputSource humanInput,
													World world, boolean rightSide)
	{
		HUDComponentConfiguration hudConfig = world.hudComponentConfig;
		
		if (inputObject.action == 3)
		{
			humanInput.genericInputReceived = true;
		}
		
		if (world.gameState == GameConstants.STATE_RUNNING)
		{
			int inX = inputObject.x;
			int inY = inputObject.y;
			int top, right, bottom, left;
			boolean done = false;
			
			if (inputObject.action == 3 || 
				inputObject.action == 4)
			{
				// Rotate CW button
				top = 0;
				bottom = hudConfig.viewportHeight / 2;

				if (rightSide)
				{
					right = hudConfig.viewportWidth;
					left = hudConfig.viewportWidth - hudConfig.buttonSide;
				}
				else
				{
					right = hudConfig.buttonSide;
					left = 0;
				}

				if (inX >= left && inX <= right && inY >= top && inY <= bottom)
				{
					// Fire rotate CW event if not already down
					if (!humanInput.isRotCwButtonTouched)
					{
						humanInput.rightPressed++;
						humanInput.isRotCwButtonTouched = true;
					}
					done = true;
				}
				else
				{
					// User has moused-out of this button, so let's pop it up
					humanInput.isRotCwButtonTouched = false;
				}
				
				// No use looking at the last button if we found a pointer in this one
				if (!done)
				{
					// Rotate CCW button
					top = hudConfig.viewportHeight / 2;
					bottom = hudConfig.viewportHeight ;

					// CCW reuses the CW column bounds; only the vertical half changes.
					if (inX >= left && inX <= right && inY >= top && inY <= bottom)
					{
						// Fire rotate CCW event if not already down
						if (!humanInput.isRotCcwButtonTouched)
						{
							humanInput.leftPressed++;
							humanInput.isRotCcwButtonTouched = true;
						}
					}
					else
					{
						// User has moused-out of this button, so let's pop it up
						humanInput.isRotCcwButtonTouched = false;
					}
				}
			}
			// Any up event pops both buttons, whichever pointer lifted.
			if (inputObject.action == 5)
			{
				// Nothing is pressed, so pop all buttons up
				humanInput.isRotCwButtonTouched = false;
				humanInput.isRotCcwButtonTouched = false;
			}
		}
		isHandlingMove = false;
	}
	
	
	private void processRecalButtonGameTouch(InputObject inputObject, HumanInputSource humanInput,
										  	  World world)
	{
		HUDComponentConfiguration hudConfig = world.hudComponentConfig;
		
		if (inputObject.action == 3)
		{
			humanInput.genericInputReceived = true;
		}
		
		if (world.gameState == GameConstants.STATE_RUNNING)
		{
			int inX = inputObject.x;
			int inY = inputObject.y;
			
			if (inputObject.action == 3 || 
				inputObject.action == 4)
			{
				// The recal rectangle edges come from hudConfig and are inclusive. The press fires
				// once until the button pops up again.
				if (inX >= hudConfig.recalLeft && inX <= hudConfig.recalRight
						&& inY >= hudConfig.recalTop && inY <= hudConfig.recalBottom)
				{
					// Fire recal event if not already down
					if (!humanInput.isRecalButtonTouched)
					{
						humanInput.recalPressed++;
						humanInput.isRecalButtonTouched = true;
					}
				}
				else
				{
					// User has moused-out of this button, so let's pop it up
					humanInput.isRecalButtonTouched = false;
				}
			}
			if (inputObject.action == 5)
			{
				// Nothing is pressed, so pop the button up
				humanInput.isRecalButtonTouched = false;
			}
		}
		isHandlingMove = false;
	}
}
