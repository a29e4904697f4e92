/*
 * Models a collectible molecule, taken from a pool and set up through init, as
 * Enemy.spawnMolecules does where an enemy pops. update first counts down its lifetime, emitting
 * warning particles near the end, and calls expire to explode it once time runs out. Until then it
 * slides from its start to its end point over SLIDE_TIME_MS, then drifts left; it is picked up
 * when the player comes close, and it is pulled toward the player while molecule gravity is on.
 * spin and glow cycle for drawing.
 */
package com.zalretra.antigen.gameobjects;

import android.util.FloatMath;

import com.zalretra.antigen.GameConstants;
import com.zalretra.antigen.GameObject;
import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.GameUtil;
import com.zalretra.antigen.ManagedArray;
import com.zalretra.antigen.World;

import java.util.Random;

/**
 * Represents a molecule object.
 *
 */
public class Molecule extends GameObject {
	
	private static final String TAG = "Molecule";
	
	/**
	 * Rate molecule spins in degrees / second
	 */
	private static final int SPIN_RATE = 90;
	private static final int GLOW_RATE = 1;
	private static final int WARN_PARTICLE_EMIT_TIME = 300;
	
	/**
	 * Time for molecule to move from spawn position to pickup position in ms.
	 */
	private static final int SLIDE_TIME_MS = 250;
	
	/**
	 * Degrees, kept within 0 to 360 by update; glow cycles from 0 to 1 the same way.
	 */
	public float spin;
	public float glow;
	/**
	 * Milliseconds left before expire; init sets it from MOLECULE_LIFETIME.
	 */
	public int timeLeft;
	
	/**
	 * Start and end locations in float format
	 */
	private float startXf, startYf, endXf, endYf;
	/**
	 * Fraction of the slide done, from 0 to 1; isAtPickupPosition turns true once it passes 1.
	 */
	private float slidePercent = 0.0f;
	
	private boolean isAtPickupPosition;
	
	private int warnEmitterTimeLeft;
	
	private static final int X_MOVEMENT_SPEED = 30 << 16;
	
	/**
	 * Size of molecule.
	 */
	public static final int MOLECULE_SIZE = 20 << 16;
	public static final int MOLECULE_HALF_SIZE = MOLECULE_SIZE / 2;
	
	private GameResources gameResources;
	
	@Override
	public void restartSound() {
		
	}
	
	/**
	 * Initialize the molecule.
	 * @param startX world coords
	 * @param startY world coords
	 * @param endX world coords
	 * @param endY world coords
	 * @param gameResources game resources
	 */
	public void init(int startX, int startY, int endX, int endY, GameResources gameResources) {
		// The slide, spin, glow, pickup and lifetime fields are reset here because a pooled
		// molecule is reused through init.
		this.x = startX;
		this.y = startY;
		
		// Start and end are stored as floats in whole units, dividing the << 16 fixed-point
		// coordinates by 65536, for the slide interpolation.
		final float floatConvMult = 1.0f / 65536.0f;
		this.startXf = startX * floatConvMult;
		this.startYf = startY * floatConvMult;
		this.endXf = endX * floatConvMult;
		this.endYf = endY * floatConvMult;
		this.slidePercent = 0.0f;
		
		this.spin = 0.0f;
		this.glow = 0.0f;
		this.isAtPickupPosition = false;
		this.isActive = true;
		this.timeLeft = GameConstants.MOLECULE_LIFETIME;
		this.gameResources = gameResources;
	}
	
	@Override
	public void update(World world) {
		
		timeLeft -= world.tickDelta;
		
		// Once the lifetime is used up the molecule explodes and nothing else moves this tick.
		if(timeLeft <= 0) {
			expire(world);
		} else {
			// In the last MOLECULE_WARN_TIME ms, one warning particle appears every
			// WARN_PARTICLE_EMIT_TIME ms.
			if(timeLeft < GameConstants.MOLECULE_WARN_TIME) {
				warnEmitterTimeLeft -= world.tickDelta;
				if(warnEmitterTimeLeft <= 0) {
					this.emitParticle(world);
					warnEmitterTimeLeft = WARN_PARTICLE_EMIT_TIME;
				}
			}
			
			float tickFraction = world.tickDelta / 1000.0f;
			
			if(!isAtPickupPosition) {
				// With 20 ms ticks the fraction grows by 0.08 per tick, so the slide ends after
				// about 13 ticks.
				slidePercent += world.tickDelta / (float) SLIDE_TIME_MS;
				
				if(slidePercent > 1.0f) {
					slidePercent = 1.0f;
					isAtPickupPosition = true;
					this.x = (int) (endXf * 65536.0f);
					this.y = (int) (endYf * 65536.0f);
				}
				
				// Linear interpolation from start to end; after the clamp above, slidePercent is 1
				// and this lands on the end point.
				this.x = (int) (((endXf - startXf) * slidePercent + startXf) * 65536.0f);
				this.y = (int) (((endYf - startYf) * slidePercent + startYf) * 65536.0f);
				
			} else {
				
				// do we pick up the molecule?
				if(this.distanceTo(world.thisPlayer.x, world.thisPlayer.y) < (int)(MOLECULE_SIZE * 1.7f)) {
					// The pickup radius is 1.7 molecule sizes, that is 34 << 16.
					world.thisPlayer.onMoleculePickup();
					this.isActive = false;
				}
				
				int targetMovementAmount = (int) (X_MOVEMENT_SPEED * tickFraction);
				this.x -= targetMovementAmount;
				
				
				Player player = world.thisPlayer;
				if(player != null && player.isActive && player.moleculeGravityEnabled) {
					int dx = player.x - x;
					int dy = player.y - y;
					// The pull is stronger when closer: at 160 units, (480 - 160) * 0.03125 = 10,
					// squared to a speed of 100 << 16 per second.
					float invD = (480.0f - (distanceTo(player.x, player.y) / 65536.0f));
					invD *= 0.03125f;
					int speed = ((int)(invD * invD)) << 16;
					
					// Moves along the angle toward the player, with the speed scaled to this tick.
					float angleRads = GameUtil.fastatan2(dy, dx);
					x += FloatMath.cos(angleRads) * speed * tickFraction;
					y += FloatMath.sin(angleRads) * speed * tickFraction;
				}
			}
			
			this.spin += SPIN_RATE * tickFraction;
			if(this.spin > 360)
				this.spin -= 360;
			
			// Passing the left edge deactivates the molecule without exploding it.
			if(this.x < world.leftx)
				this.isActive = false;
			
			glow += GLOW_RATE * tickFraction;
			if(glow > 1.0f)
				glow -= 1.0f;
			
		}
	}
	
	/**
	 * Get rid of molecule and explode particles.
	 * @param world
	 */
	public void expire(World world) {
		this.explodeParticles(world);
		this.isActive = false;
	}

	/**
	 * Emit a single particle indicating the molecule is about to expire.
	 * @param world
	 */
	private void emitParticle(World world) {

		ManagedArray<Particle> particleArray = world.particles;
		GameResources gameResources = this.gameResources;
		Random rng = world.RNG;
		int speedMin = 20 << 16;
		int timeMin = 300;

		float dir = rng.nextFloat() * 360.0f;
		int speed = speedMin + rng.nextInt(140 << 16);
		int time = timeMin + rng.nextInt(500);

		Particle p = world.getParticleFromPool();
		if(p != null) {
			// All three color channels are set to 1 << 16.
			p.init(Particle.PARTICLE_TYPE_NORMAL, x, y, dir, speed, time, 1 << 16, 1 << 16, 1 << 16, 1 << 20, 1 << 16, gameResources);
			particleArray.addToLimitedArray(p);
		}
	}

	/**
	 * Explode some particles.
	 * @param world
	 */
	private void explodeParticles(World world) {

		ManagedArray<Particle> particleArray = world.particles;
		GameResources gameResources = this.gameResources;
		Random rng = world.RNG;
		// Ten particles, or fewer if the pool runs out.
		int numParticles = 10;
		int speedMin = 20 << 16;
		int timeMin = 300;

		for (int i = 0; i < numParticles; i++) {
			float dir = rng.nextFloat() * 360.0f;
			int speed = speedMin + rng.nextInt(140 << 16);
			int time = timeMin + rng.nextInt(500);

			Particle p = world.getParticleFromPool();
			if(p == null)
				break;
			
			p.init(Particle.PARTICLE_TYPE_NORMAL, x, y, dir, speed, time , 1 << 16, 1 << 16, 1 << 16, 1 << 20, 1 << 16, gameResources);
			particleArray.addToLimitedArray(p);

		}
	}
	
	@Override
	public void release() {

	}

}
