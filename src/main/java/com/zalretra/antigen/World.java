/*
 * Holds the game state shared by the game code: players, enemies, items, props, the boss, live
 * molecules and particles, level and difficulty settings, timing values and kill and power-up
 * statistics. The constructor fills molecule and particle pools. getMoleculeFromPool and
 * getParticleFromPool take the top element off a pool, and resetForNextLevel and clear return
 * every live one to its pool, so these objects are reused instead of allocated again. getLock and
 * releaseLock form a spin-wait flag lock that callers must pair. promoteLevelStats saves the
 * running totals as a checkpoint, and resetLevelStats rolls the totals back to it. release tears
 * everything down and leaves the containers null.
 */
package com.zalretra.antigen;

import android.util.Log;

import com.zalretra.antigen.gameobjects.Boss;
import com.zalretra.antigen.gameobjects.Enemy;
import com.zalretra.antigen.gameobjects.GameItem;
import com.zalretra.antigen.gameobjects.Molecule;
import com.zalretra.antigen.gameobjects.Particle;
import com.zalretra.antigen.gameobjects.Player;
import com.zalretra.antigen.gameobjects.Prop;

import java.util.Random;

public class World {
	private static final String TAG = "World";
	/**
	 * A single shared random generator for any code that refers to World.RNG.
	 */
	public static final Random RNG = new Random();
	public static final int MAX_ENEMIES = 50;
	public static final int MAX_ITEMS = 20;
	public static final int MAX_PROPS = 20;
	public static final int MAX_MOLECULES = 100;
	public static final int MAX_PARTICLES = 250;

	public int moveSystem;
	public boolean multitouch = false;
	public int virtualJoyDir;
	public int virtualJoyDistance;
	public Player thisPlayer;
	public Player[] players;
	public GameItem[] items = new GameItem[MAX_ITEMS];
	public Enemy[] enemies = new Enemy[MAX_ENEMIES];
	/**
	 * Each live list has the same capacity as its pool. Live objects come from the pool, so
	 * returning all of them in resetForNextLevel or clear fits.
	 */
	public ManagedArray<Molecule> molecules = new ManagedArray<Molecule>(new Molecule[MAX_MOLECULES]);
	public ManagedArray<Particle> particles = new ManagedArray<Particle>(new Particle[MAX_PARTICLES]);
	public ManagedArray<Molecule> moleculePool = new ManagedArray<Molecule>(new Molecule[MAX_MOLECULES]);
	public ManagedArray<Particle> particlePool = new ManagedArray<Particle>(new Particle[MAX_PARTICLES]);
	public Boss boss;
	public Prop[] props = new Prop[MAX_PROPS];
	public byte gameState = GameConstants.STATE_READY;
	public byte gameMode = GameConstants.GAME_MODE_STORY;
	public byte difficulty = GameConstants.DIFFICULTY_EASY;
	public int topx;
	public int bottomx;
	public int leftx;
	public int rightx;
	public int width;
	public int height;
	/**
	 * Field initializers run in order. This config is looked up from the default difficulty above,
	 * and the next three fields read from it, so these lines must stay below difficulty and above
	 * those fields.
	 */
	public DifficultyConfiguration difficultyConfig = DifficultyManager.getDifficulty(difficulty);
	public int difficultyLevel = difficultyConfig.defaultDifficultyLevel;
	public int nextLevelKillsRemaining = difficultyConfig.levelUpKillsStart;
	public int maxSpawnedEnemies = difficultyConfig.defaultMaxSpawnedEnemies;
	public boolean isDemoMode = false;
	public int playableRotation = 90;
	public int levelMessageType;
	public byte level = 1;
	public boolean levelLoaded = false;
	public float bgOpacity = 0f;
	public boolean showLevelMsg = false;
	public int levelUpDisplayTimeRemaining = 0;
	public float levelUpAnimation = 0f;
	public boolean pityVitaminSpawned = false;
	public boolean stateTransitioning = false;
	public short stateTransitionTimeLeft = 0;
	public String text = "";
	public boolean isPaused = false;
	public boolean isRendererReady = false;
	public short viewX, viewY;
	/**
	 * Marked volatile so that a thread spinning in getLock sees the false written by releaseLock
	 * on another thread.
	 */
	private volatile boolean isLocked = false;
	public boolean updateNeeded = false;
	public String levelText = "";
	public long curTickMs, lastTickMs, tickDelta;
	public int fps;
	public int tickDuration;
	public HUDComponentConfiguration hudComponentConfig = new HUDComponentConfiguration();
	public boolean oneHundredKPropDone = false;
	public boolean fiveHundredKPropDone = false;
	public boolean oneMillionPropDone = false;
	public boolean fiveMillionPropDone = false;
	public boolean tenMillionPropDone = false;
	public boolean hundredMillionPropDone = false;

	/**
	 * Checkpoint copies of the totals below. promoteLevelStats writes them and resetLevelStats
	 * reads them back.
	 */
	public int lastFreezes = 0;
	public int lastAutospins = 0;
	public int lastPowers = 0;
	public int lastSpeeds = 0;
	public int lastGravities = 0;
	public int lastAntigensKilled = 0;
	public int lastAntigensMissed = 0;
	public int livesUsed = 0;
	public int levelLivesUsed = 0;

	public int freezes = 0;
	public int autospins = 0;
	public int powers = 0;
	public int speeds = 0;
	public int gravities = 0;
	public int levelAntigensMissed = 0;
	public int levelAntigensKilled = 0;

	public int antigensKilled = 0;
	public int antigensMissed = 0;

	public World() {
		createPools();
	}

	/**
	 * Fills the pools to capacity with new objects: 100 molecules and 250 particles.
	 */
	public void createPools() {
		ManagedArray<Molecule> moleculePool = this.moleculePool;
		for (int i = 0; i < MAX_MOLECULES; i++) {
			moleculePool.addToArray(new Molecule());
		}
		ManagedArray<Particle> particlePool = this.particlePool;
		for (int i = 0; i < MAX_PARTICLES; i++) {
			particlePool.addToArray(new Particle());
		}

	}

	/**
	 * ManagedArray.index is the highest used slot, and -1 when empty, as the index + 1 lengths
	 * elsewhere rely on. The top element is handed out and removed from the pool. When the pool is
	 * empty this returns null, and callers must handle that.
	 */
	public Molecule getMoleculeFromPool() {
		Molecule m = null;
		ManagedArray<Molecule> moleculePool = this.moleculePool;
		if (moleculePool.index > -1) {
			m = moleculePool.array[moleculePool.index];
			moleculePool.removeElement(moleculePool.index);
		}
		return m;
	}

	/**
	 * Same top-of-pool removal as getMoleculeFromPool, for particles. It also returns null on an
	 * empty pool.
	 */
	public Particle getParticleFromPool() {
		Particle m = null;
		ManagedArray<Particle> particlePool = this.particlePool;
		if (particlePool.index > -1) {
			m = particlePool.array[particlePool.index];
			particlePool.removeElement(particlePool.index);
		}
		return m;
	}

	/**
	 * synchronized keeps other getLock callers blocked on the monitor while one thread polls the
	 * flag every 1 ms. releaseLock is not synchronized, so it can clear the flag while a thread
	 * waits here. An interrupt is logged and the wait continues.
	 */
	public synchronized void getLock() {
		while (isLocked) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

		isLocked = true;
	}

	public void releaseLock() {
		isLocked = false;
	}

	/**
	 * A linear search by player number. It returns null when players is not yet set or nothing
	 * matches. Every slot must be non-null, since each one's number is read.
	 */
	public Player getPlayer(int playerNumber) {
		if (players != null) {
			Player[] players = this.players;
			for (Player p : players) {
				if (p.number == playerNumber) {
					return p;
				}
			}
		}

		return null;

	}

	/**
	 * Copies the totals into the checkpoint and zeroes the per-level counters. For example, if
	 * antigensKilled is 40 here and reaches 55 before resetLevelStats, that call sets it back to
	 * 40.
	 */
	public void promoteLevelStats() {
		lastAntigensKilled = antigensKilled;
		lastAntigensMissed = antigensMissed;
		lastFreezes = freezes;
		lastGravities = gravities;
		lastAutospins = autospins;
		lastPowers = powers;
		lastSpeeds = speeds;
		levelAntigensMissed = 0;
		levelAntigensKilled = 0;
	}

	public void resetLevelStats() {
		antigensKilled = lastAntigensKilled;
		antigensMissed = lastAntigensMissed;
		freezes = lastFreezes;
		gravities = lastGravities;
		autospins = lastAutospins;
		powers = lastPowers;
		speeds = lastSpeeds;
		levelAntigensMissed = 0;
		levelAntigensKilled = 0;
	}

	/**
	 * Releases and nulls the players, boss, and the item, enemy and prop slots up to
	 * GameUtil.getUsedLength. Each of those slots must be non-null. Live molecules and particles
	 * go back to their pools and the view offset is zeroed. Difficulty, statistics and the
	 * milestone flags are kept.
	 */
	public void resetForNextLevel() {
		if (players != null) {
			int i;
			for (i = 0; i < players.length; i++) {
				players[i].release();
			}
			players = null;
		}

		if (items != null) {
			GameItem item;
			int itemsLength = GameUtil.getUsedLength(items);
			for (int i = 0; i < itemsLength; i++) {
				item = items[i];
				item.release();
				items[i] = null;
			}
		}

		if (enemies != null) {
			Enemy enemy;
			int enemiesLength = GameUtil.getUsedLength(enemies);
			for (int i = 0; i < enemiesLength; i++) {
				enemy = enemies[i];
				enemy.release();
				enemies[i] = null;
			}
		}

		int molsLength;
		Molecule mol;
		if (molecules != null) {
			// index + 1 is the live count. For index 4, slots 0 to 4 (five molecules) go back to
			// the pool. Setting index to -1 empties the list without reallocating it.
			molsLength = molecules.index + 1;
			Molecule[] molsArray = molecules.array;
			for (int i = 0; i < molsLength; i++) {
				mol = molsArray[i];
				moleculePool.addToArray(mol);
				molsArray[i] = null;
			}
			molecules.index = -1;
		}

		Particle part;
		if (particles != null) {
			molsLength = particles.index + 1;
			Particle[] partsArray = particles.array;
			for (int i = 0; i < molsLength; i++) {
				part = partsArray[i];
				particlePool.addToArray(part);
				partsArray[i] = null;
			}
			particles.index = -1;
		}

		if (boss != null) {
			boss.release();
			boss = null;
		}

		if (props != null) {
			Prop prop;
			int propsLength = GameUtil.getUsedLength(props);
			for (int i = 0; i < propsLength; i++) {
				prop = props[i];
				prop.release();
				props[i] = null;
			}
		}
		viewX = viewY = 0;

	}

	/**
	 * Does the same teardown as resetForNextLevel. It also restarts GameObject ids at 0 and clears
	 * the prop milestone flags, but leaves the kill and power-up statistics alone.
	 */
	public void clear() {
		GameObject.nextId = 0;
		if (players != null) {
			int i;
			for (i = 0; i < players.length; i++) {
				players[i].release();
			}
			players = null;
		}

		if (items != null) {
			GameItem item;
			int itemsLength = GameUtil.getUsedLength(items);
			for (int i = 0; i < itemsLength; i++) {
				item = items[i];
				item.release();
				items[i] = null;
			}
		}

		if (enemies != null) {
			Enemy enemy;
			int enemiesLength = GameUtil.getUsedLength(enemies);
			for (int i = 0; i < enemiesLength; i++) {
				enemy = enemies[i];
				enemy.release();
				enemies[i] = null;
			}
		}

		int molsLength;
		Molecule mol;
		if (molecules != null) {
			molsLength = molecules.index + 1;
			Molecule[] molsArray = molecules.array;
			for (int i = 0; i < molsLength; i++) {
				mol = molsArray[i];
				moleculePool.addToArray(mol);
				molsArray[i] = null;
			}
			molecules.index = -1;
		}

		Particle part;
		if (particles != null) {
			molsLength = particles.index + 1;
			Particle[] partsArray = particles.array;
			for (int i = 0; i < molsLength; i++) {
				part = partsArray[i];
				particlePool.addToArray(part);
				partsArray[i] = null;
			}
			particles.index = -1;
		}

		if (boss != null) {
			boss.release();
			boss = null;
		}

		if (props != null) {
			Prop prop;
			int propsLength = GameUtil.getUsedLength(props);
			for (int i = 0; i < propsLength; i++) {
				prop = props[i];
				prop.release();
				props[i] = null;
			}
		}
		viewX = viewY = 0;
		hundredMillionPropDone = false;
		tenMillionPropDone = false;
		fiveMillionPropDone = false;
		oneMillionPropDone = false;
		fiveHundredKPropDone = false;
		oneHundredKPropDone = false;
	}

	/**
	 * clear runs first so that live molecules and particles are back in their pools before each
	 * pooled object is released. Afterwards every container is null, so the pool getters and
	 * createPools would throw. Calling release again finds the containers null and only repeats
	 * clear's resets.
	 */
	public void release() {
		clear();
		players = null;
		items = null;
		enemies = null;
		molecules = null;
		particles = null;
		props = null;

		int molsLength;
		Molecule mol;
		if (moleculePool != null) {
			molsLength = moleculePool.index + 1;
			Molecule[] molsArray = moleculePool.array;
			for (int i = 0; i < molsLength; i++) {
				mol = molsArray[i];
				mol.release();
				molsArray[i] = null;
			}
			moleculePool.index = -1;
		}
		moleculePool = null;

		Particle part;
		if (particlePool != null) {
			molsLength = particlePool.index + 1;
			Particle[] partsArray = particlePool.array;
			for (int i = 0; i < molsLength; i++) {
				part = partsArray[i];
				part.release();
				partsArray[i] = null;
			}
			particlePool.index = -1;
		}
		particlePool = null;
	}
}
