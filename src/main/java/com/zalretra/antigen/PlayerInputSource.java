package com.zalretra.antigen;

import com.zalretra.antigen.gameobjects.Player;

/**
 * Describes an object that is able to provide input for the player character.
 */
public interface PlayerInputSource
{
	/**
	 * Gives the source the player it drives. The getters report state for the current frame, and
	 * clearPressed and clearDesiredMoveUnits reset that state between frames.
	 */
	void setPlayerAttached(Player playerAttached);
	
	/**
	 * Call to allow input to respond to events (like touching or key pressing)
	 */
	void reset();
	
	/**
	 * Clear any presses/touches that have been seen for the player on this frame.
	 */
	void clearPressed();
	
	/**
	 * Get the direction the player desires to move in.
	 * @return One of the GameConstants.DIR_NN constants.
	 */
	int getControlDir();
	
	/**
	 * Get the current velocity that is being desired by the player for his character, expressed as percentage of max speed.
	 */
	int getControlVelocity();
	
	/**
	 * Get the "pressed" state of the "left" key.
	 * @return One of the GameConstants.TOUCH_STATE_XX constants.
	 */
	int getLeftPressed();
	
	/**
	 * Get the "pressed" state of the "right" key.
	 * @return One of the GameConstants.TOUCH_STATE_XX constants.
	 */
	int getRightPressed();
	
	/**
	 * See if the touch interface is currently using the joystick.
	 */
	boolean isJoystickTouched();	
	
	/**
	 * Get the number of X axis movement units desired.
	 * This will be 0, 1 or -1.
	 */
	int getDesiredXMoveUnits();
	
	/**
	 * Get the number of Y axis movement units desired.
	 * This will be 0, 1 or -1.
	 */
	int getDesiredYMoveUnits();
	
	/**
	 * Clear any captured desired movement units.
	 */
	void clearDesiredMoveUnits();
	
	/**
	 * See if the "rotate camera CW" button is touched/depressed this frame.
	 */
	boolean isRotCwButtonTouched();
	
	/**
	 * See if the "rotate camera CCW" button is touched/depressed this frame.
	 */
	boolean isRotCcwButtonTouched();
	
	/**
	 * See if the "recalibrate camera" button is touched/depressed this frame.
	 */
	boolean isRecalButtonTouched();
}
