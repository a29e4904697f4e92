/*
 * Models one antigen enemy that drifts left across the world, can latch onto the player's
 * connector, takes damage and plays a timed death before popping. Each tick, update moves it,
 * checks whether it slipped past the left edge or should connect to the player, runs the death
 * countdown, then drives updateAnimation and updateSound. damage lowers hp and calls kill, which
 * only starts a timer; the explosion sound, vibration, molecules and particles come later from
 * update once that timer runs out. Particles and molecules are taken from the world's pools and
 * drawn with the world's RNG.
 */
package com.zalretra.antigen.gameobjects;

import android.util.FloatMath;

import com.zalretra.antigen.GameConstants;
import com.zalretra.antigen.GameObject;
import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.ManagedArray;
import com.zalretra.antigen.World;

import java.util.Random;

public class Enemy extends GameObject {
	
	private static final String TAG = "Enemy";
	
	/**
	 * Used as a 1-based index: update turns it into a 90-degree step with connectorType - 1, and
	 * the particle methods read row connectorType - 1 of the level's color table, so it must be at
	 * least 1 and within that table.
	 */
	public int connectorType;
	public int lastX;
	public int hp;
	public int initialHp;
	public int rotation;
	public int speed;
	public int pointValue;
	public int face;
	public boolean connected;
	/**
	 * Position within the current body sequence table; animationDrawableFrame and
	 * animationFaceFrame hold the table values picked from the body and face sequences for
	 * drawing.
	 */
	public short animationSeqFrame = 0;
	public short animationDrawableFrame = 0;
	public short animationFaceFrame = 0;
	/**
	 * Counts down in ms; when it drops below zero updateAnimation advances one frame and resets it
	 * to ANIMATION_FRAME_TIME.
	 */
	public int animationNextFrameTimeLeft = 0;
	private int animationSeq = 0;
	private int faceAnimationSeq = 0;
	private short faceAnimationSeqFrame = 0;
	private int faceAnimationNextSeqTimeLeft = 0;
	private int damageSoundTimeLeft = 0;
	public boolean isAlive;
	public boolean isBossEnemy;
	public boolean isScared;
	public int deathTimeLeft;
	/**
	 * Scratch arrays reused by update for the player's and this enemy's connector positions, so no
	 * array is allocated per tick.
	 */
	private int[] pConnectorCoords;
	private int[] connectorCoords;
	/**
	 * Starts at 0, so the first connected frame emits a hurt particle at once, then one every
	 * HURT_PARTICLE_EMIT_TIME ms while connected.
	 */
	private int hurtEmitterTimeLeft;
	
	private static final int SMALL_EXPLOSION_PARTICLES = 20;
	private static final int BIG_EXPLOSION_PARTICLES = 60;
	private static final int HURT_PARTICLE_EMIT_TIME = 250;
	/**
	 * Minimum gap in ms between hurt sounds; damage plays the sound only when updateSound has
	 * counted damageSoundTimeLeft back to exactly 0.
	 */
	private static final int DAMAGE_SOUND_REPEAT = 200;
	
	/**
	 * Initialize the enemy.
	 * @param hp
	 * @param x
	 * @param y
	 * @param connector
	 * @param face
	 * @param speed
	 * @param rotation
	 * @param gameResources
	 */
	public Enemy(int hp, int x, int y, int connector, int face, int speed,
			int rotation, GameResources gameResources) {
		this.initialHp = hp;
		this.hp = hp;
		this.x = x;
		this.y = y;
		this.connectorType = connector;
		this.face = face;
		this.speed = speed;
		this.rotation = rotation;
		this.isActive = true;
		this.isAlive = true;
		this.pConnectorCoords = new int[2];
		this.connectorCoords = new int[2];
		
		this.gameResources = gameResources;
		this.gameResources.soundManager.playSound(GameConstants.SOUND_ENEMY_SPAWN);
	}
	
	@Override
	public void restartSound() {

	}

	/**
	 * Decrement hp by the specified amount and handle death if necessary.
	 * @param amount
	 * @param world
	 */
	public void damage(int amount, World world) {
		
		if(damageSoundTimeLeft == 0) {
			gameResources.soundManager.playSound(GameConstants.SOUND_ENEMY_HURT_1);
			damageSoundTimeLeft = DAMAGE_SOUND_REPEAT;
		}

		// For example hp 10 and amount 12 leaves hp -2, which counts as a kill; the world's kill
		// counters move before kill runs, even though kill itself only starts the death timer.
		hp -= amount;
		if (hp <= 0) {
			world.antigensKilled++;
			world.levelAntigensKilled++;
			world.nextLevelKillsRemaining--;
			kill(world);
		}
	}
	
	/**
	 * Kill enemy and start death animation.
	 * @param world
	 */
	public void kill(World world) {
		// Clearing connected stops the hurt-particle emitter and lets updateAnimation pick the
		// death sequence; kill does not call the player's disconnect.
		isAlive = false;
		connected = false;
		// DEATH_TIME is the death sequence length times the frame time, so the death frames play
		// through once before update pops the enemy.
		deathTimeLeft = DEATH_TIME;
	}
	
	/**
	 * Spawn molecules in random directions
	 * @param world
	 */
	private void spawnMolecules(World world) {
		ManagedArray<Molecule> moleculesArray = world.molecules;
		// One to three molecules, since nextInt(3) yields 0 to 2.
		int count = world.RNG.nextInt(3) + 1;
		// Shifted to the same << 16 fixed-point scale the x and y coordinates use.
		int distance = GameConstants.MOLECULE_DISTANCE << 16;

		for (int i = 0; i < count; i++) {
			float dir = world.RNG.nextFloat() * 360.0f;
			int endX = (int) (FloatMath.cos(dir) * distance) + x;
			int endY = (int) (FloatMath.sin(dir) * distance) + y;

			Molecule m = world.getMoleculeFromPool();
			// An empty pool ends the loop early, so fewer molecules may appear.
			if(m == null)
				break;
			
			m.init(x, y, endX, endY, gameResources);
			moleculesArray.addToLimitedArray(m);
		}
	}

	private static final int ANIMATION_FRAME_TIME = 50;
	private static final int ANIMATION_FACE_CHANGE_TIME = 2000;

	/**
	 * Update the enemy's position, animation, and handle connecting to the
	 * player.
	 * @param world
	 */
	@Override
	public void update(World world) {

		if (isAlive && world.thisPlayer.isAlive) {
			// A local copy, so the slow-enemies reduction applies only to this tick and never
			// changes the stored speed.
			int speed = this.speed;
			if(world.thisPlayer.slowEnemiesEnabled)
				speed = (int) (speed - speed * GameConstants.SLOW_ENEMIES_FACTOR);
			
			// tickDelta is in ms, so this scales the per-second speed to this tick; speed 30 << 16
			// (1966080) with a 20 ms tick moves 39321 units left.
			int targetMovementAmount = (int) ((world.tickDelta / 1000.0f) * speed);

			int newX = x - targetMovementAmount;
			lastX = x;
			x = newX;
			// The enemy counts as missed only once its right edge, x plus half its size, is past
			// the world's left edge.
			if (x + GameConstants.HALF_ENEMY_SIZE < world.leftx) {
				if (connected)
					world.thisPlayer.disconnect();

				this.isActive = false;
				explodeParticles(world, SMALL_EXPLOSION_PARTICLES);
				world.antigensMissed++;
				world.levelAntigensMissed++;
				// hp is treated as << 16 fixed point here: hp 10 << 16 is 655360, divided by 5 is
				// 131072, shifted back to 2 damage to the player.
				world.thisPlayer.damage(world, (hp / 5) >> 16);
				gameResources.levelData.levelScript.onEnemyMissed(this, world, gameResources.levelData);
			}

			Player player = world.thisPlayer;

			// don't spring on the player if they are linked to another enemy.
			if (!connected && !player.connected) {
				// Connection needs both closeness and alignment: the player's connector, read for
				// this enemy's rotation, must lie near this enemy's connector, and the player's
				// current connector angle must match this rotation.
				int pConnCoords[] = pConnectorCoords;
				int conCoords[] = connectorCoords;
				player.getConnectorCoords(rotation, pConnCoords);
				getConnectorCoords(conCoords);
				// Each connector type is a 90-degree step plus the player's current spin; type 2
				// with rotDirection 0 gives 90, which must equal rotation after both are
				// normalized modulo 360.
				int pTypeRot = ((connectorType - 1) * 90) + player.rotDirection;
				// Scaled down to whole units before squaring and back up afterwards, so
				// connectorDist ends on the same << 16 scale as the coordinates.
				float d1 = (float) (pConnCoords[0] - conCoords[0]) / 65536.0f;
				float d2 = (float) (pConnCoords[1] - conCoords[1]) / 65536.0f;
				int connectorDist = (int) (FloatMath.sqrt((d1 * d1) + (d2 * d2)) * 65536.0f);
				// check to see if connectors are close enough
				if (connectorDist < GameConstants.CONNECTOR_THRESHOLD
						&& (((pTypeRot + 360) % 360) == ((rotation + 360) % 360))) {
					this.connected = true;
					player.connect(this, world);
				}
				
				// Scared only while close but not attached; the flag selects the scared face in
				// updateAnimation.
				if(!connected && connectorDist < GameConstants.CONNECTOR_SCARED_THRESHOLD) {
					this.isScared = true;
				} else {
					this.isScared = false;
				}
			}
		}

		// handle death
		if (!this.isAlive) {
			// The countdown runs every tick after kill, even while the player is dead, because
			// this block sits outside the alive check.
			deathTimeLeft -= world.tickDelta;

			// Strictly below zero, so with a 300 ms DEATH_TIME and 20 ms ticks the pop happens on
			// the sixteenth tick.
			if (deathTimeLeft < 0) {
				isActive = false;
				gameResources.soundManager.playSound(GameConstants.SOUND_ENEMY_EXPLOSION);
				gameResources.vibrationManager.enemyPop();
				// Demo mode still shows the explosion but drops no molecules.
				if (!world.isDemoMode)
					spawnMolecules(world);
				explodeParticles(world, BIG_EXPLOSION_PARTICLES);
			}
		}
		
		// Animation and sound timers advance in every state, including after death, so the death
		// frames keep playing.
		updateAnimation(world);
		updateSound(world);
	}
	
	/**
	 * Decrement the damage sound timer.
	 * @param world
	 */
	private void updateSound(World world) {
		if(damageSoundTimeLeft > 0) {
			damageSoundTimeLeft -= world.tickDelta;
			// Clamped to 0 because damage checks for exactly 0 before playing the hurt sound
			// again.
			if(damageSoundTimeLeft < 0)
				damageSoundTimeLeft = 0;
		}
	}
	
	/**
	 * Update animation frame and animation state.
	 * @param world
	 */
	private void updateAnimation(World world) {
		
		// check emitter
		if(connected) {
			hurtEmitterTimeLeft -= world.tickDelta;
			if(hurtEmitterTimeLeft <= 0) {
				emitHurtParticle(world);
				hurtEmitterTimeLeft = HURT_PARTICLE_EMIT_TIME;
			}
		}
		
		// check for animation frame rollover
		animationNextFrameTimeLeft -= world.tickDelta;
		// Frames advance at most once per call, on a fixed ANIMATION_FRAME_TIME step, whatever
		// tickDelta is.
		if (animationNextFrameTimeLeft < 0) {
			int[] anim=null;
			// The previous sequences are kept to tell a change of sequence, which restarts at
			// frame 0, from a continuing one, which steps forward.
			int lastAnimationSeq = animationSeq;
			int lastFaceAnimationSeq = faceAnimationSeq;
			int[] faceAnim=null;
			
			// switch to a new animation sequence when appropriate
			if (!isAlive) {
				anim = ANIMATION_FRAMES_DEATH;
				animationSeq = ANIMATION_SEQ_DEATH;
				faceAnim = FACE_ANIMATION_FRAMES_ANGRY;
				faceAnimationSeq = FACE_ANIMATION_SEQ_ANGRY;
			} else if (connected) {
				anim = ANIMATION_FRAMES_HURT;
				animationSeq = ANIMATION_SEQ_HURT;
				faceAnim = FACE_ANIMATION_FRAMES_ANGRY;
				faceAnimationSeq = FACE_ANIMATION_SEQ_ANGRY;
			} else {
				anim = ANIMATION_FRAMES_NORMAL;
				animationSeq = ANIMATION_SEQ_NORMAL;
				
				if(isScared) {
					faceAnimationSeq = FACE_ANIMATION_SEQ_SCARED;
				} else {
					// if the face is normal, then randomly change to new state
					if (lastFaceAnimationSeq == FACE_ANIMATION_SEQ_NONE) {
						// This branch runs once per frame, so it subtracts the frame time rather
						// than tickDelta; with 2000 ms and 50 ms frames the idle face waits 40
						// frames before a blink or shifty look.
						faceAnimationNextSeqTimeLeft -= ANIMATION_FRAME_TIME;
						if (faceAnimationNextSeqTimeLeft <= 0) {
							if (world.RNG.nextBoolean()) {
								faceAnimationSeq = FACE_ANIMATION_SEQ_BLINK;
							} else {
								faceAnimationSeq = FACE_ANIMATION_SEQ_SHIFTY;
							}
						}
					}
				}
				
				if(faceAnimationSeq == FACE_ANIMATION_SEQ_BLINK) {
					faceAnim = FACE_ANIMATION_FRAMES_BLINK;
				} else if(faceAnimationSeq == FACE_ANIMATION_SEQ_SHIFTY) {
					faceAnim = FACE_ANIMATION_FRAMES_SHIFTY;
				} else if(faceAnimationSeq == FACE_ANIMATION_SEQ_SCARED) {
					faceAnim = FACE_ANIMATION_FRAMES_SCARED;
				}
			}

			// if body animation sequence is starting over
			if (lastAnimationSeq != animationSeq) {
				animationSeqFrame = 0;
				
			} else {
				// sequence not starting over
				animationSeqFrame ++;
				// Body sequences loop: past the last entry the index wraps to 0.
				if (animationSeqFrame > (anim.length - 1)) {
					animationSeqFrame = 0;
				}
			}
			
			// if facial animation sequence is starting over
			if(lastFaceAnimationSeq != faceAnimationSeq) {
				faceAnimationSeqFrame = 0;
				// A new face sequence shows its first entry; switching to no sequence clears the
				// face frame and restarts the idle timer.
				if(faceAnim != null)
					this.animationFaceFrame = (short) faceAnim[faceAnimationSeqFrame];
				else {
					this.animationFaceFrame = 0;
					faceAnimationNextSeqTimeLeft = ANIMATION_FACE_CHANGE_TIME;
				} 
				
			} else if (faceAnim != null) {
				
				// sequence not starting over
				faceAnimationSeqFrame ++;
				if (faceAnimationSeqFrame > (faceAnim.length - 1)) {
					// Face sequences play once: at their end the face returns to no sequence and
					// the idle timer restarts, while the sequence's first entry is still shown
					// this frame.
					faceAnimationSeq = FACE_ANIMATION_SEQ_NONE;
					faceAnimationNextSeqTimeLeft = ANIMATION_FACE_CHANGE_TIME;
					faceAnimationSeqFrame = 0;
				}
				
				this.animationFaceFrame = (short) faceAnim[faceAnimationSeqFrame];
			} else 
				faceAnimationSeqFrame = 0;
				
			// The sequence position is translated through the table into the drawable frame index.
			this.animationDrawableFrame = (short) anim[animationSeqFrame];
			animationNextFrameTimeLeft = ANIMATION_FRAME_TIME;
		}
	}
	
	private static final int ANIMATION_SEQ_NORMAL = 0;
	private static final int ANIMATION_SEQ_HURT = 1;
	private static final int ANIMATION_SEQ_DEATH = 2;
	
	private static final int FACE_ANIMATION_SEQ_NONE = 0;
	private static final int FACE_ANIMATION_SEQ_BLINK = 1;
	private static final int FACE_ANIMATION_SEQ_SHIFTY = 2;
	private static final int FACE_ANIMATION_SEQ_SCARED = 3;
	private static final int FACE_ANIMATION_SEQ_ANGRY = 4;

	/**
	 * Entries are drawable frame indices, stepped one per ANIMATION_FRAME_TIME.
	 */
	private static final int ANIMATION_FRAMES_NORMAL[] = { 0, 1, 2, 3, 2, 1, 0,
			4, 5, 6, 5, 4, };
	private static final int ANIMATION_FRAMES_HURT[] = { 0, 7, 8, 7, 0, 9, 10,
			9 };
	private static final int ANIMATION_FRAMES_DEATH[] = { 0, 11, 12, 13, 14, 15 };

	private static final int FACE_ANIMATION_FRAMES_BLINK[] = { 0, 1, 2, 3, 2, 1 };
	private static final int FACE_ANIMATION_FRAMES_SHIFTY[] = { 0, 4, 5, 5, 5, 5, 5,
			5, 5, 5, 5, 5, 4, 0, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7 };
	private static final int FACE_ANIMATION_FRAMES_SCARED[] = { 0, 8, 9, 10, 10, 10, 10, 10, 10, 10, 
		10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 9, 8, 0 };
	private static final int FACE_ANIMATION_FRAMES_ANGRY[] = { 0, 11, 12, 13, 14, 15,
		14, 15, 14, 15, 14, 15, 14, 15, 14, 15, 14, 15, 14, 15, 14, 15,
		14, 15, 14, 15, 14, 15, 14, 15, 14, 15, 14, 15, 14, 15, 14, 15,
		14, 15, 14, 15, 14, 15, 14, 15 }; 
	
	/**
	 * 6 death frames times 50 ms gives 300 ms.
	 */
	private static final int DEATH_TIME = ANIMATION_FRAMES_DEATH.length
			* ANIMATION_FRAME_TIME;
	
	/**
	 * Get the coordinates of the enemy's connector in world coords.
	 * @param coords output array, set to 2 values: x and y
	 */
	public void getConnectorCoords(int coords[]) {
		// The connector sits CONNECTOR_CENTER_OFFSET from the centre at rotation plus 90 degrees;
		// rotation 0 puts it at about (0, CONNECTOR_CENTER_OFFSET) from x and y.
		int rot = this.rotation + 90;
		float rotRadians = (float) Math.toRadians(rot);
		int xOff = (int) (FloatMath.cos(rotRadians) * GameConstants.CONNECTOR_CENTER_OFFSET);
		int yOff = (int) (FloatMath.sin(rotRadians) * GameConstants.CONNECTOR_CENTER_OFFSET);
		int xC = this.x + xOff;
		int yC = this.y + yOff;
		coords[0] = xC;
		coords[1] = yC;
	}

	
	/**
	 * Explode some particles.
	 * @param world
	 * @param particleCount the number of particles to create.
	 */
	private void explodeParticles(World world, int particleCount) {

		ManagedArray<Particle> particleArray = world.particles;
		GameResources gameResources = this.gameResources;
		Random rng = world.RNG;
		int speedMin = 20 << 16;
		int timeMin = 400;

		// The first three entries of the chosen row are passed to each particle as its color.
		int[] colors = gameResources.levelData.levelScript.getEnemyParticleColors()[connectorType - 1];
		
		for (int i = 0; i < particleCount; i++) {
			float dir = rng.nextFloat() * 360.0f;
			// Speed lies from 20 << 16 up to just under 160 << 16, and lifetime from 400 to 1199
			// ms.
			int speed = speedMin + rng.nextInt(140 << 16);
			int time = timeMin + rng.nextInt(800);

			Particle p = world.getParticleFromPool();
			if(p == null)
				break;
			
			p.init(Particle.PARTICLE_TYPE_NORMAL, x, y, dir, speed, time , colors[0], colors[1], colors[2], 1 << 20, 1 << 16, gameResources);
			particleArray.addToLimitedArray(p);

		}
	}
	
	/**
	 * Emit a single particle indicating we are being or have been hurt.
	 * @param world
	 */
	private void emitHurtParticle(World world) {

		ManagedArray<Particle> particleArray = world.particles;
		GameResources gameResources = this.gameResources;
		Random rng = world.RNG;
		// Hurt particles are faster and more even than explosion ones: speed from 120 << 16 to
		// just under 160 << 16, and lifetime from 600 to 799 ms.
		int speedMin = 120 << 16;
		int timeMin = 600;

		float dir = rng.nextFloat() * 360.0f;
		int speed = speedMin + rng.nextInt(40 << 16);
		int time = timeMin + rng.nextInt(200);
		int[] colors = gameResources.levelData.levelScript.getEnemyParticleColors()[connectorType - 1];

		Particle p = world.getParticleFromPool();
		if (p != null) {
			p.init(Particle.PARTICLE_TYPE_NORMAL, x, y, dir, speed, time, colors[0], colors[1], colors[2], 1 << 20, 1 << 16,
					gameResources);
			particleArray.addToLimitedArray(p);
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Enemy [connector=");
		builder.append(connectorType);
		builder.append(", hp=");
		builder.append(hp);
		builder.append(", lastX=");
		builder.append(lastX);
		builder.append(", rotation=");
		builder.append(rotation);
		builder.append(", speed=");
		builder.append(speed);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public void release() {
		// After release, update, damage and the particle methods can no longer run, since they
		// read gameResources.
		gameResources = null;
	}
	
	/**
	 * game resources;
	 */
	private GameResources gameResources;


}
