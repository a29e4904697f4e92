/*
 * Drives a boss that carries up to four Enemy objects on a rigid ring around itself, wanders
 * between random points inside the world edges and turns in 90-degree steps at random intervals.
 * Each update prunes inactive enemies, checks player distance, advances the face animation, then
 * handles freak-out, death, rotation, movement and enemy placement in that order. When no enemies
 * remain it kills every active world enemy, speeds up for FREAK_OUT_TIME, bursts into particles
 * and goes inactive after DEATH_TIME. setEnemy should run after the boss position is set, and
 * update must not run after release.
 */
package com.zalretra.antigen.gameobjects;

import android.util.FloatMath;

import com.zalretra.antigen.GameObject;
import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.GameUtil;
import com.zalretra.antigen.ManagedArray;
import com.zalretra.antigen.World;

import java.util.Random;

public class Boss extends GameObject {
	private static final String TAG = "Boss";
	
	public static final int BOSS_SIZE = 3932160; // 15 * 256 * 1024

	public static final int LEFT_BOUNDS = 9830400; // 37.5 * 256 * 1024
	public static final int RIGHT_BOUNDS  = 5242880; // 20 * 256 * 1024
	public static final int TOP_BOUNDS = 5242880; // 20 * 256 * 1024
	public static final int BOTTOM_BOUNDS = 5242880; // 20 * 256 * 1024
	
	public static final int MOVE_SPEED = 1966080; // 7.5 * 256 * 1024
	public static final int MOVE_SPEED_INCREMENT = 655360; // 2.5 * 256 * 1024
	public static final int ROTATION_SPEED = 90; // degrees per second
	
	public static final int ENEMY_DISTANCE = 2621440; // 10 * 256 * 1024

	public static final int FREAK_OUT_TIME = 2000; // two seconds
	public static final int DEATH_TIME = 2000; // two seconds

	public static final int FREAKOUT_MOVE_SPEED = 10485760; // 40 * 256 * 1024
	public static final int EXPLOSION_PARTICLES = 200;

	public static final int PLAYER_NEAR_DISTANCE = 6553600; // 25 * 256 * 1024

	public static final int ROTATE_MIN_TIME = 5000; // 5 seconds
	public static final int ROTATE_MAX_TIME = 10000;
	
	/**
	 * Slot index fixes each enemy's angle on the ring (slot i sits at i * 90 degrees plus the boss
	 * rotation); a slot is set to null once its enemy goes inactive.
	 */
	public Enemy[] enemies = new Enemy[4];
	private GameResources gameResources;

	public int targetX;
	public int targetY;

	public int rotation;
	public int targetRotation;
	
	public boolean isFreakingOut;
	public boolean isAlive;
	public boolean isPlayerNear;
	public boolean isConnected;

	public int freakOutTimeLeft;
	public int deathTimeLeft;
	/**
	 * Starts at zero, so the first update only schedules a turn between 5000 and 9999 ms away.
	 */
	public int rotateTimeLeft;

	private static final int ANIMATION_FRAME_TIME = 50;
	private static final int ANIMATION_FACE_CHANGE_TIME = 2500;
	
	public short animationSeqFrame = 0;
	public short animationDrawableFrame = 0;
	public int animationNextFrameTimeLeft = 0;
	public int animationNextBlinkTimeLeft = 0;
	public boolean isBlinking;
	
	private static final int[] ANIMATION_FRAMES_NORMAL = new int[] {
		0
	};
	private static final int ANIMATION_SEQ_NONE = 0;

	private static final int[] ANIMATION_FRAMES_BLINK = new int[] {
		0,
		1,
		2,
		3,
		2,
		1
	};
	private static final int ANIMATION_SEQ_BLINK = 1;
	
	private static final int[] ANIMATION_FRAMES_GROWL = new int[] {
		0,
		4,
		5,
		6,
		7,
		7,
		7,
		7,
		6,
		7,
		7,
		7,
		7,
		6,
		7,
		7,
		7,
		7,
		6,
		5,
		4,
		0
	};
	private static final int ANIMATION_SEQ_GROWL = 2;

	private static final int[] ANIMATION_FRAMES_ANGRY = new int[] {
		0,
		4,
		8,
		9,
		10,
		11,
		11,
		11,
		11,
		10,
		11,
		11,
		11,
		11,
		10,
		11,
		11,
		11,
		11,
		11,
		10,
		9,
		8,
		4,
		0
	};
	private static final int ANIMATION_SEQ_ANGRY = 3;
	
	private int animationSeq = ANIMATION_SEQ_NONE;
	
	public Boss(int x, int y, GameResources gameResources) {
		super();
		this.x = x;
		this.y = y;
		targetX = x;
		targetY = y;
		this.gameResources = gameResources;
		isActive = true;
		isAlive = true;
	}
	
	/**
	 * which must be 0 to 3 or the array store throws; the enemy is placed from the current boss
	 * position with no boss rotation added, and update re-places it with rotation every tick.
	 */
	public void setEnemy(int which, Enemy enemy) {
		enemies[which] = enemy;
		enemy.rotation = which * 90;
		float rotRads = GameUtil.toRadians(-enemy.rotation);
		enemy.x = (int)(x + ENEMY_DISTANCE * FloatMath.sin(rotRads));
		enemy.y = (int)(y + ENEMY_DISTANCE * FloatMath.cos(rotRads)); 
		enemy.isBossEnemy = true;
	}
	
	@Override
	public void update(World world) {
		// A dead boss only counts down its death timer, so its enemies and its position stay
		// frozen until isActive drops.
		if (isAlive == false) {
			deathTimeLeft -= world.tickDelta;
			if (deathTimeLeft < 0) {
				isActive = false;
			}
			return;
		}
		int enemiesAlive = 0;
		Enemy[] enemies = this.enemies;
		isConnected = false;
		// Inactive enemies are dropped here, so enemiesAlive and isConnected reflect only enemies
		// still on the ring this tick.
		for (int i=0; i<4; i++) {
			Enemy enemy = enemies[i];
			if (enemy != null && enemy.isActive == false) {
				enemies[i] = null;
			} else if (enemy != null && enemy.isActive) {
				enemiesAlive++;
				if (enemy.connected) {
					isConnected = true;
				}
			}
		}
		
		Player player = world.thisPlayer;
		if (distanceTo(player.x, player.y) < PLAYER_NEAR_DISTANCE) {
			isPlayerNear = true;
		} else {
			isPlayerNear = false;
		}

		updateAnimation(world);
		
		// The isFreakingOut check makes this run once; the kill loop treats the first
		// getUsedLength entries of world.enemies as non-null.
		if (isAlive && isFreakingOut == false && enemiesAlive == 0) {
			isFreakingOut = true;
			freakOutTimeLeft = FREAK_OUT_TIME;
			
			// kill any enemies that are still active
			world.maxSpawnedEnemies = 0;
			Enemy[] worldEnemies = world.enemies;
			int used = GameUtil.getUsedLength(worldEnemies);
			for (int i=0; i<used; i++) {
				Enemy enemy = worldEnemies[i];
				if (enemy.isActive) {
					enemy.kill(world);
				}
			}
		}
		
		// On the tick freak-out starts the timer is already reduced once; when it expires the rest
		// of this tick still rotates and moves the boss.
		if (isFreakingOut) {
			freakOutTimeLeft -= world.tickDelta;
			if (freakOutTimeLeft <= 0) {
				isFreakingOut = false;
				isAlive = false;
				deathTimeLeft = DEATH_TIME;
				explodeParticles(world, EXPLOSION_PARTICLES);
			}
		}
		
		// Example: targetRotation 0 turning left becomes -90 and wraps to 270, so rotation then
		// climbs from 0 to 270 in steps rather than crossing zero.
		if (rotateTimeLeft > 0) {
			rotateTimeLeft -= world.tickDelta;
			if (rotateTimeLeft <= 0) {
				if (World.RNG.nextBoolean()) {
					targetRotation += 90;
					if (targetRotation > 360) {
						targetRotation -= 360;
					}
				} else {
					targetRotation -= 90;
					if (targetRotation < 0) {
						targetRotation += 360;
					}
				}
				rotateTimeLeft = ROTATE_MIN_TIME + World.RNG.nextInt(ROTATE_MIN_TIME);
			}
		} else {
			rotateTimeLeft = ROTATE_MIN_TIME + World.RNG.nextInt(5000);
		}
		
		// Truncation to int means a 16 ms tick turns 1 degree (1.44), while any tick of 11 ms or
		// less turns nothing.
		int rotAmount = (int)(ROTATION_SPEED * (world.tickDelta / 1000.0f));
		if (rotation < targetRotation) {
			rotation += rotAmount;
			if (rotation > targetRotation) {
				rotation = targetRotation;
			}
		} else if (rotation > targetRotation) {
			rotation -= rotAmount;
			if (rotation < targetRotation) {
				rotation = targetRotation;
			}
		}
		
		// Example: with 2 enemies left, speed is 1966080 + 2 * 655360 = 3276800 (12.5 units per
		// second), so a 20 ms tick moves 65536.
		int moveSpeed = MOVE_SPEED + (4 - enemiesAlive) * MOVE_SPEED_INCREMENT;
		if (isFreakingOut) {
			moveSpeed = FREAKOUT_MOVE_SPEED;
		}
		
		int movementAmount = (int)(moveSpeed * (world.tickDelta / 1000.0f));
		// Both axes move by the same amount, so the path runs diagonally until one axis arrives;
		// clamping to the target keeps the equality test below reachable.
		if (targetX < x) {
			x -= movementAmount;
			if (x < targetX) {
				x = targetX;
			}
		} else if (targetX > x) {
			x += movementAmount;
			if (x > targetX) {
				x = targetX;
			}
		}
		
		if (targetY < y) {
			y -= movementAmount;
			if (y < targetY) {
				y = targetY;
			}
		} else if (targetY > y) {
			y += movementAmount;
			if (y > targetY) {
				y = targetY;
			}
		}

		// A new target is drawn only after both axes arrive; right must exceed left and bottom
		// exceed top, or nextInt throws.
		if (x == targetX && y == targetY) {
			int left = world.leftx + LEFT_BOUNDS;
			int right = world.rightx - RIGHT_BOUNDS;
			int top = world.topx + TOP_BOUNDS;
			int bottom = world.bottomx - BOTTOM_BOUNDS;
			targetX = left + World.RNG.nextInt(right - left);
			targetY = top + World.RNG.nextInt(bottom - top);
		}
		
		// Re-placing every slot from the updated position and rotation keeps the ring rigid while
		// the boss moves and turns.
		for (int i=0; i<4; i++) {
			Enemy enemy = enemies[i];
			if (enemy == null) {
				continue;
			}
			enemy.rotation = (i * 90) + rotation;
			float rotRads = GameUtil.toRadians(-enemy.rotation);
			enemy.x = (int)(x + ENEMY_DISTANCE * FloatMath.sin(rotRads));
			enemy.y = (int)(y + ENEMY_DISTANCE * FloatMath.cos(rotRads)); 
		}
	}


	/**
	 * Each particle gets a random direction from 0 to 360 and a lifetime of 400 to 1499 ms; the
	 * loop stops early once the pool returns null.
	 */
	private void explodeParticles(World world, int maxParticles) {
		ManagedArray<Particle> particles = world.particles;

		// add all of the particles
		GameResources resources = gameResources;
		Random rng = World.RNG;
		int minSpeed = 1310720;
		int maxSpeed = 11796480; // 45 * 256 * 1024
		int minLifetime = 400;
		int maxLifetime = 1500;
		int r = 16384;
		int g = 16384;
		int b = 65280;
		for (int i=0; i<maxParticles; i++) {
			float dir = rng.nextFloat() * 360;
			// The speed lies in 1310720..11796479, that is 5 to just under 45 units per second.
			int speed = minSpeed + rng.nextInt(maxSpeed - minSpeed);
			int lifetime = minLifetime + rng.nextInt(maxLifetime - minLifetime);
			Particle particle = world.getParticleFromPool();
			if (particle == null) {
				break;
			}

			particle.init(Particle.PARTICLE_TYPE_NORMAL, x, y, dir, speed, lifetime, r, g, b, 1048576,65536, resources);
			particles.addToLimitedArray(particle);
		}
	}

	@Override
	public void restartSound() {
	}


	@Override
	public void release() {
		gameResources = null;
		enemies = null;
	}

	/**
	 * The sequence is re-chosen only every ANIMATION_FRAME_TIME; connected enemies give the angry
	 * face, a near player the growl, otherwise blinking or the still face.
	 */
	private void updateAnimation(World world) {
		animationNextFrameTimeLeft -= world.tickDelta;
		if (animationNextFrameTimeLeft < 0) {
			int[] frames;
			int lastSeq = animationSeq;
			if (isAlive == false) {
				frames = ANIMATION_FRAMES_ANGRY;
				animationSeq = ANIMATION_SEQ_ANGRY;
			} else if (isConnected) {
				frames = ANIMATION_FRAMES_ANGRY;
				animationSeq = ANIMATION_SEQ_ANGRY;
			} else if (isPlayerNear) {
				frames = ANIMATION_FRAMES_GROWL;
				animationSeq = ANIMATION_SEQ_GROWL;
			} else {
				// The blink countdown loses only the current tick's delta per frame step; with 16
				// ms ticks a step comes every 64 ms, so 2500 lasts about 10 seconds.
				if (isBlinking == false) {
					animationNextBlinkTimeLeft -= world.tickDelta;
					if (animationNextBlinkTimeLeft <= 0) {
						isBlinking = true;
					}
				}
				if (isBlinking) {
					frames = ANIMATION_FRAMES_BLINK;
					animationSeq = ANIMATION_SEQ_BLINK;
				} else {
					frames = ANIMATION_FRAMES_NORMAL;
					animationSeq = ANIMATION_SEQ_NONE;
				}
			}
			// A sequence change restarts at frame 0; otherwise the frame advances and wraps, and a
			// finished blink (6 frames, about 300 ms) rearms the blink timer.
			if (lastSeq != animationSeq) {
				animationSeqFrame = 0;
			} else {
				animationSeqFrame++;
				if (animationSeqFrame > frames.length -1) {
					if (isBlinking) {
						isBlinking = false;
						animationNextBlinkTimeLeft = ANIMATION_FACE_CHANGE_TIME;
					}
					animationSeqFrame = 0;
				}
			}
			
			animationDrawableFrame = (short)frames[animationSeqFrame];
			animationNextFrameTimeLeft = ANIMATION_FRAME_TIME;
		}
	}
}
