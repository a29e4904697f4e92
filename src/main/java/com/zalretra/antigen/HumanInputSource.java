/*
 * Exposes player input as public fields plus getters and, through PlayerInputSource, as desired X
 * and Y move units. Three separate methods clear different parts of the state: reset clears
 * direction and velocity, clearPressed clears the left and right counts, and clearDesiredMoveUnits
 * zeroes the move units. None of them touches the touch flags.
 */
package com.zalretra.antigen;

import com.zalretra.antigen.gameobjects.Player;

public class HumanInputSource implements PlayerInputSource {
	public boolean isJoystickTouched = false;
	public boolean isRotCwButtonTouched = false;
	public boolean isRotCcwButtonTouched = false;
	public boolean genericInputReceived = false;
	public boolean isRecalButtonTouched = false;
	
	public int leftPressed;
	public int rightPressed;
	
	public int controlDir;
	public int controlVelocity;
	public int recalPressed;

	public int desiredXUnits = 0;
	public int desiredYUnits = 0;

	public Player playerAttached;

	public HumanInputSource() {
		reset();
	}

	public int getControlDir() {
		return controlDir;
	}
	
	public int getLeftPressed() {
		return leftPressed;
	}

	public int getRightPressed() {
		return rightPressed;
	}
	
	public void setControlDir(int controlDir) {
		this.controlDir = controlDir;
	}

	public int getControlVelocity() {
		return controlVelocity;
	}

	public void setControlVelocity(int controlVelocity) {
		this.controlVelocity = controlVelocity;
	}

	/**
	 * Clears only direction and velocity; the constructor calls it.
	 */
	public void reset() {
		controlDir = 0;
		controlVelocity = 0;
	}

	public void setPlayerAttached(Player player) {
		this.playerAttached = player;
	}

	/**
	 * Only drops the player reference; the input fields keep their values.
	 */
	public void release() {
		this.playerAttached = null;
	}

	/**
	 * Zeroes the left and right press values; all other state is left as it is.
	 */
	public void clearPressed() {
		leftPressed = 0;
		rightPressed = 0;
	}

	public boolean isJoystickTouched() {
		return isJoystickTouched;
	}

	public boolean isRotCcwButtonTouched() {
		return isRotCcwButtonTouched;
	}

	public boolean isRotCwButtonTouched() {
		return isRotCwButtonTouched;
	}

	public boolean isRecalButtonTouched() {
		return isRecalButtonTouched;
	}

	@Override
	public void clearDesiredMoveUnits() {
		desiredXUnits = 0;
		desiredYUnits = 0;
	}

	@Override
	public int getDesiredXMoveUnits() {
		return desiredXUnits;
	}

	@Override
	public int getDesiredYMoveUnits() {
		return desiredYUnits;
	}
}
