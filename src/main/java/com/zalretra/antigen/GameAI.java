package com.zalretra.antigen;

import android.graphics.Canvas;

import com.zalretra.antigen.gameobjects.Player;

/**
 * A PlayerInputSource whose input comes from code rather than a person.
 */
public interface GameAI extends PlayerInputSource {
	
	/**
	 * Perform any housekeeping on necessary resources
	 */
	public void release();
	
	/**
	 * Update whatever AI state and parameters that this AI implementation uses
	 */
	public void update(Player player, World world);
	
	public void drawDebug(Canvas canvas);
	
	/**
	 * Tells the player to act as safely as possible
	 */
	public void updateSmartAvoidance(Player player, World world);
}
