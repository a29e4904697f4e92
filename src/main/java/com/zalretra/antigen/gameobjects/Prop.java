/*
 * A positioned text object that starts active, counts its remaining display time down each world
 * tick and goes inactive once that reaches zero. While it is still active and animated, it also
 * advances a looping animation phase. release drops its text and resource references.
 */
package com.zalretra.antigen.gameobjects;

import com.zalretra.antigen.GameObject;
import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.World;

/****************************************************************************************
 * A prop is a little text popup in the world that expires after a short display time.
 ****************************************************************************************/
public class Prop extends GameObject
{
	public static final int PROP_DISPLAY_TIME = 2000;
	public static final float ANIMATION_SPEED = 2;
	
	public char[] text;
	public int timeLeft;
	public float animation;
	public boolean isAnimated;
	public boolean expires;
	
	private GameResources gameResources;
	
	public Prop(int startX, int startY, char[] propText, GameResources gameResources)
	{
		x = startX;
		y = startY;
		text = propText;
		isActive = true;
		timeLeft = PROP_DISPLAY_TIME;
		isAnimated = true;
		expires = true;
	}

	@Override
	public void restartSound()
	{
	}

	@Override
	public void update(World world)
	{
		if (expires)
		{
			// tickDelta is subtracted in the same units as PROP_DISPLAY_TIME, so with ticks of 16
			// the object deactivates after 125 ticks (2000 / 16).
			timeLeft -= world.tickDelta;
			if (timeLeft <= 0)
			{
				isActive = false;
			}
		}

		if (isActive && isAnimated)
		{
			// The phase grows by ANIMATION_SPEED per 1000 tick units, so a tick of 16 adds 0.032.
			// Subtracting 1 on overflow keeps the overshoot, so the loop stays smooth.
			animation += (world.tickDelta / 1000.0f) * ANIMATION_SPEED;
			if (animation > 1)
			{
				animation -= 1;
			}
		}
	}

	@Override
	public void release()
	{
		gameResources = null;
		text = null;
	}
}
