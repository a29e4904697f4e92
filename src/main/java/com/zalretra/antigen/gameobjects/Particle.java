/*
 * Holds one short-lived particle. init sets it up, and update advances it once per tick: it moves
 * at a fixed velocity, fades its alpha and interpolates its size from start to end. When its time
 * runs out, the particle marks itself inactive.
 */
package com.zalretra.antigen.gameobjects;

import android.util.FloatMath;

import com.zalretra.antigen.GameObject;
import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.GameUtil;
import com.zalretra.antigen.World;

public class Particle extends GameObject {
	public int type;
		
	private GameResources gameResources;
	
	public static final int PARTICLE_TYPE_NORMAL = 0;
	
	public static final int PARTICLE_SIZE = 1024 * 512;
	
	public int colorR;
	public int colorG;
	public int colorB;
	public int colorA;
	public int size;
	
	private int startSize;
	private int endSize;
	
	private int moveX;
	private int moveY;
	
	private int timeLeft;
	private int timeTotal;
	
	private static final String TAG = "Particle";
	public Particle() {
	}
	
	/**
	 * Sets every per-particle field except colorA, so a pooled instance can be reused without
	 * leftover state.
	 */
	public void init(
			int type, 
			int startX, 
			int startY, 
			float dir, 
			int speed,
			int time,
			int colorR,
			int colorG,
			int colorB,
			int startSize,
			int endSize,
			GameResources gameResources) {

		this.type = type;
		this.x = startX;
		this.y = startY;
		this.colorR = colorR;
		this.colorG = colorG;
		this.colorB = colorB;
		this.startSize = startSize;
		this.endSize = endSize;
		this.size = startSize;
		float dirRads = GameUtil.toRadians(dir);
		// The direction (degrees) and speed are turned into per-second X and Y velocity once here,
		// truncated to int.
		this.moveX = (int)(FloatMath.cos(dirRads)*speed);
		this.moveY = (int)(FloatMath.sin(dirRads)*speed);
		this.timeTotal = time;
		this.timeLeft = time;
		this.isActive = true;
	}
	
	@Override
	public void update(World world) {
		timeLeft -= world.tickDelta;
		
		// Expiry is checked before interpolating, so t is always above zero whenever it is used
		// below.
		if (timeLeft <= 0) {
			isActive = false;
			return;
		}
		
		// t falls from 1 toward 0. With timeTotal 1000 and timeLeft 250, t is 0.25, so colorA is
		// 16384 and size is three quarters of the way from startSize to endSize.
		float t =  (float)timeLeft / (float)timeTotal ;
		colorA = (int)(t * 65536f);
		
		size = (int)(startSize + ((endSize - startSize) * (1f - t)));
		
		// Velocity is per second, so it is scaled by the tick's milliseconds divided by 1000.
		x += moveX * (world.tickDelta / 1000f);
		y += moveY * (world.tickDelta/ 1000f);
	}

	@Override
	public void restartSound() {
	}

	@Override
	public void release() {
	}
}
