/*
 * Runs the game loop on its own thread. run waits for the drawing surface, then ticks whenever
 * world.updateNeeded is set, holding tickMutex and the world lock for the whole tick. Each tick,
 * update drains queued input, advances items, enemies, players, molecules, particles and props,
 * applies difficulty leveling, and finally steps the screen state machine in updateState. Other
 * threads reach the loop only through feedInput, setState, pause and nextLevel, and the World
 * taken from GameResources is the shared state every step reads and writes. The states run from
 * ready to loading, an optional story screen, a two-second fade, and running, then on to continue,
 * achievements, results or quit, where quit hands the score and lives used to the GameOverHandler.
 */
package com.zalretra.antigen;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.FloatMath;
import android.util.Log;

import com.zalretra.antigen.gameobjects.Boss;
import com.zalretra.antigen.gameobjects.Enemy;
import com.zalretra.antigen.gameobjects.GameItem;
import com.zalretra.antigen.gameobjects.Molecule;
import com.zalretra.antigen.gameobjects.Particle;
import com.zalretra.antigen.gameobjects.Player;
import com.zalretra.antigen.gameobjects.Prop;
import com.zalretra.antigen.input.KeyBindings;
import com.zalretra.antigen.input.KeyboardInputProcessor;
import com.zalretra.antigen.input.PollingControllerInputProcessor;
import com.zalretra.antigen.input.TouchInputProcessor;
import com.zalretra.input.InputObject;
import com.zalretra.zeemote.PollingController;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * quit dereferences gameOverHandler, so setGameOverHandler has to be called before any path can
 * end the game.
 */
public class GameThread extends Thread {
    private static final String                TAG                       = "GameThread";
    private GameResources        gameResources;
    private Context              context;
    /**
     * Starts false, so the first setSoundEnabled(true) initializes the sound manager. It also
     * gates stopping looping sounds in initNewGame and restarting them on unpause.
     */
    private boolean              soundEnabled              = false;
    /**
     * Score and max HP saved when a round ends through STATE_NEXT_ROUND; initNewGame starts the
     * next player from them, so a continue restarts from the last completed round's values, or
     * from zero and the default HP.
     */
    private int                  lastRoundEndingScore      = 0;
    private int                  lastRoundEndingMaxHp      = 0;
    private World                world;
	private boolean 			 isShowingLivesRemaining	=	false;
	/**
	 * Set on entering STATE_CONTINUE and cleared on STATE_NEXT_ROUND; initNewGame counts a used
	 * life only while it is set.
	 */
	private boolean 			 isContinue					=	false;
	
	private static final boolean SHOW_FPS					=	false;
	
	/**
	 * Set only when the results of story level 1 are dismissed; quit reads it to decide whether a
	 * story game succeeded.
	 */
	private boolean				 success					=	false;

    private int                  fps;
    /**
     * Starts at -1 so that the first updateState call sees the current state as newly entered and
     * runs its entry work.
     */
    private int                  lastGameState             = -1;
    private ActionSequence       actionSequence;

    public HumanInputSource      humanInput;
    private PollingController    controller;
    private int                  playerNumber              = 1;
    @SuppressWarnings("unused")
    private long                 lastUpdate;
    private int                  updateSampleTime;
    private int                  updateSamplesCollected;
    /**
     * Millisecond countdowns to the next spawn. A value of zero makes the next tick draw a fresh
     * random delay instead of spawning, and initNewGame zeroes all three.
     */
    private int                  enemySpawnTimeLeft;
    private int                  powerupSpawnTimeLeft;
    private int                  vitaminSpawnTimeLeft;
    /**
     * Cleared by quit or release; run leaves its main loop and calls cleanUp once this goes false.
     */
    private boolean              isRunning;
    private AchievementsCalculator achievementCalculator    =   new AchievementsCalculator();
    /**
     * run does not begin ticking, and STATE_READY does not move on, until this has been set.
     */
    private boolean              isSurfaceCreated;

    // Enables AI debug output.
    public static final boolean            SHOW_AI_DEBUG             = false;

    // The list of InputObjects that have been fed to the game.
    private ArrayBlockingQueue<InputObject> inputQueue        = new ArrayBlockingQueue<InputObject>(GameConstants.INPUT_QUEUE_SIZE);
    private KeyboardInputProcessor keyboardInputProcessor;
    private TouchInputProcessor touchInputProcessor;
    private PollingControllerInputProcessor controllerInputProcessor;

    // Used to synchronize access to the input InputObject queue.
    public Object                 inputQueueMutex           = new Object();
    
    private GameOverHandler gameOverHandler;
    
    /**
     * Held by run for each whole tick and by setState and nextLevel, so state changes from other
     * threads land between ticks. release sets it to null, after which setState ignores calls.
     */
    private Object tickMutex = new Object();
    
    /**
     * Set by pause from any thread and acted on by run only after the tick in progress finishes,
     * so a pause never splits an update.
     */
    private boolean pauseAfterTick = false;

    public static final Bitmap.Config BITMAP_CONFIG    = Bitmap.Config.ARGB_8888; 
    public static final Bitmap.Config FAST_BITMAP_CONFIG    = Bitmap.Config.RGB_565;
    /**
     * Forward-back tilt reading taken at the last recalibration; tilt input measures the y axis
     * relative to it, and it starts at zero.
     */
    private float accelCalibration = 0;
    
    /**
     * Only stores references and builds the keyboard, touch and controller processors; mode,
     * difficulty and the other options come from the setters.
     */
    public GameThread(Context context, GameResources resources) {
    	Log.d(TAG, "New Instance");
        this.context = context;
        this.gameResources = resources;
        world = resources.world;
        humanInput = new HumanInputSource();
        keyboardInputProcessor = new KeyboardInputProcessor(resources);
        touchInputProcessor = new TouchInputProcessor(resources);
        controllerInputProcessor = new PollingControllerInputProcessor(resources);
    }

    public World getWorld() {
        return world;
    }

    public void setSurfaceCreated(boolean surfaceCreated) {
        this.isSurfaceCreated = surfaceCreated;
    }

    public void setPlayerNumber(int p) {
        this.playerNumber = p;
    }

    public void setMode(int mode) {
        world.gameMode = (byte) mode;
    }

    /**
     * Swaps in the difficulty config and resets difficulty level, kill target and enemy cap to its
     * defaults. The int is narrowed to a byte for world.difficulty.
     */
    public void setDifficulty(int difficulty) {
    	Log.d(TAG, "Using difficulty " + difficulty);
        world.difficulty = (byte) difficulty;
        world.difficultyConfig = DifficultyManager.getDifficulty(difficulty);
        world.difficultyLevel = world.difficultyConfig.defaultDifficultyLevel;
        world.nextLevelKillsRemaining = world.difficultyConfig.levelUpKillsStart;
        world.maxSpawnedEnemies = world.difficultyConfig.defaultMaxSpawnedEnemies;
    }

    public void setMultitouch(boolean multi) {
        world.multitouch = multi;
    }

    public void setKeyBindings(KeyBindings bindings) {
    	keyboardInputProcessor.setKeyBindings(bindings);
    }

    public void setController(PollingController controller) {
        this.controller = controller;
    }

    public void setMovementSystem(int system) {
        world.moveSystem = system;
    }

    /**
     * Increments the level but sets any result above 1 back to 1. Clearing levelLoaded and moving
     * to STATE_LOADING makes updateState wait for the level to load again. Java monitors are
     * reentrant, so calling this from inside a tick, as updateState does, does not block on
     * tickMutex.
     */
    public void nextLevel() {
        synchronized (tickMutex) {
            world.level++;
            if (world.level > 1) {
                world.level = 1;
            }
            world.levelLoaded = false;
            setState(GameConstants.STATE_LOADING);
            if (world.isPaused) {
                unpause();
            }
        }
    }

    /**
     * Looping sounds restart only while the game is in STATE_RUNNING, so unpausing on another
     * screen leaves them silent.
     */
    private void restartSounds() {
        Player[] players = world.players;

        if (players != null && world.gameState == GameConstants.STATE_RUNNING) {
        	for (int loop1 = 0; loop1 < players.length; loop1++) {
                Player thisPlayer = players[loop1];
                thisPlayer.restartSound();
            }
        }
	}

	/**
	 * Builds a fresh single-player round: it resets the world, spawn timers and input, and creates
	 * the Player. It then sets difficulty and enemy cap for the mode and runs the level script's
	 * start hook.
	 */
	public void initNewGame() {
        world.resetForNextLevel();

        // Cleared so the new Player can attach itself; it is read back below.
        humanInput.playerAttached = null;

        enemySpawnTimeLeft = 0;
        vitaminSpawnTimeLeft = 0;
        powerupSpawnTimeLeft = 0;
        
        if (soundEnabled) {
        	gameResources.soundManager.stopLoopingSounds();
        }
        
        // The collection this requests can be slow, which is why the STARTING branch of
        // updateState resets curTickMs right after this method.
        System.gc();

        Player[] players = new Player[1];
        int maxHp = world.difficultyConfig.playerDefaultMaxHp;
        
        
        // A larger carried-over max HP wins: with a default of 100 and 140 saved from the last
        // round, the player starts at 140 max HP.
        if (lastRoundEndingMaxHp > maxHp) {
            maxHp = lastRoundEndingMaxHp;
        }

        players[0] = new Player(0, 0, 0, humanInput, maxHp, gameResources);
        world.players = players;

        // playerAttached was cleared above, so it holds a player only if the Player constructor
        // attached itself to humanInput, and the next lines dereference it.
        world.thisPlayer = humanInput.playerAttached;
        world.thisPlayer.score = lastRoundEndingScore;
        world.thisPlayer.x = world.leftx + (world.rightx / 2);
        world.thisPlayer.y = world.topx + (world.bottomx / 2);

		world.nextLevelKillsRemaining = world.difficultyConfig.levelUpKillsStart;

		if (world.gameMode == GameConstants.GAME_MODE_STORY) { // Level Pack
			// Story levels start 20 difficulty levels apart: level 1 uses the config default and
			// level 2 uses the default plus 20.
			world.difficultyLevel = (((world.level - 1) * 20) + world.difficultyConfig.defaultDifficultyLevel);
		} else { // Survivor Mode
			world.difficultyLevel = world.difficultyConfig.defaultDifficultyLevel;
		}
		// The enemy cap grows by one for every 10 difficulty levels from a base of 2; difficulty
		// level 25 gives 25 / 10 + 2 = 4.
		world.maxSpawnedEnemies = (world.difficultyLevel / 10) + 2;
	
        // Re-arms the one-off low-HP vitamin for the new round.
        world.pityVitaminSpawned = false;
        
        humanInput.reset();
        
        Log.d(TAG, "New Game Initialized");
        
        // Runs after the player exists and the difficulty is set, so the level script sees the
        // round's final starting values.
        gameResources.levelData.levelScript.onLevelStart(world, gameResources.levelData);
        
        // A round entered through STATE_CONTINUE costs one life, and that count is later passed to
        // the game over handler.
        if (isContinue) {
            world.livesUsed++;        	
        }
    }

    public void setRunning(boolean b) {
        isRunning = b;
    }

    public boolean getIsRunning() {
        return isRunning;
    }

    public boolean getIsPaused() {
        return world.isPaused;
    }

    /**
     * Restarts music and, when sound is on, the players' looping sounds, then clears both the
     * pending and the active pause.
     */
    public void unpause() {
    	   	
        if (soundEnabled) {
            // Restart the players' looping sounds.
            restartSounds();
        }
        
        if (gameResources != null) {
        	gameResources.musicPlayer.resumeMusic();
        }

        pauseAfterTick = false;
        world.isPaused = false;
    }

    /**
     * Safe to call from the input or UI thread because it only sets a flag.
     */
    public void pause() {
    	// The pause takes effect after the current tick.
    	pauseAfterTick = true;
    }

    /**
     * Stops looping sounds and marks the world paused. Clearing genericInputReceived matters
     * because processInput unpauses as soon as that flag is set while paused, so input taken
     * before the pause would undo it at once.
     */
    private void doPause() {
    	
    	if (gameResources != null) {  	
    		gameResources.soundManager.stopLoopingSounds();
    	}
    	
    	if (world != null) {
	        world.isPaused = true;
	        humanInput.genericInputReceived = false;
    	}
    }

    /**
     * ArrayBlockingQueue.put waits while the queue is full and keeps inputQueueMutex held while it
     * waits. An interrupt drops the event after logging it.
     */
    public void feedInput(InputObject e) {
        synchronized (inputQueueMutex) {
            try {
                inputQueue.put(e);
            } catch (InterruptedException except) {
                Log.e(TAG, except.getMessage(), except);
            }
        }
    }
    
    /**
     * Drains every queued event and routes it by eventType to a processor, then applies per-tick
     * keyboard and controller polling. It resets the movement controls when nothing is steering,
     * and unpauses on any input.
     */
    private void processInput() {
    	synchronized(inputQueueMutex) {
	    	ArrayBlockingQueue<InputObject> inputQ = inputQueue;
	    	
	    	while (!inputQ.isEmpty()) {
	    		try {
	    			// The loop only runs while the queue is non-empty and events are removed only
	    			// here under the same mutex, so take does not wait.
	    			InputObject obj = (inputQ.take());
	    			// Events that arrive before the renderer is ready are dropped, though they are
	    			// still returned to the pool below.
	    			if (world.isRendererReady) {
		    			if (obj.eventType == 1) { // keyboard
		    				keyboardInputProcessor.processInput(obj, humanInput, world);
		    			} else if (obj.eventType == 2) { // touch
		    				touchInputProcessor.processInput(obj, humanInput, world);
		    			} else if (obj.eventType == 3) { // trackball
		    				processTrackballInput(obj, humanInput, world);
		    			} else if (obj.eventType == 4) { // accelerometer
		    				processAccelerometerInput(obj, humanInput, world);
		    			}
	    			}
	    			// After this call the event belongs to its pool again, so no processor may
	    			// keep using it.
	    			obj.returnToPool();
				} catch (InterruptedException e) {
					Log.e(TAG, e.getMessage(), e);
				}
	    	}
    	}
    	
    	// Runs every tick even when no key events were queued.
    	keyboardInputProcessor.update(humanInput, world);
    	
    	if (controller != null && controller.isConnected()) {
    		controllerInputProcessor.processInput(controller, humanInput, world);
    	}

    	// Movement system 2 is the accelerometer.
    	if ((world.moveSystem != GameConstants.PREF_MOVE_TILT) &&
    			!keyboardInputProcessor.isHandlingMove() &&
    			!touchInputProcessor.isHandlingMove() &&
    			!(controller != null && controller.isConnected() && controllerInputProcessor.isHandlingMove())
    		)
    	{
    		// No source is steering and tilt mode is off, so direction, speed and the touched flag
    		// go to zero and the player stops. In tilt mode these values persist until the next
    		// accelerometer event.
    		world.virtualJoyDistance = 0;
    		world.virtualJoyDir = 0;
    		humanInput.setControlVelocity(0);
    		humanInput.setControlDir(0);
    		humanInput.isJoystickTouched = false;
    	}

    	// While paused, run calls this every 100 ms, so any input that sets genericInputReceived
    	// resumes the game.
    	if (world.isPaused && humanInput.genericInputReceived) {
            unpause();
        }
    }

    /**
     * Trackball deltas add up in the desired units until something else reads them; world is not
     * used.
     */
    public void processTrackballInput(InputObject evt, HumanInputSource humanInput, World world) {
        humanInput.desiredXUnits += evt.x;
        humanInput.desiredYUnits += evt.y;
    }

    /**
     * Turns the device tilt into the same distance and direction that the virtual joystick
     * produces, but only in tilt mode. For example, x = 1.5 and y = calibration + 3 give
     * components 0.5 and 1.0, so magnitude 25 and opposite 50, negated to -25 and -50.
     */
    public void processAccelerometerInput(InputObject event, HumanInputSource humanInput, World world) {
        if (world.moveSystem == GameConstants.PREF_MOVE_TILT) {
        	
        	// A pending recalibration makes the current y reading the new neutral point, so
        	// holding the device at that angle then reads as no tilt.
        	if (humanInput.recalPressed > 0) {
        		humanInput.recalPressed = 0;
        		
        		accelCalibration = event.values[1];
        	}
        	
        	final float fullTiltAmount = 3.0f;
        	
        	// Each axis is scaled so that a reading 3.0 away from neutral counts as full tilt,
        	// then clamped to [-1, 1]. Only the y axis is calibrated; x is measured from zero.
        	float yComponent = (event.values[1] - accelCalibration) / fullTiltAmount;
        	if (yComponent > 1) { yComponent = 1; } else if (yComponent < -1) { yComponent = -1; }
        	float xComponent = ((event.values[0]) / fullTiltAmount);
        	if (xComponent > 1) { xComponent = 1; } else if (xComponent < -1) { xComponent = -1; }
        	        	
        	final int maxVelocity = 50;
        	int magnitude = (int) (maxVelocity * xComponent);
        	int opposite = (int) (maxVelocity * yComponent);
        	// Tilt direction is inverted relative to the virtual joystick.
        	magnitude *= -1;
        	opposite *= -1;
        	
        	// In the example above, sqrt(625 + 2500) is about 55.9, truncated to 55 and then
        	// clamped to 50, so diagonal tilt never goes past the maximum speed.
        	int velocity = (int) FloatMath.sqrt((magnitude * magnitude) + (opposite * opposite));
        	
        	if (velocity > maxVelocity) {
        		velocity = maxVelocity;
        	}
        	
            // The direction comes from the negated components, so it points the opposite way to
            // the raw tilt.
            float angle = GameUtil.toDegrees(GameUtil.fastatan2(opposite, magnitude));
            
            world.virtualJoyDistance = velocity;
            world.virtualJoyDir = (int) angle;
            
            humanInput.setControlVelocity(velocity);
            humanInput.setControlDir((int) angle);
            humanInput.isJoystickTouched = true;
        }
    }
    
    /**
     * Waits for any running tick to finish, and does nothing once release has nulled the mutex.
     */
    public void setState(byte state) {
    	if (tickMutex != null) {
    		synchronized(tickMutex) {
    			world.gameState = state;
    		}
    	}
    }

    public void setText(String text) {
        world.text = text;
    }

    /**
     * Runs one tick unless the world is paused, and returns whether it did. tickDelta is the time
     * in milliseconds between the start of this tick and the start of the last.
     */
    private boolean update() {
    	
    	boolean ticked = false;
    	
        if (!world.isPaused) {
	        long beginTick = System.nanoTime() / 1000000L;
	        
	        world.curTickMs = beginTick;
	        world.tickDelta = (world.curTickMs - world.lastTickMs);
	        // Input is handled first so that every update below sees this tick's controls.
	        processInput();
	        
	        updateItems();
	        updateEnemies();
	        updatePlayers();
	        updateMolecules();
	        updateParticles();
	        updateProps();
	        updateLeveling();
	
	        // The state machine runs last so that its transitions react to deaths, boss kills and
	        // the like from this tick.
	        updateState();
	        
	        world.lastTickMs = world.curTickMs;
	        
	        // Measures only this tick's own work, in whole milliseconds.
	        world.tickDuration = (int) (((System.nanoTime() / 1000000L) - beginTick) );
	        
	        checkFPS();
	        ticked = true;
        }
        return ticked;
    }

	/**
	 * Raises the difficulty once the kill countdown, which is decreased elsewhere, reaches zero
	 * and no boss is alive, so leveling freezes during a boss fight. It also counts down the level
	 * message display.
	 */
	private void updateLeveling() {
		if ((world.boss == null) && (world.nextLevelKillsRemaining == 0)) {
			// The next target is levelUpKillsBase plus 0 to levelUpKillsAdditionalMax - 1 extra
			// kills; Random.nextInt throws unless that bound is positive.
			world.nextLevelKillsRemaining = world.difficultyConfig.levelUpKillsBase + World.RNG.nextInt(world.difficultyConfig.levelUpKillsAdditionalMax);
			difficultyLevelUp();
			
			// With a jump step of 10, reaching level 19 shows the critical-zone warning and
			// reaching level 20 shows the power-up message, which lines up with
			// difficultyLevelUp's jump bonus.
			if (world.difficultyLevel % world.difficultyConfig.difficultyJumpStep == (world.difficultyConfig.difficultyJumpStep - 1)) {
			    world.showLevelMsg = true;
				world.levelMessageType = GameConstants.LEVEL_MESSAGE_TYPE_CRITICAL_ZONE;
			    world.levelUpDisplayTimeRemaining = GameConstants.LEVEL_UP_DISPLAY_TIME;				
			} else if (world.difficultyLevel % world.difficultyConfig.difficultyJumpStep == 0) {
			    world.showLevelMsg = true;
				world.levelMessageType = GameConstants.LEVEL_MESSAGE_TYPE_POWER_UP;
			    world.levelUpDisplayTimeRemaining = GameConstants.LEVEL_UP_DISPLAY_TIME;
			}
			
			// The boss appears only in story mode, at BOSS_LEVEL offset by the same 20 levels per
			// story level that initNewGame uses.
			final int bossLevel = ((world.level - 1) * 20) + GameConstants.BOSS_LEVEL;
			if ((world.gameMode == GameConstants.GAME_MODE_STORY) && (world.difficultyLevel == bossLevel)) {
				spawnBoss();
			}
		}
		
		if (world.showLevelMsg) {
            world.levelUpDisplayTimeRemaining -= world.tickDelta;
            // Animation runs from 0 to 1 as the time left falls: with half of
            // LEVEL_UP_DISPLAY_TIME left, it is 0.5. Once time runs out it is pinned at 1 and the
            // message is hidden.
            world.levelUpAnimation = 1.0f - ((float) world.levelUpDisplayTimeRemaining / (float) GameConstants.LEVEL_UP_DISPLAY_TIME);
            if (world.levelUpDisplayTimeRemaining <= 0) {
                world.levelUpDisplayTimeRemaining = 0;
                world.showLevelMsg = false;
                world.levelUpAnimation = 1;
            }
		}
	}

	/**
	 * Props only move while the game is running; inactive props are removed in the same pass.
	 */
	private void updateProps() {
		if (world.gameState == GameConstants.STATE_RUNNING) {
	        final World world = this.world;
	        final Prop[] props = world.props;
	        
	        if (props != null) {
	            int propslength = GameUtil.getUsedLength(props);
	            Prop currentProp;
	
	            // Update each Prop
	            for (int loop1 = 0; loop1 < propslength; loop1++) {
	                currentProp = props[loop1];
	                
	                if (!currentProp.isActive) {
	                	GameUtil.removeElement(props, loop1);
	                	// The loop bound shrinks with each removal so the pass stops at the new
	                	// used length.
	                	propslength--;
	                } else {
	                	currentProp.update(world);
	                }
	            }
	        }
		}
	}

    /**
     * Each level-up adds levelUpHpIncrement to both hp and maxHp. On multiples of
     * difficultyJumpStep it also plays the level-up sound and adds levelUpJumpHpIncrement, and
     * then power is refilled to the new maxHp.
     */
    private void difficultyLevelUp() {    	
    	final DifficultyConfiguration diff = world.difficultyConfig;        
    	
        world.difficultyLevel++;
    	
        world.thisPlayer.hp += diff.levelUpHpIncrement;
        world.thisPlayer.maxHp += diff.levelUpHpIncrement;

        if ((world.difficultyLevel % diff.difficultyJumpStep) == 0) {
            gameResources.soundManager.playSound(GameConstants.SOUND_LEVEL_UP);
            
            world.thisPlayer.hp += diff.levelUpJumpHpIncrement;
            world.thisPlayer.maxHp += diff.levelUpJumpHpIncrement;
        }
        
        world.thisPlayer.power = world.thisPlayer.maxHp;

        // The cap only rises, one step per 10 levels (level 40 gives 6), and is then held to the
        // config's maxSpawnedEnemies. That limit also applies to a cap raised earlier, such as by
        // spawnBoss.
        int newMaxSpawned = (world.difficultyLevel / 10) + 2;
		if (newMaxSpawned > world.maxSpawnedEnemies) {
			world.maxSpawnedEnemies = newMaxSpawned;
		}
        if (world.maxSpawnedEnemies > diff.maxSpawnedEnemies) {
            world.maxSpawnedEnemies = diff.maxSpawnedEnemies;
        }
    }

    /**
     * Steps the screen state machine once per tick. Entry work runs when stateChanged is true, and
     * every timed screen shares the world's stateTransitioning timer, which is reset on each state
     * change so that each screen starts its own countdown.
     */
    private void updateState() {
    	final int gameState = world.gameState;
        final boolean stateChanged = (gameState != lastGameState);
        lastGameState = gameState;
        
        if (stateChanged) {
        	Log.d(TAG, "GameState changed to " + gameState);
        	world.stateTransitioning = false;
        	world.stateTransitionTimeLeft = 0;
        }

        // Waits for the surface, then picks the level and rotation step for the mode and
        // difficulty before moving to loading.
        if (gameState == GameConstants.STATE_READY) {
        	if (isSurfaceCreated) {
                if (world.gameMode == GameConstants.GAME_MODE_SURVIVOR) {
                    world.level = GameConstants.SURVIVOR_MODE_LEVEL;
                } else {
                    world.level = GameConstants.DEFAULT_LEVEL;
                }
                
                if (world.difficulty == GameConstants.DIFFICULTY_EXTREME) {
                    // Extreme uses 45 degree rotation steps.
                    world.playableRotation = GameConstants.EXTREME_PLAYABLE_ROTATION;
                } else {
                    world.playableRotation = GameConstants.STANDARD_PLAYABLE_ROTATION;
                }
                
                world.levelLoaded = false;
                
                // Easy difficulty starts with the demo. Any other difficulty drops a demo sequence
                // left over from before.
                if (world.difficulty == GameConstants.DIFFICULTY_EASY) {
                	world.isDemoMode = true;
                } else if (actionSequence != null) {
                	actionSequence.release();
                	actionSequence = null;
                }
                
                setState(GameConstants.STATE_LOADING);
                Log.d("GameThread", "Loading level " + world.level);
        	}
        } else if (gameState == GameConstants.STATE_LOADING) {
        	
            // Moves on only once levelLoaded is true; story mode shows the story screen first.
            if (world.levelLoaded) {
            	if (world.gameMode == GameConstants.GAME_MODE_STORY) {
            		setState(GameConstants.STATE_STORY);
            	} else {
            		setState(GameConstants.STATE_STARTING);
            	}
            }
        } else if (gameState == GameConstants.STATE_RUNNING) {
        	
        	// A demo sequence is built on entering the running state; clearing
        	// genericInputReceived keeps earlier input from skipping it at once.
        	if (stateChanged) {
        		
        		if (world.isDemoMode) {
                	actionSequence = new DemoActionSequence(gameResources);
                	actionSequence.init(this, world);
                	humanInput.genericInputReceived = false;
        		}
                setText("");
        	}
        	
            // A finished demo returns to STATE_STARTING, which sets up a normal round with the
            // demo flag now off.
            if (actionSequence != null) {
            	if (actionSequence.isFinished()) {
            		actionSequence.release();
            		actionSequence = null;
            		world.isDemoMode = false;
                    setState(GameConstants.STATE_STARTING);
            	} else {
            		actionSequence.update(this, world);
            	}
            }
            
            // Any input skips the demo. isDemoMode is true here only after the sequence was
            // created on entering this state, so actionSequence is set.
            if (world.isDemoMode && humanInput.genericInputReceived) {
            	humanInput.genericInputReceived = false;
        		actionSequence.release();
        		actionSequence = null;
        		world.isDemoMode = false;
                setState(GameConstants.STATE_STARTING);            	
            }
            
            // A dead player leads to the continue prompt in story mode and to achievements in
            // survivor mode.
            if (world.thisPlayer != null && !world.thisPlayer.isActive) {
            	if (world.gameMode == GameConstants.GAME_MODE_STORY) {
                	setState(GameConstants.STATE_CONTINUE_PROMPT);
            	} else {
                	setState(GameConstants.STATE_ACHIEVEMENTS);
            	}
            }
        } else if (gameState == GameConstants.STATE_STORY) {
        	
        	if (stateChanged) {
                humanInput.genericInputReceived = false;
                // Music starts once on entering the story screen, and any input then moves on to
                // the start fade.
                gameResources.musicPlayer.playMusic(8, true, true);
        	}
        	
            if (humanInput.genericInputReceived) {
                humanInput.genericInputReceived = false;
                setState(GameConstants.STATE_STARTING);
            }
        } else if (gameState == GameConstants.STATE_STARTING ||
        		gameState == GameConstants.STATE_NEXT_ROUND
        		 || gameState == GameConstants.STATE_CONTINUE) {
        		   
        	// Always true here, so every entry into these three states sets up a round and runs
        	// the fade.
        	boolean isReady = true;
    	   
        	if (stateChanged) {
	           if (gameState == GameConstants.STATE_STARTING) {
	        	   if (world.gameMode == GameConstants.GAME_MODE_SURVIVOR && !world.isDemoMode) {
	                    String diffString = "";
	                    if (world.difficulty == GameConstants.DIFFICULTY_EASY) {
	                        diffString = "Easy";
	                    } else if (world.difficulty == GameConstants.DIFFICULTY_NORMAL) {
	                        diffString = "Normal";
	                    } else if (world.difficulty == GameConstants.DIFFICULTY_HARD) {
	                        diffString = "Hard";
	                    } else if (world.difficulty == GameConstants.DIFFICULTY_EXTREME) {
	                        diffString = "Extreme";
	                    }
	                    setText("Survivor Mode\nDifficulty: " + diffString);
	        	   }
	        	   
	        	   if (world.isDemoMode) {
	                   setText("Antigen\nHow To Play");
	        	   }
	           }
	           
	           // nextLevel switches the state to STATE_LOADING, so the next tick leaves this
	           // branch and waits for the new level. That tick's state change also resets the fade
	           // timer set below.
	           if (gameState == GameConstants.STATE_NEXT_ROUND) {
	        	   isContinue = false;
	        	   if (world.thisPlayer != null) {
	        		   lastRoundEndingScore = world.thisPlayer.score;
	        		   lastRoundEndingMaxHp = world.thisPlayer.maxHp;
	        	   }
	        	   world.promoteLevelStats();
	        	   nextLevel();
	           }
	           
	           if (gameState == GameConstants.STATE_CONTINUE) {
	        	   // A continue keeps the saved score and max HP but clears the level stats, and
	        	   // initNewGame then counts a used life.
	        	   world.resetLevelStats();
	        	   isContinue = true;
	           }
	           
	           if (isReady) {
	        	   initNewGame();
	        	   // curTickMs, which update copies to lastTickMs, is moved past initNewGame
	        	   // because it can take long (it triggers a gc). Without this, the next
	        	   // tickDelta would cover the whole setup and cut the fade short.
	        	   world.curTickMs = System.nanoTime() / 1000000L; // Prevent huge tickDelta.
	           }
        	}
        	
        	// A 2000 ms fade-in: after 500 ms the time left is 1500 and bgOpacity is 1 - 0.75 =
        	// 0.25. When the time runs out, the game enters STATE_RUNNING at full opacity.
        	if (isReady) {
        		if (!world.stateTransitioning) {
        			world.stateTransitioning = true;
        			world.stateTransitionTimeLeft = 2000;
        			world.bgOpacity = 0.0f;
        		} else {
        			world.stateTransitionTimeLeft -= world.tickDelta;
        			world.bgOpacity = 1.0f - ((float) world.stateTransitionTimeLeft / (float) 2000);
        			if (world.stateTransitionTimeLeft <= 0) {
        				setState(GameConstants.STATE_RUNNING);
        				world.stateTransitionTimeLeft = 0;
        				world.bgOpacity = 1.0f;
        			}
        		}
        	}
        	
        } else if (gameState == GameConstants.STATE_GAME_OVER) {        	
            if (stateChanged) {
                setText(context.getResources().getText(R.string.game_over).toString());
            }
            
            // Shows the game over text for 3000 ms and then quits.
            if (!world.stateTransitioning ) {
                world.stateTransitioning  = true;
                world.stateTransitionTimeLeft = 3000;
            } else {
                world.stateTransitionTimeLeft -=  world.tickDelta;
                if (world.stateTransitionTimeLeft <= 0) {        	    	
                    quit();
                }
            }
        } else if (gameState == GameConstants.STATE_CONTINUE_PROMPT) {
        	
            // Clears stale input on entry so that only a fresh touch or key accepts the continue.
            if (stateChanged) {
	        	humanInput.genericInputReceived = false;
	        	setText(context.getString(R.string.continue_prompt));
            }

         	if (humanInput.genericInputReceived) {
         		setText("");
         		setState(GameConstants.STATE_CONTINUE);
         	}
        	
        } else if (gameState == GameConstants.STATE_ACHIEVEMENTS) {
            // The list of new achievements is built once on entry. If it is empty, the timer is
            // armed at 0 on this tick and the next tick's subtraction moves on to the results.
            short transitionTime = 3000;
            if (stateChanged) {
            	ArrayList<String> newAchievements = calcNewAchievements();
            	int len = newAchievements.size();
            	if (len > 0) {
            		StringBuffer buffer = new StringBuffer();
            		
            		buffer.append(context.getString(R.string.achievements_label));
            		buffer.append("\n");
            		for (int i = 0; i < len; i++) {
            			buffer.append(newAchievements.get(i));
            			if (i < len - 1) {
            				buffer.append("\n");
            			}
            		}
	                setText(buffer.toString());
            	} else {
            		transitionTime = 0; // Advance immediately.
            	}
            }
            
            if (!world.stateTransitioning) {
                world.stateTransitioning  = true;
                world.stateTransitionTimeLeft = transitionTime;
            } else {
                world.stateTransitionTimeLeft -=  world.tickDelta;
                if (world.stateTransitionTimeLeft <= 0) {
                    // stateTransitionTimeLeft is not zeroed here; the state change on the next
                    // tick resets it.
                    setState(GameConstants.STATE_LEVEL_RESULT);
                }
            }
        } else if (gameState == GameConstants.STATE_LEVEL_RESULT) {
            if (stateChanged) {
            	// Builds the results text once. A story player who is no longer active is sent
            	// straight to STATE_CONTINUE, and the input flag is cleared so that only a fresh
            	// touch dismisses the screen.
            	gameResources.musicPlayer.stopMusic();
                
            	final Player player = world.thisPlayer;
                if (world.gameMode == GameConstants.GAME_MODE_SURVIVOR) {
                    String diffString = "";
                    if (world.difficulty == GameConstants.DIFFICULTY_EASY) {
                        diffString = "Easy";
                    } else if (world.difficulty == GameConstants.DIFFICULTY_NORMAL) {
                        diffString = "Normal";
                    } else if (world.difficulty == GameConstants.DIFFICULTY_HARD) {
                        diffString = "Hard";
                    } else if (world.difficulty == GameConstants.DIFFICULTY_EXTREME) {
                        diffString = "Extreme";
                    }
                    setText("Survivor Mode: " + diffString + "\nTotal Score: "
                            + player.score + "\nAntigens Killed: "
                            + world.antigensKilled + "\nAntigens Missed: "
                            + world.antigensMissed + "\n\n-Touch to Exit-");
                } else if (world.gameMode == GameConstants.GAME_MODE_STORY) {
                    if (player != null && player.isActive) {
                        setText("Level " + world.level
                                + " Complete.\nTotal Score: " + player.score
                                + "\nAntigens Killed: "
                                + world.antigensKilled + "\nAntigens Missed: "
                                + world.antigensMissed + "\n\n-Touch to Continue-");
                    } else {
                        setState(GameConstants.STATE_CONTINUE);
                    }
                }
                
                humanInput.genericInputReceived = false;
            }

            if (humanInput.genericInputReceived) {
                humanInput.genericInputReceived = false;
                setText("");
                
                if (world.gameMode == GameConstants.GAME_MODE_SURVIVOR) {
                	quit();
                } else if (world.gameMode == GameConstants.GAME_MODE_STORY) {
                	// Level 1 is treated as the last story level, so dismissing its results counts
                	// as winning.
                	if (world.level == 1) { // Beat the game
                		success = true;
                		quit();
                	} else {
                		setState(GameConstants.STATE_NEXT_ROUND);
                	}
                }
            }
        }
    }

    /** 
     * Ends the game and reports the result to the game over handler.
     */
    public void quit() {
        // Stops the run loop. The handler is called on this thread inside the tick, with tickMutex
        // and the world lock still held, and cleanUp runs after the tick ends.
        isRunning = false;
        
        // A level pack counts as a success only when it was beaten; survivor mode always does.
    	boolean isSuccess = ((world.gameMode == GameConstants.GAME_MODE_STORY) && success) || ((world.gameMode == GameConstants.GAME_MODE_SURVIVOR));
        
    	this.gameOverHandler.gameOver(world.thisPlayer.score, world.livesUsed, (isSuccess));
    }

    @Override
	public void run() {
        // Polls every 50 ms until the surface exists; if isRunning goes false first, it skips
        // straight to cleanup.
        while (!isSurfaceCreated) {
            try {
                if (isRunning) {
                    Thread.sleep(50);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
            }
        }
        // Sets the baseline so that the first tickDelta counts from now.
        world.lastTickMs = System.nanoTime()/ 1000000L;
        boolean redrawNeeded;
        while (isRunning) {
            // While paused, it keeps handling input so that a touch can unpause, and it refreshes
            // lastTickMs so the first tick after resuming does not count the paused time.
            while (world.isPaused && isRunning) {
                try {
                	processInput();
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                world.lastTickMs = System.nanoTime()/ 1000000L;
            }
            
            redrawNeeded = (System.nanoTime() / 1000000) - world.lastTickMs > 60;
            // Ticks only when something else has flagged world.updateNeeded; otherwise it sleeps 2
            // ms and checks again.
            if (world.updateNeeded) {
            	try {
                    synchronized (tickMutex) {
                    	world.getLock();
                        redrawNeeded = update() || redrawNeeded;
                    	
                    	// A pause requested during the tick takes effect here, after the tick,
                    	// while the mutex is still held.
                    	if (pauseAfterTick) {
                    		pauseAfterTick = false;
                    		doPause();
                    	}
                    }
            	} catch (Throwable thr) {
            		throw new RuntimeException(thr);
            	} finally {
                	world.updateNeeded = false;
            		world.releaseLock();
            	}
            } else {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                }
                continue;
            }
        }
        cleanUp();
    }

    /**
     * Unlike the other update steps, players update in every state, not only while running.
     */
    private void updatePlayers() {
        final World world = this.world;
        final Player[] players = world.players;

        Player currentPlayer;

        if (players != null) {
	        int playerslength = players.length;
	
	        // Update each player
	        for (int loop1 = 0; loop1 < playerslength; loop1++) {
	            currentPlayer = players[loop1];
	            currentPlayer.update(world);
	        }
        }
    }

    private void updateMolecules() {
    	if (world.gameState == GameConstants.STATE_RUNNING) {
            // Update active molecules and return inactive ones to the pool.
            final World world = this.world;
            final ManagedArray<Molecule> array = world.molecules;
            final ManagedArray<Molecule> p = world.moleculePool;
            Molecule[] array2;
            Molecule currentMolecule;

            if (array != null) {
                array2 = array.array;
                // index holds the last used slot, so index + 1 entries are visited.
                int moleculeslength = array.index + 1;

                // Update each Molecule
                for (int loop1 = 0; loop1 < moleculeslength; loop1++) {
                	currentMolecule = array2[loop1];
                    if (!currentMolecule.isActive) {
                    	// Spent molecules go back to the pool for reuse before they leave the live
                    	// array.
                    	p.addToArray(currentMolecule);
                    	array.removeElement(loop1);
	                	moleculeslength--;
                    } else {
                    	currentMolecule.update(world);
                    }
                }
            }
        }
	}
    
	/**
	 * Works the same way as updateMolecules: spent particles return to the pool and live ones
	 * update, only while running.
	 */
	private void updateParticles() {
    	if (world.gameState == GameConstants.STATE_RUNNING) {

            final World world = this.world;
            final ManagedArray<Particle> array = world.particles;
            final ManagedArray<Particle> p = world.particlePool;
            Particle[] array2;
            Particle currentParticle;

            if (array != null) {
                array2 = array.array;
                int moleculeslength = array.index + 1;

                // Update each Particle
                for (int loop1 = 0; loop1 < moleculeslength; loop1++) {
                	currentParticle = array2[loop1];
                    if (!currentParticle.isActive) {
                    	p.addToArray(currentParticle);
                    	array.removeElement(loop1);
	                	moleculeslength--;
                    } else {
                    	currentParticle.update(world);
                    }
                }
            }
    	}
	}

    /**
     * Updates and prunes items, then runs the vitamin and power-up spawn timers, except in the
     * demo.
     */
    private void updateItems() {

    	if (world.gameState == GameConstants.STATE_RUNNING) {
	        final World world = this.world;
	        final GameItem[] items = world.items;
	        
	        if (items != null) {
	
	            int propslength = GameUtil.getUsedLength(items);
	
	            // Update each Item. Remove items that are done.
	            for (int loop1 = 0; loop1 < propslength; loop1++) {
	                GameItem currentItem = items[loop1];
	                if (!currentItem.isActive) {
	                	GameUtil.removeElement(items, loop1);
	                	propslength--;
	                } else {
	                	currentItem.update(world);
	                }
	            }
	            
	            if (!world.isDemoMode) {
		            // If the player is getting close to dying, and the pity vitamin has not
		            // been spawned this level, spawn one.
		            final Player thisPlayer = world.thisPlayer;
		            // Fires once per round when hp falls below 20% of maxHp: with 100 max HP, hp
		            // 19 triggers it. The regular vitamin timer is also restarted so a second
		            // vitamin does not follow right away.
		            if ((thisPlayer != null) && (thisPlayer.hp < (thisPlayer.maxHp  * 0.2f)) &&
		                    !world.pityVitaminSpawned) {
		                spawnItem(GameItem.TYPE_VITAMIN, false);
		                world.pityVitaminSpawned = true;
		                vitaminSpawnTimeLeft = World.RNG.nextInt(world.difficultyConfig.maxVitaminSpawnTime - world.difficultyConfig.minVitaminSpawnTime) + world.difficultyConfig.minVitaminSpawnTime;
		            }
		
		
		            // Set the vitamin spawn timer, and spawn it when it runs out.
		            if (vitaminSpawnTimeLeft > 0) {
		                vitaminSpawnTimeLeft -= world.tickDelta;
		                if (vitaminSpawnTimeLeft <= 0) {
		                    vitaminSpawnTimeLeft = 0;
		                    spawnItem(GameItem.TYPE_VITAMIN, false);
		                }
		            } else {
		                vitaminSpawnTimeLeft = World.RNG.nextInt(world.difficultyConfig.maxVitaminSpawnTime - world.difficultyConfig.minVitaminSpawnTime) + world.difficultyConfig.minVitaminSpawnTime;
		            }
		
		            // Set the power-up spawn timer, and spawn one when it runs out.
		            if (powerupSpawnTimeLeft > 0) {
		                powerupSpawnTimeLeft -= world.tickDelta;
		                if (powerupSpawnTimeLeft <= 0) {
		                    powerupSpawnTimeLeft = 0;
		                    // Picks type 1, 2 or 3; a complementary type of -1 means no partner
		                    // item exists.
		                    int powerType = (World.RNG.nextInt(3) + 1);
		                    spawnItem(powerType, false);
		                    
		                    int complimentaryPower = GameItem.getComplimentaryPowerupType(powerType);
		                    if (complimentaryPower != -1 && World.RNG.nextInt(3) == 0) {
		                        // One in three chance of a complementary power up.
		                        spawnItem(complimentaryPower, true);
		                    }
		                }
		            } else {
		                powerupSpawnTimeLeft = World.RNG.nextInt(world.difficultyConfig.maxPowerupSpawnTime - world.difficultyConfig.minPowerupSpawnTime)+ world.difficultyConfig.minPowerupSpawnTime;
		            }
	            }
	        }
    	}
    }

    /**
     * Places a new item 30 units inside the right edge at a random height between 30 and height -
     * 31. Positions are shifted left by 16 bits, so the margin is shifted the same way, and height
     * must exceed 60 for nextInt to accept the bound.
     */
    private void spawnItem(int type, boolean fast) {
		final World world = this.world;
		
		final int x = world.rightx - (30 << 16);
    	final int y = (World.RNG.nextInt(world.height - (30 * 2)) + 30) << 16;
    	
    	final GameItem item = new GameItem(x, y, type, fast, gameResources);
        
        GameUtil.addToArray(world.items, item);
    }

    /**
	 * Alter state of Enemies. Create new ones if necessary. Clean up old ones.
	 */
	private void updateEnemies() {
		if (world.gameState == GameConstants.STATE_RUNNING) {
	        final World world = this.world;
	        final Enemy[] enemies = world.enemies;
	        
	        if (enemies != null) {
		
		        Enemy currentEnemy;
		        
		        int numberEnemies = GameUtil.getUsedLength(enemies);
		        
		        // Update each Enemy
		        for (int loop1 = 0; loop1 < numberEnemies; loop1++) {
		            currentEnemy = enemies[loop1];
		            if (!currentEnemy.isActive) {
		            	GameUtil.removeElement(enemies, loop1);
		            	numberEnemies--;
		            } else {
		            	currentEnemy.update(world);
		            }
		        }
		        
		        if (!world.isDemoMode) {
			        // If the enemies are less than the maximum, and the spawner is
			        // ready to spawn another enemy, create it here.
			        if (numberEnemies < world.maxSpawnedEnemies) {
			            if (enemySpawnTimeLeft > 0) {
			                // Subtract the last tick time from the spawner.
			            	enemySpawnTimeLeft -= world.tickDelta;
			                if (enemySpawnTimeLeft <= 0) {
			                    // If the spawn timer is finished, spawn another enemy.
			                    spawnEnemy();
			                    // Set it to zero in case it's negative.
			                	enemySpawnTimeLeft = 0;
			                }
			            } else {
			                enemySpawnTimeLeft = World.RNG.nextInt(world.difficultyConfig.maxEnemySpawnTime - world.difficultyConfig.minEnemySpawnTime) + world.difficultyConfig.minEnemySpawnTime;
			            }
			        }
		        }
	        }
	        
	        // Boss death releases it and goes to achievements; updateLeveling is blocked while the
	        // boss is non-null.
	        if (world.boss != null) {
	        	if (!world.boss.isActive) {
	        		world.boss.release();
	        		world.boss = null;
	        		setState(GameConstants.STATE_ACHIEVEMENTS);
	        	} else {
	        		world.boss.update(world);
	        	}
	        }
		}
	}

	/**
	 * Builds the boss 75 units past the right edge at mid-height and gives it four part enemies.
	 * The parts are added to the enemy list, so they update and die like regular enemies.
	 */
	private void spawnBoss() {
		final World world = this.world;

		final int bossx = world.rightx + (75 << 16);
    	final int bossy = (world.height / 2) << 16;
    	
    	final Boss boss = new Boss(bossx, bossy, gameResources);

        // Toughness grows with the natural log of difficultyLevel plus a linear term, so early
        // levels rise faster than later ones.
        int effectiveDifficulty = world.difficultyConfig.enemyDifficultyPointsBase + (int) (Math
                .log(world.difficultyLevel)
                * world.difficultyConfig.enemyDifficultyPointsLogIncrement
                + (world.difficultyLevel * world.difficultyConfig.enemyDifficultyPointsLinearIncrement));

        // Boss parts are five times as tough as a regular enemy.
        effectiveDifficulty *= 5;

        // Parts get connectors 1 to 4, directions 0, 90, 180 and 270 degrees, and speed 0.
        for (int loop1 = 0; loop1 < 4; loop1++) {
            Enemy e = new Enemy(effectiveDifficulty << 16, bossx, bossy, loop1 + 1, World.RNG.nextInt(2), 0, loop1 * 90, gameResources);
            e.isBossEnemy = true;
            boss.setEnemy(loop1, e);
            
            GameUtil.addToArray(world.enemies, e);
        }

        world.boss = boss;
        // Raises the regular enemy cap by 2 while the boss parts are alive.
        world.maxSpawnedEnemies += 2;
	}

	/**
	 * Builds one enemy just inside the right edge, whose total toughness is split at random
	 * between hp and speed.
	 */
	private void spawnEnemy() {
		// Randomly create an enemy with the rest of the game's difficulty
		// settings in mind.
		final World world = this.world;
		
		final Random rng = World.RNG;
		
		// A connector from 1 to 4.
		final int connector = rng.nextInt(4) + 1;
    	final int x = world.rightx - (15 << 16);
    	// A height between 40 and height - 41, so height must exceed 80 for nextInt to accept the
    	// bound.
    	final int y = (rng.nextInt(world.height - (40 * 2)) + 40) << 16;
    	// A direction that is a whole multiple of the rotation step: with a 45-degree step,
    	// nextInt(8) * 45 gives 0 to 315.
    	final int direction = rng.nextInt(360 / world.playableRotation) * world.playableRotation;

        final int effectiveDifficulty = world.difficultyConfig.enemyDifficultyPointsBase + (int) (Math
                .log(world.difficultyLevel)
                * world.difficultyConfig.enemyDifficultyPointsLogIncrement
                + (world.difficultyLevel * world.difficultyConfig.enemyDifficultyPointsLinearIncrement));

        // Randomize the split between hp and speed so that not all enemies are equally tough.
        final float diffRandom = (0.25f + (rng.nextFloat() * 0.5f));
        
        // diffRandom lies in [0.25, 0.75). With toughness 100 and diffRandom 0.25, the enemy gets
        // 25 hp and 75% of enemyMaxSpeed, so tougher enemies are slower.
        final int hp = (int) (effectiveDifficulty * diffRandom);
        final int speed = (int) (world.difficultyConfig.enemyMaxSpeed * (1.0f - diffRandom));
        
        final Enemy newEnemy = new Enemy(hp << 16, x,  y, connector, World.RNG.nextInt(2), speed << 16, direction, gameResources);
        
        GameUtil.addToArray(world.enemies, newEnemy);
	}

		
	private ArrayList<String> calcNewAchievements() {
		return achievementCalculator.calcNewAchievements(context, world);
		
	}
	
    private void checkFPS() {
	}

	public void setGameOverHandler(GameOverHandler gameOverHandler) {
		this.gameOverHandler = gameOverHandler;
	}

	private void cleanUp() {
    	Log.d(TAG, "Cleaning Up");
		release();		
	}

	/**
	 * Drops the references the thread holds and releases input, achievement and demo resources. It
	 * nulls tickMutex, after which setState does nothing, and it stops the run loop if it is still
	 * going.
	 */
	public void release() {
		Log.d(TAG, "Releasing Resources");
		
		if (isRunning) {
			isRunning = false;
		}
		
		context = null;
		gameOverHandler = null;

		if (humanInput != null) {
			humanInput.release();
		}
		gameResources = null;
		humanInput = null;
		if (achievementCalculator != null) {
			achievementCalculator.release();
		}
		achievementCalculator = null;
		if (actionSequence != null) {
			actionSequence.release();
		}
		actionSequence = null;
        tickMutex = null;
	}

	/**
	 * Acts only when the setting changes: turning sound on initializes the sound manager and
	 * turning it off releases it.
	 */
	public void setSoundEnabled(boolean isEnabled) {
		if (soundEnabled != isEnabled) {
			soundEnabled = isEnabled;
			gameResources.soundManager.setEnabled(isEnabled);
			if (isEnabled) {
				gameResources.soundManager.init();
			} else {
				gameResources.soundManager.release();
			}
		}		
	}

	public void setVibrationEnabled(boolean isEnabled) {
		gameResources.vibrationManager.setEnabled(isEnabled);
	}
}
