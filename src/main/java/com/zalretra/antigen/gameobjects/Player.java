/*
 * Models one player. Each tick, update runs AI input when the input source is a GameAI, then
 * movement and rotation, then the death countdown, then score sessions, animation frames and
 * powerup timers. Movement comes either from the control direction and velocity or from queued
 * desired move units. While the player is connected to an enemy, its position and angle track that
 * enemy and damageEnemy drains the enemy's health every tick. Kills, vitamins and molecule pickups
 * feed baseScore and multiplier, which updateScoring turns into a delayed score add once the
 * session timer runs out.
 */
package com.zalretra.antigen.gameobjects;

import android.util.FloatMath;

import com.zalretra.antigen.GameAI;
import com.zalretra.antigen.GameConstants;
import com.zalretra.antigen.GameObject;
import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.GameUtil;
import com.zalretra.antigen.ManagedArray;
import com.zalretra.antigen.PlayerInputSource;
import com.zalretra.antigen.World;

import java.util.Random;

public class Player extends GameObject {
	
	private static final String TAG = "Player";
	private int lastState;
	
	/**
	 * rotDirection is the shown angle in degrees and eases toward targetRotDirection; both are
	 * shifted by 360 together when the target wraps.
	 */
	public int rotDirection = 0;
	public int targetRotDirection = 0;

	public int moveDirection = 0;
	
	public int curSpeed = 0;
		
	private GameResources gameResources;
	
	public PlayerInputSource inputSource;

	public int lastX;
	public int lastY;
	
	public byte number;
	
	public boolean isAlive;
	
	public int hp;
	private int rotateSpeed;
	
	public int power;
	public int maxHp;
	
	public boolean isAI = false;
	
	public boolean isInvincible = false;
	
	private GameAI ai;
	
	public static final int DEATH_TIME = 3000;
	public int deathTimeLeft;
	public float deathAnimation;
	
	public int score;
	public int baseScore;
	public int multiplier;
	
	/**
	 * Zero means no score session is open; damageEnemy and onVitaminPickup test this before
	 * starting one.
	 */
	public int scoreSessionTimeLeft = 0;
	public int showScoreAddTimeLeft = 0;
	public int scoreSessionX;
	public int scoreSessionY;
	
	/**
	 * Points from the last finished session, held while showScoreAddTimeLeft counts down and then
	 * added to score.
	 */
	public int scoreToAdd;
	public int scoreAddStartX;
	public int scoreAddStartY;
	public float showScoreMoveAmount = 0f;
	
	private static final int ANIMATION_FRAME_TIME = 50;
	
	public short animationSeqFrame = 0;
	public short animationDrawableFrame = 0;
	public int animationNextFrameTimeLeft = 0;
	
	/**
	 * Drawable frame indices, stepped every ANIMATION_FRAME_TIME ms while not connected.
	 */
	private static final int ANIMATION_SEQ_NORMAL[] = {
		0,
		1,
		2,
		3,
		2,
		1,
		0,
		4,
		5,
		6,
		5,
		4
	};
	
	/**
	 * Sequence used instead while connected to an enemy.
	 */
	private static final int ANIMATION_SEQ_ATTACK[] = {
		0,
		7,
		8,
		7,
		0,
		9,
		10,
		9
	};
	
	private long lastAiUpdate;
	
	public boolean autoSpinEnabled = false;
	public int autoSpinTimeLeft;

	public boolean speedBoostEnabled = false;
	public int speedBoostTimeLeft;
	
	public boolean slowEnemiesEnabled = false;
	public int slowEnemiesTimeLeft;

	public boolean strengthEnabled = false;
	public int strengthTimeLeft;

	public boolean moleculeGravityEnabled = false;
	public int moleculeGravityTimeLeft;

	private Enemy connectedEnemy;	
	public boolean connected = false;

	private boolean isLocalPlayer;

	public int itemPickupCount = 0;

	public int invincibilityCount = 0;
	
	public boolean showDamage = false;
	public int showDamageTimeLeft;
	public float showDamageIntensity;
	
	private static final int HURT_PARTICLE_EMIT_TIME = 250;
	private int hurtEmitterTimeLeft;
	
	public static final int EXPLOSION_PARTICLES = 200;
	
	private short movementCarryOver = 0;

	/**
	 * Pending movement from desired move units, in the same units as x and y, drained by at most
	 * movementPerTick each tick.
	 */
	private int moveQueueX = 0;
	private int moveQueueY = 0;
	

	/**
	 * Sets only the id; update relies on gameResources and inputSource, which initialize supplies.
	 */
	public Player(int id) {
		this.id = id;
	}
	
	public Player(
			int x, 
			int y,
			int initialDirection, 
			PlayerInputSource inputSource,
			int hp,
			GameResources gameResources) {
		
		// Takes the next id from the shared nextId counter.
		id = ++nextId;
		isInitialized = true;
		isActive = true;
		isAlive = true;
		
		this.x = x;
		this.y = y;
		this.lastX = x;
		this.lastY = y;
		moveDirection = initialDirection;
		
		this.number = number;
		
		this.inputSource = inputSource;
		// A GameAI source makes the player AI-driven and is kept for updateAI; any other non-null
		// source marks it local.
		if (inputSource != null) {
			inputSource.setPlayerAttached(this);
			if (inputSource instanceof GameAI) {
				isAI = true;
				ai = (GameAI)inputSource;
			} else {
				isLocalPlayer = true;
			}
		}
		
		this.gameResources = gameResources;
		this.hp = hp;
		this.maxHp = hp;
		this.power = hp;
	}
	
	/**
	 * Unlike the full constructor, any non-null source here is marked local, with no GameAI check.
	 */
	public void initialize(
			PlayerInputSource inputSource,
			GameResources gameResources) {
		this.gameResources = gameResources;
		
		if (inputSource != null) {
			inputSource.setPlayerAttached(this);
			isLocalPlayer = true;
		}
		
		isInitialized = true;
	}


	@Override
	public void update(World world) {
		// AI and physics run only while the game is running and the player is alive; the death
		// countdown below runs regardless.
		if (world.gameState == GameConstants.STATE_RUNNING && isAlive) {
			if (isAI) {
				updateAI(world);
			}
			updatePhysics(world);
		}
		
		if (!isAlive) {
			deathTimeLeft -= world.tickDelta;
			
			if (deathTimeLeft <= 0) {
				isActive = false;
				deathAnimation = 0;
				deathTimeLeft = 0;
			} else {
				// deathAnimation rises from 0 to 1: 1500 ms left out of 3000 gives 0.5.
				deathAnimation = 1f - ((float)deathTimeLeft / (float)DEATH_TIME);
			}
		}

		// Checked after the countdown, so the tick that deactivates the player skips scoring,
		// animation and powerups.
		if (isActive) {
			updateScoring(world);
			updateSound(world);
			updateAnimation(world);
			updatePowerups(world);
		}
	}

	@Override
	public void restartSound() {
	
	}
	
	private void updateAI(World world) {
		if (ai != null) {
			// Full AI decisions are throttled to once per AI_UPDATE_DELAY ms, while avoidance
			// steering runs every tick.
			if (world.curTickMs - lastAiUpdate > GameConstants.AI_UPDATE_DELAY) {
				ai.update(this, world);
				lastAiUpdate = world.curTickMs;
			}
			ai.updateSmartAvoidance(this, world);

		}
	}
	
	/**
	 * Update velocity and movement of the player.
	 * Float math is used here.
	 */
	private void updatePhysics(World world) {
		PlayerInputSource input = inputSource;
		
		
		// A control velocity of 50 maps to 20*1024*1024 units per second; 25 gives 10485760.
		int targetMovementRate = (int) (20f*1024f*1024f * (inputSource.getControlVelocity() / 50f));
		
		if (curSpeed == 0) {

		}
		
		curSpeed = targetMovementRate ;
		if (speedBoostEnabled) {
			curSpeed += curSpeed*GameConstants.SPEED_BOOST_FACTOR;
		}
		
		// While connected, the player is pinned to the enemy, so queued and desired movement are
		// discarded rather than applied later.
		if (connected) {
			followConnectedEnemy(world);
			moveQueueX = 0;
			moveQueueY = 0;
			input.clearDesiredMoveUnits();
		} else {
			if (curSpeed > 0) {
				// The control direction is offset by 90 and wrapped once by 360 when above 180:
				// 120 becomes 210, then -150.
				int d = input.getControlDir() + 90;
				if (d > 180) {
					d -= 360;
				}
				moveDirection = d;
				int targetMovementAmount = (int) ((world.tickDelta / 1000f) *  curSpeed);
		
				float dirRadians = GameUtil.toRadians(moveDirection);
				// Sin drives X and minus cos drives Y, so 0 degrees moves toward smaller y and 90
				// toward larger x.
				int newX = (int) (x + (FloatMath.sin(dirRadians) * targetMovementAmount));
				int newY = (int) (y - (FloatMath.cos(dirRadians) * targetMovementAmount));
				
				lastX = x;
				lastY = y;
				
				x = newX;
				y = newY;
				
				moveQueueX = 0;
				moveQueueY = 0;
				
			} else {
				// With no control velocity, desired move units are scaled by 65536 and queued,
				// then applied up to a per-tick cap.
				moveQueueX += input.getDesiredXMoveUnits()*65536;
				moveQueueY += input.getDesiredYMoveUnits()*65536;
				
				float qdx = (float)moveQueueX/65536f;
				float qdy = (float)moveQueueY/65536f;
				int lengthToMove = (int) (FloatMath.sqrt(qdx*qdx + qdy*qdy) * 65536f);
				int movementPerTick;
				if (speedBoostEnabled) {
					// The cap is 20*1024*1024 per second, times 1.25 under a speed boost; a 16 ms
					// tick without the boost gives 335544.
					movementPerTick = (int) ((20*1024*1024*1.25f) * (world.tickDelta / 1000f));
				} else {
					movementPerTick = (int) ((20f*1024f*1024f) * (world.tickDelta / 1000f));
				}
				// Short queues are applied whole. Longer ones are scaled down to movementPerTick
				// along the same direction, and the rest carries over to later ticks.
				if (lengthToMove <= movementPerTick) {
					x += moveQueueX;		
					y += moveQueueY;		
					moveQueueX = 0;
					moveQueueY = 0;
				} else {
					float distMult = ((float)movementPerTick) / (float)lengthToMove;
					int moveX = (int) (moveQueueX * distMult);
					int moveY = (int) (moveQueueY * distMult);
					x += moveX;
					y += moveY;
					
					moveQueueX -= moveX;
					moveQueueY -= moveY;
				}
				
				input.clearDesiredMoveUnits();
			}
			
			// Only the unconnected branch clamps, because a connected position is taken from the
			// enemy.
			clampToScreenEdge(world);
		}
		

		
		// Get control direction modifiers
		int rp = input.getRightPressed();
		int lp = input.getLeftPressed();
		

			
		
		if (rp > 0 || lp > 0) {
			gameResources.soundManager.playSound(GameConstants.SOUND_PLAYER_ROTATE);
			gameResources.vibrationManager.playerRotate();
		}
		
		// Each press steps the target by playableRotation and breaks any connection. Crossing 360
		// either way shifts both angles by 360, so the gap being eased across is unchanged.
		for (int q=0;q<lp;q++) {
			rotateSpeed = GameConstants.PLAYER_ROTATE_SPEED;
			disconnect();
			targetRotDirection -= world.playableRotation;
			if (targetRotDirection <= -360) {
				targetRotDirection += 360;
				rotDirection += 360;
			}
		}
		for (int q=0;q<rp;q++) {
			rotateSpeed = GameConstants.PLAYER_ROTATE_SPEED;
			disconnect();
			targetRotDirection += world.playableRotation;
			if (targetRotDirection >= 360) {
				targetRotDirection -= 360;
				rotDirection -= 360;
			}
		}

		// Integer division snaps the target toward zero to a multiple of playableRotation; 100
		// with a step of 90 becomes 90.
		targetRotDirection = (targetRotDirection / world.playableRotation ) * world.playableRotation;
		
		if (!connected) {
			
			if (autoSpinEnabled && !connected) {
				if (targetRotDirection == rotDirection) {
					Enemy e = findClosestAutospinEnemy(world);
					if (e != null) {
						// Aligns with the enemy's connector side: connectorType 1 gives the enemy
						// rotation itself, 2 gives 90 less and 0 gives 90 more.
						targetRotDirection = -((e.connectorType % 4) - 1)*90 + e.rotation;
						rotateSpeed = GameConstants.AUTOSPIN_ROTATE_SPEED;
					}
				}
			}
			
			// Rotation eases at rotateSpeed degrees per second and is clamped so it never
			// overshoots the target.
			int rotAmount = (int)((world.tickDelta / 1000f) * rotateSpeed);
			
			
			if (rotDirection < targetRotDirection) {
				rotDirection += rotAmount;
				if (rotDirection > targetRotDirection) {
					rotDirection = targetRotDirection;
				}
			} else if (rotDirection > targetRotDirection) {
				rotDirection -= rotAmount;
				if (rotDirection < targetRotDirection) {
					rotDirection = targetRotDirection;
				}
			}
		}
		
		// Presses are cleared each tick, so each one is counted only once.
		input.clearPressed();
		
		// Draining runs after the presses, so a press this tick that disconnected skips damage.
		if (connected) {
			damageEnemy(world);
		}
	}
	
	private Enemy findClosestAutospinEnemy(World world) {
		Enemy closest = null;
		// The search starts at 60*512*1024, but any best match at or beyond 10*512*1024 is
		// discarded, so only enemies within the nearer radius count.
		int bestDist = 60*512*1024;
		Enemy[] enemies = world.enemies;
		int usedLength = GameUtil.getUsedLength(enemies);
		for(int q=0;q<usedLength;q++) {
			Enemy e = enemies[q];
			int dist = distanceTo(e.x, e.y);
			if (dist < bestDist) {
				bestDist = dist;
				closest = e;
			}
		}
		
		if (bestDist >= 10*512*1024) {
			closest = null;
		}
		return closest;
	}
	
	/**
	 * Handles scoring of the player.
	 * @param world The active world.
	 */
	private void updateScoring(World world) {
		// The session timer pauses while connected, so a fight in progress keeps the session open.
		if (scoreSessionTimeLeft > 0) {
			if (!connected) {
				scoreSessionTimeLeft -= world.tickDelta;
			}
			if (scoreSessionTimeLeft <= 0) {
				// The finishing sound depends on the multiplier tier: above 50, above 25, or
				// otherwise.
				if (multiplier > 50) {
					gameResources.soundManager.playSound(GameConstants.SOUND_SCORE_SESSION_FINISHED_BIG);
				} else if (multiplier > 25) {
					gameResources.soundManager.playSound(GameConstants.SOUND_SCORE_SESSION_FINISHED_MEDIUM);					
				} else {
					gameResources.soundManager.playSound(GameConstants.SOUND_SCORE_SESSION_FINISHED_NORMAL);										
				}
				// If the previous session's add is still showing, it is committed now before being
				// replaced.
				if (showScoreAddTimeLeft > 0) {
					score += scoreToAdd;
				}
				showScoreAddTimeLeft = GameConstants.SHOW_SCORE_TIME;
				scoreToAdd = baseScore * multiplier;
				
				gameResources.levelData.levelScript.onScoreSessionEnded(world, baseScore, multiplier, scoreSessionX, scoreSessionY, gameResources.levelData);
				
				scoreAddStartX = scoreSessionX;
				scoreAddStartY = scoreSessionY;
				scoreSessionTimeLeft = 0;
				baseScore = 0;
				multiplier = 1;
				showScoreMoveAmount = 0;
				
				// Closing a session expires every molecule in the used part of world.molecules.
				invalidateMolecules(world);
			}
		}
		if (showScoreAddTimeLeft > 0) {
			showScoreAddTimeLeft -= world.tickDelta;
			// During the last 500 ms, showScoreMoveAmount ramps from 0 to 1; 250 ms left gives
			// 0.5.
			if (showScoreAddTimeLeft < 500) {
				showScoreMoveAmount = 1f - (showScoreAddTimeLeft / 500f);
			}
			if (showScoreAddTimeLeft <= 0) {
				score += scoreToAdd;
				gameResources.levelData.levelScript.onScoreIncremented(world, score, scoreAddStartX, scoreAddStartY, gameResources.levelData);
				
				showScoreAddTimeLeft = 0;
				scoreToAdd = 0;
				showScoreMoveAmount = 0f;
				scoreAddStartX = 0;
				scoreAddStartY = 0;
			}
		}
	}
	
	/**
	 * Expires all molecules in the world.
	 * @param world The game world.
	 */
	private void invalidateMolecules(World world) {
		Molecule[] mols = world.molecules.array;
		int molsLength = GameUtil.getUsedLength(mols);
		for(int q=0;q<molsLength;q++) {
			mols[q].expire(world);
		}
	}
	
	public void onMoleculePickup() {
		multiplier++;
		scoreSessionTimeLeft = GameConstants.SCORE_SESSION_TIME;
		scoreSessionX = x;
		scoreSessionY = y;
		
		// Cycles three sounds at three rates every nine pickups. Multiplier 2 plays sound 1 at
		// 0.90, and 6 (whichSound 4) plays sound 2 at 1.20. Multiplier 1 gives -1, which plays
		// sound 1 at 0.60.
		int whichSound = (multiplier-2) % 9;
		float rate =  0.90f + (0.3f* (whichSound %3));
		if (whichSound < 3) {
			gameResources.soundManager.playSound(GameConstants.SOUND_SCORE_SESSION_MULTIPLIER_INCREASED_1, rate);			
		} else if (whichSound < 6) {
			gameResources.soundManager.playSound(GameConstants.SOUND_SCORE_SESSION_MULTIPLIER_INCREASED_2, rate);						
		} else if (whichSound < 9) {
			gameResources.soundManager.playSound(GameConstants.SOUND_SCORE_SESSION_MULTIPLIER_INCREASED_3, rate);									
		}
	}
	
	
	
	/**
	 * Clears the link on both sides. The disconnect sound plays only if the enemy is still alive,
	 * but the vibration runs on every call.
	 */
	public void disconnect() {
		connected = false;
		if (connectedEnemy != null) {
			connectedEnemy.connected = false;
			if (connectedEnemy.isAlive) {
				gameResources.soundManager.playSound(GameConstants.SOUND_DISCONNECT);
			}
		}
		connectedEnemy = null;
		gameResources.vibrationManager.disconnect();
	}
	
	/**
	 * Low health adds a warning sound. At zero or below, hp is clamped to 0, death effects and the
	 * DEATH_TIME countdown start, and any connection is released.
	 */
	public void damage(World world, int amount) {
		showDamage = true;
		showDamageTimeLeft = 750;
		hp -= amount;
		
		if (hp > 0) {
			gameResources.vibrationManager.hurt();
			gameResources.soundManager.playSound(GameConstants.SOUND_DAMAGE_PLAYER);
			if (hp <= maxHp*GameConstants.PLAYER_LOW_HEALTH_FACTOR) {
				gameResources.soundManager.playSound(GameConstants.SOUND_LOW_HEALTH_1);
			}
		} else {
			gameResources.vibrationManager.death();
			gameResources.musicPlayer.stopMusic();
			gameResources.soundManager.playSound(GameConstants.SOUND_DEATH);
			explodeParticles(world, EXPLOSION_PARTICLES);
			
			hp = 0;
			isAlive = false;
			deathTimeLeft = DEATH_TIME;
			disconnect();
		}
	}
	
	private void damageEnemy(World world) {
		// Damage is power times 65536 per second: power 100 over a 16 ms tick gives 104857.
		int amount = (int) (((world.tickDelta / 1000f) * (power*65536)));
		if (strengthEnabled) {
			amount += amount * GameConstants.INCREASED_STRENGTH_FACTOR;
		}
		
		connectedEnemy.damage(amount, world);
		
		if (!connectedEnemy.isAlive) {
			gameResources.levelData.levelScript.onEnemyKilled(connectedEnemy, world, gameResources.levelData);
			if (multiplier == 0) multiplier = 1; 
			// The enemy's initialHp shifted right by 16 bits is added to the base score.
			baseScore += (connectedEnemy.initialHp >> 16);
			// Starts a session only if none is open; an open session keeps its remaining time.
			if (scoreSessionTimeLeft == 0) {
				scoreSessionTimeLeft = GameConstants.SCORE_SESSION_TIME;
			}
			scoreSessionX = x;
			scoreSessionY = y;
			
			disconnect();
		} 
	}
	
	public void connect(Enemy enemy, World world) {
		connected = true;
		connectedEnemy = enemy;
		
		followConnectedEnemy(world);

		gameResources.vibrationManager.connect();
	}
	
	private void followConnectedEnemy(World world) {
		if (connectedEnemy != null) {
			Enemy e = connectedEnemy;
	
			// An enemy that went inactive drops the link without the disconnect sound or
			// vibration.
			if (!connectedEnemy.isActive) {
				connected = false;
				connectedEnemy = null;
			} else {
				// Places the player CONNECT_LOCK_DISTANCE from the enemy at its rotation plus 90
				// degrees.
				final float rotr = (float) Math.toRadians(e.rotation + 90);
				x = (int) (e.x + (FloatMath.cos(rotr)*GameConstants.CONNECT_LOCK_DISTANCE));
				y = (int) (e.y + (FloatMath.sin(rotr)*GameConstants.CONNECT_LOCK_DISTANCE));
				
				// Uses the same connector-side angle as autospin, reduced modulo 360, with the
				// target snapped to a playableRotation step.
				rotDirection = (-((e.connectorType % 4) - 1)*90 + e.rotation) % 360;
				targetRotDirection = (rotDirection / world.playableRotation ) * world.playableRotation;

			}
		}
	}
	
	public void onVitaminPickup(World world) {
		// Below maxHp, a vitamin heals a quarter of maxHp, capped at maxHp (maxHp 100 and hp 90
		// gives 100). At full hp, it adds difficulty-scaled points to the session instead.
		if (hp < maxHp) {
			hp += maxHp/4;
			if (hp > maxHp) {
				hp = maxHp;
			}
		} else {
			baseScore += (world.difficultyLevel * GameConstants.VITAMIN_BASE_POINT_VALUE);
			if (scoreSessionTimeLeft == 0) {
				scoreSessionTimeLeft = GameConstants.SCORE_SESSION_TIME;
			}
			scoreSessionX = x;
			scoreSessionY = y;
		}
	}
	
	/**
	 * Writes to outValues[0] and [1] the point CONNECTOR_CENTER_OFFSET from the player's centre at
	 * angle rot minus 90; the array needs at least two slots.
	 */
	public void getConnectorCoords(int rot, int outValues[]) {
		float rop = (float) Math.toRadians(rot - 90);
		int connecx = (int)(FloatMath.cos(rop) * GameConstants.CONNECTOR_CENTER_OFFSET);
		int connecy = (int)(FloatMath.sin(rop) * GameConstants.CONNECTOR_CENTER_OFFSET);
		
		outValues[0] = x + connecx;
		outValues[1] = y + connecy;
	}
	
	/**
	 * Clamps to edge of level.
	 * @param world The world in which this function is executing.
	 */
	private void clampToScreenEdge(World world) {
		// Keeps the player box, half-size each side, within the world bounds; if the bounds are
		// narrower than the player, the right and bottom clamps win.
		if (x - GameConstants.HALF_PLAYER_SIZE < world.leftx) {
			x = world.leftx + GameConstants.HALF_PLAYER_SIZE;
		}
		
		if (x + GameConstants.HALF_PLAYER_SIZE > world.rightx) {
			x = world.rightx - GameConstants.HALF_PLAYER_SIZE;
		}
		
		if (y - GameConstants.HALF_PLAYER_SIZE < world.topx) {
			y = world.topx + GameConstants.HALF_PLAYER_SIZE;
		}
		
		if (y + GameConstants.HALF_PLAYER_SIZE > world.bottomx) {
			y = world.bottomx - GameConstants.HALF_PLAYER_SIZE;
		}
	}

	public void updateSound(World world) {
		
	}
	
	private void updateAnimation(World world) {
		if (isAlive) {
			// At or below the low-health fraction, a hurt particle is emitted every
			// HURT_PARTICLE_EMIT_TIME ms.
			if (hp <= maxHp*GameConstants.PLAYER_LOW_HEALTH_FACTOR) {
				hurtEmitterTimeLeft -= world.tickDelta;
				if (hurtEmitterTimeLeft <= 0) {
					emitHurtParticle(world);
					hurtEmitterTimeLeft = HURT_PARTICLE_EMIT_TIME;
				}
			}
		}
		animationNextFrameTimeLeft -= world.tickDelta;
		// Switching sequences keeps the index, which resets to 0 if it runs past the shorter
		// sequence's end.
		if (animationNextFrameTimeLeft < 0) {
			int animationSeq[];
			if (connected) {
				animationSeq = ANIMATION_SEQ_ATTACK;
			} else {
				animationSeq = ANIMATION_SEQ_NORMAL;
			}
			animationSeqFrame++;
			if (animationSeqFrame > animationSeq.length-1) {
				animationSeqFrame = 0;
			}
			animationDrawableFrame = (short) animationSeq[animationSeqFrame];
			animationNextFrameTimeLeft = ANIMATION_FRAME_TIME;
		}
		
		if (showDamage) {
			showDamageTimeLeft -= world.tickDelta;
			if (showDamageTimeLeft < 0) {
				showDamage = false;
				showDamageTimeLeft = 0;
			} else {
				// Flash intensity fades linearly from 0.0625 to 0 over the 750 ms set in damage.
				showDamageIntensity = ((float)showDamageTimeLeft/750f) * 0.0625f;;
			}
		}
	}
	
	private void explodeParticles(World world, int amount) {
		ManagedArray<Particle> particleArray = world.particles;
		
		GameResources gameResources = this.gameResources;
		Random rng = World.RNG;
		int speedMin =  20*1024 * 64;
		int speedRange = 180*1024 * 64;
		int timeMin = 400;
		int timeRange = 1100;
		int r = 64*256*1;
		int g = 64*256*1;
		int b = 255*256;
		
		// Each particle gets a random direction, speed and lifetime; the loop stops early once the
		// world pool returns null.
		for(int q=0;q<amount;q++) {
			float dir = rng.nextFloat()*360f;
			int speed = speedMin + rng.nextInt(speedRange);
			int time = timeMin + rng.nextInt(timeRange);
			Particle p = world.getParticleFromPool();
			if (p == null) {
				return;
			}
			p.init(
					Particle.PARTICLE_TYPE_NORMAL, 
					x, 
					y, 
					dir, 
					speed, 
					time, 
					r, g, b, 
					Particle.PARTICLE_SIZE * 2, 
					Particle.PARTICLE_SIZE / 8, 
					gameResources);
			particleArray.addToLimitedArray(p);
		}
	}
	
	private void emitHurtParticle(World world) {
		ManagedArray<Particle> particleArray = world.particles;
	
		GameResources gameResources = this.gameResources;
		Random rng = World.RNG;
		// Hurt particles are slower than explosion ones: their speed runs from 75% to just under
		// 100% of 20*1024*512.
		int speedMin =  (int) (20*1024*0.75f * 512);
		int speedRange = (int) (20*1024*0.25f * 512);
		int timeMin = 600;
		int timeRange = 200;
		float dir = rng.nextFloat()*360f;
		int speed = speedMin + rng.nextInt(speedRange);
		int time = timeMin + rng.nextInt(timeRange);

		int r = 64*256*1;
		int g = 64*256*1;
		int b = 255*256;
		
		Particle p = world.getParticleFromPool();
		if (p == null) {
			return;
		}
		p.init(
				Particle.PARTICLE_TYPE_NORMAL, 
				x, 
				y, 
				dir, 
				speed, 
				time, 
				r, g, b, 
				Particle.PARTICLE_SIZE * 2, 
				Particle.PARTICLE_SIZE / 8, 
				gameResources);
		particleArray.addToLimitedArray(p);
	}
	
	/**
	 * lastX and lastY are reset too, so the previous position equals the new one.
	 */
	public void warp(int x, int y, int direction) {
		this.x = x;
		this.y = y;
		this.lastX = x;
		this.lastY = y;
		this.moveDirection = direction;
	}
	
	/**
	 * Each active powerup counts down by the tick and switches off at zero or below.
	 */
	private void updatePowerups(World world) {
		if (autoSpinEnabled) {
			autoSpinTimeLeft -= world.tickDelta;
			if (autoSpinTimeLeft <= 0) {
				autoSpinEnabled = false;
			}
		}
		if (speedBoostEnabled) {
			speedBoostTimeLeft -= world.tickDelta;
			if (speedBoostTimeLeft <= 0) {
				speedBoostEnabled = false;
			}
		}
		if (slowEnemiesEnabled) {
			slowEnemiesTimeLeft -= world.tickDelta;
			if (slowEnemiesTimeLeft <= 0) {
				slowEnemiesEnabled = false;
			}			
		}
		if (strengthEnabled) {
			strengthTimeLeft -= world.tickDelta;
			if (strengthTimeLeft <= 0) {
				strengthEnabled = false;
			}			
		}
		if (moleculeGravityEnabled) {
			moleculeGravityTimeLeft -= world.tickDelta;
			if (moleculeGravityTimeLeft <= 0) {
				moleculeGravityEnabled = false;
			}			
		}
	}
	
	/**
	 * Calling this again while active replaces the remaining time rather than adding to it.
	 */
	public void autoSpin(int time) {
		autoSpinEnabled = true;
		autoSpinTimeLeft = time;
	}
	
	public void speedBoost(int time) {
		speedBoostEnabled = true;
		speedBoostTimeLeft = time;
	}
	
	public void freeze(int time) {
		slowEnemiesEnabled = true;
		slowEnemiesTimeLeft = time;
	}
	
	public void power(int time) {
		strengthEnabled = true;
		strengthTimeLeft = time;		
	}
	
	public void moleculeGravity(int time) {
		moleculeGravityEnabled = true;
		moleculeGravityTimeLeft = time;		
	}

	/**
	 * Releases the AI and drops the input, AI and resource references.
	 */
	@Override
	public void release() {
		if (ai != null) {
			ai.release();
		}
		ai = null;
		inputSource = null;
		gameResources = null;
	}
	
}
