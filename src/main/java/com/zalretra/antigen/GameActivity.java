/*
 * Hosts the game screen: it configures a game thread from the intent's mode and difficulty extras
 * and from shared preferences, then turns key, touch, trackball and accelerometer events into
 * pooled InputObjects that it feeds to that thread. onCreate builds the view, the touch processor
 * and the input pool. onStart either starts the game or, on first run with no stored movement
 * system, shows the controls dialog and defers the start until the user confirms. onResume rereads
 * the preferences and pushes them to the thread. The end of a game comes back through a handler
 * that switches to the UI thread to save the high score and then either shows an upsell dialog or
 * finishes.
 */
package com.zalretra.antigen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalretra.antigen.input.KeyBindings;
import com.zalretra.input.InputObject;
import com.zalretra.input.TouchProcessor;
import com.zalretra.zeemote.ZeemoteManager;

import java.util.concurrent.ArrayBlockingQueue;

public class GameActivity extends Activity
        implements GameOverListener, SensorEventListener {
    private static final String TAG = "GameActivity";
    /**
     * Intent extra keys and the values expected for them; they are compared with equals, so a
     * missing or unknown value falls back to story mode and easy difficulty.
     */
    public static final String INTENT_EXTRA_KEY_DIFFICULTY = "Difficulty";
    public static final String DIFFICULTY_EASY = "Easy";
    public static final String DIFFICULTY_NORMAL = "Medium";
    public static final String DIFFICULTY_HARD = "Hard";
    public static final String DIFFICULTY_EXTREME = "Extreme";
    public static final String INTENT_EXTRA_KEY_MODE = "Mode";
    public static final String MODE_STORY = "Story";
    public static final String MODE_SURVIVOR = "Survivor";
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog.
     */
    private static final int DIALOG_QUIT_GAME = 0;
    private static final int DIALOG_UPSELL = 1;
    private static final int DIALOG_CONTROLS = 2;
    /**
     * Menu item ids, offset from Menu.FIRST and matched in onOptionsItemSelected.
     */
    private static final int MENU_RESUME = Menu.FIRST;
    private static final int MENU_SETTINGS = Menu.FIRST + 1;
    private static final int MENU_CONTROLS = Menu.FIRST + 2;
    private static final int MENU_CONTROLLER = Menu.FIRST + 3;
    /**
     * Set from the SDK level in createTouchProcessor and handed to the game thread in startGame.
     */
    private boolean hasMultitouch = false;
    private boolean useZeemote = false;
    /**
     * Both flags are derived from the movement system preference in onResume and in the controls
     * dialog; trackballEnabled gates onTrackballEvent and tiltEnabled decides whether the
     * accelerometer is registered.
     */
    private boolean trackballEnabled = false;
    private boolean tiltEnabled = false;
    private boolean soundEnabled = true;
    private String modeString;
    private int gameMode;
    private int playerNumber = 1;
    private TouchProcessor touchProcessor;
    private KeyBindings keyBindings;
    /**
     * Tracks whether this activity is currently registered as a sensor listener, so the controls
     * dialog neither registers twice nor unregisters when nothing is registered.
     */
    private boolean accelStarted = false;
    private GameView gameView;
    private GameThread gameThread;
    /**
     * Fixed set of reusable input objects; every input handler takes one from here before feeding
     * the game thread, and take() blocks the caller while the queue is empty.
     */
    private ArrayBlockingQueue<InputObject> inputObjectPool;
    /**
     * Set to true just before leaving for settings or finishing, so the onPause that follows
     * leaves the music running; onResume resets it.
     */
    private boolean continueMusic = false;
    /**
     * True while the first start is deferred until the controls dialog answers "Ok".
     */
    private boolean pendingStart = false;
    /**
     * Display rotation read in onResume and passed with every accelerometer reading.
     */
    int screenRotation;
    WindowManager windowMgr;

    /**
     * This is called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so onResume can read the current display rotation.
        windowMgr = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // volume keys control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // create our animated view
        gameView = new GameView(this);

        // make our gameview the current content view
        setContentView(gameView);

        // The touch processor and the input pool are built before any input can arrive.
        createTouchProcessor();

        createInputObjectPool();

        // Read here but only used when startGame picks the game mode.
        modeString = getIntent().getStringExtra(INTENT_EXTRA_KEY_MODE);

        keyBindings = getKeyBindings();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Build.VERSION.SDK is a string, so it is parsed to compare levels; only API 5 and above
        // may honour the controller preference, and older devices always have it turned off.
        if(new Integer(Build.VERSION.SDK).intValue() > 4)
            useZeemote = prefs.getBoolean(getString(R.string.key_pref_use_zeemote), false);
        else
            useZeemote = false;

        if(useZeemote) {
            // start connection process with zeemote
            Log.d(TAG, "onCreate() - beginning zeemote connection process");
            // The connection starts here; onResume connects again only when the preference changes
            // from off to on.
            ZeemoteManager.connect(this);
        }

    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Settings sits in group 1 while the other items use Menu.NONE; the order values 1, 2 and
		// 4 set their positions.
		menu.add(Menu.NONE, MENU_RESUME, Menu.NONE, R.string.resume)
			.setIcon(R.drawable.ico_resume);
		menu.add(1, MENU_SETTINGS, 1, R.string.settings)
			.setIcon(R.drawable.ico_settings);
		menu.add(Menu.NONE, MENU_CONTROLS, 2, R.string.controls)
				.setIcon(R.drawable.ico_controls);

		if(useZeemote) {
			menu.add(Menu.NONE, MENU_CONTROLLER, 4, "Controller");
		}

		return true;
	}

    /**
     * Runs each time the menu is about to open, so the game and the music are paused whenever it
     * opens; choosing Resume unpauses only the view.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        // pause the gameview and music before we come up
        MusicManager.pause();
        gameView.pause();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if(item.getItemId() == MENU_RESUME) {
            // continue game
            gameView.unpause();
        } else if(item.getItemId() == MENU_SETTINGS) {
            // show global settings
            continueMusic = true;
            startActivity(new Intent(this, GameSettingsActivity.class));
        } else {
            if(item.getItemId() == MENU_CONTROLS) {
                showDialog(DIALOG_CONTROLS);
            } else if(item.getItemId() == MENU_CONTROLLER) {
            	ZeemoteManager.showMenu();
            } else {
            	// Ids not matched here return false so the framework can handle them.
            	handled = false;
            }
        }

        return handled;
    }

    @Override
	protected void onStart() {
		super.onStart();

        // Paired with AppStatsMgr.stop in onStop.
        AppStatsMgr.start(this);

		// The thread is taken from the view on every start, because gameOver and onDestroy drop
		// the field.
		gameThread = gameView.getThread();

		// A thread that is already running is left alone, so returning to the activity does not
		// start it a second time.
		if(!gameThread.getIsRunning()) {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(this);
            // Checks whether the key exists rather than its value: without a stored choice the
            // controls dialog is shown and startGame runs from its "Ok" handler.
            if(prefs.contains(getString(R.string.key_pref_movement_system))) {
                startGame();
            } else {
                pendingStart = true;
                showDialog(DIALOG_CONTROLS);
            }
		}
	}

    /**
     * Configures the game thread with mode, end-of-game handler, player number, difficulty, sound,
     * vibration, multitouch and movement system, then starts it. Expects gameThread to be set by
     * onStart.
     */
    private void startGame() {
        // initialize our game
        gameMode = GameConstants.GAME_MODE_STORY;

        // explicitly set the game mode
        if(MODE_STORY.equals(modeString))
            gameMode = GameConstants.GAME_MODE_STORY;
        else if(MODE_SURVIVOR.equals(modeString))
            gameMode = GameConstants.GAME_MODE_SURVIVOR;

        // finish or upsell when the game ends
        gameThread.setGameOverHandler(new GameOverHandler() {
            // The callback may arrive off the UI thread, and showDialog and finish must run on it,
            // so the work is posted with runOnUiThread.
            public void gameOver(final int score, final int livesUsed, final boolean success) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if(success) {
                            // Only a successful game can raise the stored high score.
                            updateHighScore(score);

                            final String difficultyString =
                                    getIntent().getStringExtra(GameActivity.INTENT_EXTRA_KEY_DIFFICULTY);
                            int difficulty = GameConstants.DIFFICULTY_EASY;
                            if(DIFFICULTY_NORMAL.equals(difficultyString))
                                difficulty = GameConstants.DIFFICULTY_NORMAL;
                            else if(DIFFICULTY_HARD.equals(difficultyString))
                                difficulty = GameConstants.DIFFICULTY_HARD;
                            else if(DIFFICULTY_EXTREME.equals(difficultyString))
                                difficulty = GameConstants.DIFFICULTY_EXTREME;

                            // A story win shows the upsell dialog, whose handler finishes the
                            // activity; a survivor win finishes right away.
                            if(GameConstants.GAME_MODE_STORY == gameMode) {
                                showDialog(DIALOG_UPSELL);
                            } else if(gameMode == GameConstants.GAME_MODE_SURVIVOR) {
                                continueMusic = true;
                                finish();
                            }
                        } else {
                            // game was not won, leave
                            continueMusic = true;
                            finish();
                        }
                    }
                });
            }
        });

        gameThread.setSoundEnabled(soundEnabled);

        // explicitly set player number
        gameThread.setPlayerNumber(playerNumber);

        // set the difficulty
        int difficulty = GameConstants.DIFFICULTY_EASY;
        // Maps the extra to a constant; for example "Hard" gives DIFFICULTY_HARD, while null,
        // "Easy" or any other string stays DIFFICULTY_EASY.
        String difficultyString =
                getIntent().getStringExtra(GameActivity.INTENT_EXTRA_KEY_DIFFICULTY);
        if(DIFFICULTY_NORMAL.equals(difficultyString))
            difficulty = GameConstants.DIFFICULTY_NORMAL;
        else if(DIFFICULTY_HARD.equals(difficultyString))
            difficulty = GameConstants.DIFFICULTY_HARD;
        else if(DIFFICULTY_EXTREME.equals(difficultyString))
            difficulty = GameConstants.DIFFICULTY_EXTREME;

        // Mode and difficulty are set before the thread is started below.
        gameThread.setMode(gameMode);
        gameThread.setDifficulty(difficulty);

        // get the sound preferences
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);

        // Both the sound effects and vibration preferences default to true when they have never
        // been stored.
        gameThread.setSoundEnabled(prefs.getBoolean(getString(R.string.key_pref_sound_fx_enabled), true));

        gameThread.setVibrationEnabled(prefs.getBoolean(getString(R.string.key_pref_vibration), true));

        // see if screen has multitouch support
        gameThread.setMultitouch(hasMultitouch);

        // set movement system (defaults to tilt)
        int movementSystem =
                prefs.getInt(getString(R.string.key_pref_movement_system), GameConstants.PREF_DEFAULT_MOVE_SYSTEM);
        // GameConstants supplies the default when the preference is absent.
        gameThread.setMovementSystem(movementSystem);


        if(!gameThread.getIsRunning()) {
            // start the game thread
            gameThread.setState(GameConstants.STATE_READY);

            // Started from a short-lived helper thread; the null check skips the start if gameView
            // was cleared in the meantime, and setRunning(true) comes before start().
            new Thread() {
                public void run() {
                    // set the game thread running
                    if (gameView != null) {
                        gameThread.setRunning(true);
                        gameThread.start();
                    }
                }
            }.start();
        }

        Log.d(TAG, "Launcher started - UI thread should be available now");
    }

    /**
     * Reads the stored best, which defaults to 0, and writes only a strictly greater score. For
     * example, with 1200 stored, 1500 is committed and 900 or 1200 leaves it unchanged; commit
     * writes synchronously.
     */
    private void updateHighScore(int score) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int highScore = prefs.getInt(getString(R.string.key_pref_high_score), 0);

        // if this score is better, save it
        if(score > highScore) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(getString(R.string.key_pref_high_score), score);
            editor.commit();
        }
    }

    /**
     * Drops the view and thread references; every input handler checks gameThread for null, so
     * later input is ignored.
     */
    public void gameOver() {
        // remove references to objects
        gameView = null;
        gameThread = null;
    }

    @Override
    protected void onPause() {
        // gameView can be null after gameOver, hence the check before pausing it.
        super.onPause();

        Log.d(TAG, "onPause()");

        // pause the view
        if (gameView != null) {
            gameView.onPause();
            gameView.pause();
        }

        // Music keeps playing only when the activity is being left on purpose for settings or
        // finish.
        if(!continueMusic)
            MusicManager.pause();

        // Unregisters the sensor while paused; onResume registers it again if tilt is still
        // selected.
        if(tiltEnabled)
            stopAccelerometer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on every resume because the display rotation may have changed while the activity
        // was away.
        screenRotation = windowMgr.getDefaultDisplay().getOrientation();

        // let the graphics resume
        gameView.onResume();

        // Cleared here so that a later ordinary pause pauses the music again.
        continueMusic = false;

        // Music is paused, then enabled or disabled according to the music preference.
        if(MusicManager.isPlaying()) {
            MusicManager.pause();
        }

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);

        if(prefs.getBoolean(getString(R.string.key_pref_music), true))
            MusicManager.enable();
        else
            MusicManager.disable();

        // read the movement system (2 = tilt, 3 = trackball)
        int movementSystem =
                prefs.getInt(getString(R.string.key_pref_movement_system), GameConstants.PREF_DEFAULT_MOVE_SYSTEM);
        if(movementSystem == GameConstants.PREF_MOVE_TILT)
            tiltEnabled = true;
        else
            tiltEnabled = false;

        if(movementSystem == GameConstants.PREF_MOVE_TRACKBALL)
            trackballEnabled = true;
        else
            trackballEnabled = false;

        // reload key bindings
        keyBindings = getKeyBindings();

        // Thread settings are only pushed when a thread exists; after gameOver it is null.
        if(gameThread != null) {

            gameThread.setSoundEnabled(prefs.getBoolean(getString(R.string.key_pref_sound_fx_enabled), true));

            gameThread.setVibrationEnabled(prefs.getBoolean(getString(R.string.key_pref_vibration), true));

            gameThread.setKeyBindings(keyBindings);

            // see if they still want zeemote
            boolean wasUsingZeemote = useZeemote;

            // Comparing against the previous value connects only on an off-to-on change and
            // disconnects only on an on-to-off change; while it stays on, the controller is handed
            // to the thread again on each resume.
            if(new Integer(Build.VERSION.SDK).intValue() > 4)
                useZeemote = prefs.getBoolean(getString(R.string.key_pref_use_zeemote), false);
            else
                useZeemote = false;

            if(useZeemote) {

                if(!wasUsingZeemote)
                    ZeemoteManager.connect(this);

                gameThread.setController(ZeemoteManager.getController());
            } else {

                gameThread.setController(null);
            }

            if(!useZeemote && wasUsingZeemote) {
                // user just turned off zeemote, disconnect
               Log.d(TAG, "disconnecting zeemote");
               ZeemoteManager.disconnect();

            }

            gameThread.setMovementSystem(movementSystem);
        }

        // Registered only after tiltEnabled has been recomputed from the current preference.
        if(tiltEnabled)
            startAccelerometer();

        if(gameView != null)
            gameView.setPrefsToGraphicsConfig(this);
    }

    /**
     * Determine if we have multitouch or not.
     */
    private void createTouchProcessor() {
        // Loads the touch processor class by name, so only the single-touch class is loaded below
        // API 5 and only the multi-touch class from API 5 on. If loading fails, the error is
        // logged and touchProcessor is left null.
        Class klass = null;
        ClassLoader classLoader = GameActivity.class.getClassLoader();

        if(new Integer(Build.VERSION.SDK).intValue() < 5) {
            // no multitouch capability...create the single touch class
            hasMultitouch = false;
            try {
                klass = classLoader.loadClass("com.zalretra.input.TouchProcessorSingle");
                touchProcessor = (TouchProcessor) klass.newInstance();
            } catch(Exception x) {
                Log.e(TAG, x.getMessage(), x);
                touchProcessor = null;
            }
        } else {
            // multitouch!
            hasMultitouch = true;
            try {
                klass = classLoader.loadClass("com.zalretra.input.TouchProcessorMulti");
                touchProcessor = (TouchProcessor) klass.newInstance();
            } catch(Exception x) {
                Log.e(TAG, x.getMessage(), x);
                touchProcessor = null;
            }
        }
    }

    /**
     * Builds a fresh KeyBindings from this context each call, so calling it in onResume picks up
     * changed bindings.
     */
    private KeyBindings getKeyBindings() {
        return new KeyBindings(this);
    }

    /**
     * Fills the queue up to its capacity with INPUT_QUEUE_SIZE objects, each built with a
     * reference to the pool; because the count equals the capacity, add() never overflows.
     */
    private void createInputObjectPool() {
        inputObjectPool = new ArrayBlockingQueue<InputObject>(GameConstants.INPUT_QUEUE_SIZE);

        for(int x = 0; x < GameConstants.INPUT_QUEUE_SIZE; x++) {
            InputObject inputObject = new InputObject(inputObjectPool);
            inputObjectPool.add(inputObject);
        }
    }

    /**
     * A bound key on a running thread is stamped with the current time, copied into a pooled
     * object and queued to the thread; an interrupt while waiting for a free object drops the
     * event.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;

        if(isKeyBound(keyCode) && gameThread != null && gameThread.getIsRunning()) {
            try {
                InputObject inputObject = inputObjectPool.take();
                inputObject.time = System.currentTimeMillis();
                inputObject.useEvent(event);

                gameThread.feedInput(inputObject);

            } catch(InterruptedException x) {

            }
        } else {
        	// swallow search and camera keys
        	if(keyCode != KeyEvent.KEYCODE_SEARCH && keyCode != KeyEvent.KEYCODE_CAMERA)
        		handled = false;
        }

        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        // Back pauses music and game and asks for confirmation; the activity is finished only from
        // the quit dialog's "Yes" handler.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            MusicManager.pause();
            if (gameView != null)
                gameView.pause();
            showDialog(DIALOG_QUIT_GAME);
        } else if (isKeyBound(keyCode) && gameThread != null && gameThread.getIsRunning()) {
            try {
                InputObject inputObject = inputObjectPool.take();
                inputObject.time = System.currentTimeMillis();
                inputObject.useEvent(event);

                gameThread.feedInput(inputObject);

            } catch (InterruptedException x) {

            }
        } else {
        	// swallow search and camera keys
        	if(keyCode != KeyEvent.KEYCODE_SEARCH && keyCode != KeyEvent.KEYCODE_CAMERA)
        		handled = false;
        }

        // hand control back to system
        return handled;
    }

    /**
     * Is the indicated keycode bound?
     * @param keycode The keycode to check
     * @return True if indicated keycode is in the keybinding list
     */
    private boolean isKeyBound(int keycode) {
        // Linear scan of the bound key codes that stops at the first match; keyBindings is set in
        // onCreate and refreshed in onResume.
        int[] keys = keyBindings.getKeyCodes();
        boolean bound = false;

        // go through the all codes
        for(int x = 0; x < keys.length; x++) {
            if(keys[x] == keycode) {
                bound = true;
                break;
            }
        }

        return bound;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;

        // The processor receives the pool and the thread and takes and feeds the input objects
        // itself.
        if(gameThread != null && gameThread.getIsRunning()) {
            touchProcessor.processTouchEvent(event, inputObjectPool, gameThread);

            try {
                // Blocks the UI thread for 28 ms after each handled touch event, so the next event
                // is delivered no sooner than that.
                Thread.sleep(28);
            } catch(InterruptedException x) { }
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        boolean handled = true;

        // Trackball input counts only when the trackball movement system is selected and the
        // thread is running.
        if(trackballEnabled) {
            if(gameThread != null && gameThread.getIsRunning()) {
                // we ignore all but the movement event
                if(event.getAction() != MotionEvent.ACTION_DOWN &&
                        event.getAction() != MotionEvent.ACTION_UP) {
                    try {
                        // Batched intermediate samples are fed oldest first, each in its own
                        // pooled object, followed by the current sample; a history of 3 takes 4
                        // objects.
                        int historySize = event.getHistorySize();

                        // if a trail exists, process it
                        if(historySize > 0) {
                            for(int x = 0; x < historySize; x++) {
                                InputObject inputObject = inputObjectPool.take();
                                inputObject.useTrackballEventHistory(event, x);

                                gameThread.feedInput(inputObject);
                            }
                        }

                        // now feed the current one
                        InputObject inputObject = inputObjectPool.take();
                        inputObject.useTrackballEvent(event);

                        gameThread.feedInput(inputObject);
                    } catch(InterruptedException x) {

                    }

                    try {
                        Thread.sleep(28);
                    } catch(InterruptedException x) { }
                } else {
                    handled = false;
                }
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
    }

    /**
     * The framework creates each dialog once per id and reuses it; the handlers read fields such
     * as gameThread when a message arrives, not when the dialog is built.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if(id == DIALOG_QUIT_GAME) {
            QuitGameDialog qd = new QuitGameDialog(this);
            dialog = qd;

            qd.setHandler(new Handler() {
                public void handleMessage(Message msg) {
                    // Each dialog reports its answer under the "Result" key of the message data.
                    String result = msg.getData().getString("Result");

                    if("Yes".equals(result)) {
                        // "Yes" stops the thread and finishes with the music left running; any
                        // other answer does nothing here.
                        gameThread.setRunning(false);
                        continueMusic = true;
                        finish();
                    }
                }
            });
        } else if(id == DIALOG_UPSELL) {
            UpsellDialog ud = new UpsellDialog(this);
            dialog = ud;
            ud.setHandler(new Handler() {
                public void handleMessage(Message msg) {
                    String result = msg.getData().getString("Result");

                    // "Yes" opens the store listing with an ACTION_VIEW intent and records an
                    // "Upsell" event.
                    if("Yes".equals(result)) {
                        // launch the market app from here
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.zalretra.antigenoutbreak"));
                        startActivity(intent);

                        AppStatsMgr.doEvent(GameActivity.this, "Upsell");
                    }

                    // close game
                    continueMusic = true;
                    finish();
                }
            });
        } else if(id == DIALOG_CONTROLS) {
            MovementSystemDialog msd = new MovementSystemDialog(this);
            dialog = msd;
            msd.setHandler(new Handler() {
                public void handleMessage(Message msg) {
                    String result = msg.getData().getString("Result");

                    // On "Ok" the stored movement system is reread and applied to the thread, the
                    // accelerometer registration and the trackball flag; gameThread was set in
                    // onStart before this dialog could be shown.
                    if("Ok".equals(result)) {
                        // let's check the system to see if they changed
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GameActivity.this);
                        int movementSystem =
                                prefs.getInt(getString(R.string.key_pref_movement_system), GameConstants.PREF_DEFAULT_MOVE_SYSTEM);
                        gameThread.setMovementSystem(movementSystem);
                        if(movementSystem == GameConstants.PREF_MOVE_TILT) {
                            tiltEnabled = true;

                            if(!accelStarted)
                                startAccelerometer();
                        } else {
                            tiltEnabled = false;

                            if(accelStarted)
                                stopAccelerometer();
                        }

                        if(movementSystem == GameConstants.PREF_MOVE_TRACKBALL)
                            trackballEnabled = true;
                        else
                            trackballEnabled = false;

                        // Performs the deferred first start and clears the flag so a later "Ok"
                        // does not start the game again.
                        if(pendingStart) {
                            startGame();
                            pendingStart = false;
                        }
                    }
                }
            });
        }

        return dialog;
    }

    /**
     * Releases the view and thread and empties and drops the pool; when a controller was in use it
     * shows a toast and disconnects in the background.
     */
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy()");

        if (gameView != null) {
            gameView.release();
            gameView = null;
        }

        if (gameThread != null) {
            gameThread.release();
            gameThread = null;
        }

        modeString =  null;

        if(inputObjectPool != null)
            inputObjectPool.clear();
        inputObjectPool =  null;

        touchProcessor = null;
        
        if(useZeemote) {
        	Toast.makeText(this, "disconnecting zeemote...", Toast.LENGTH_SHORT).show();
            Log.d(TAG, "disconnecting zeemote");
        	
        	// The disconnect runs on its own thread so onDestroy does not wait for it.
        	new Thread(new Runnable() {
        		public void run() {
                    ZeemoteManager.disconnect();

        		}
        	}).start();
        }
    }

    protected void onStop() {
        super.onStop();

        // Paired with AppStatsMgr.start in onStart.
        AppStatsMgr.stop(this);
    }

    /**
     * Registers this activity for the default accelerometer at game rate and records that it is
     * registered.
     */
    private void startAccelerometer() {
        SensorManager mgr = (SensorManager) getSystemService(SENSOR_SERVICE);

        Sensor sensor = mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);

        accelStarted = true;
    }

    private void stopAccelerometer() {
        SensorManager mgr = (SensorManager) getSystemService(SENSOR_SERVICE);

        // unregisterListener(this) removes every sensor registered for this listener.
        mgr.unregisterListener(this);

        accelStarted = false;
    }

    /**
     * While the thread runs, each reading becomes a pooled input object tagged with the current
     * screen rotation; the pool is checked for null because onDestroy clears it.
     */
    public void onSensorChanged(SensorEvent event) {
        if(gameThread != null && gameThread.getIsRunning()) {
            try {
            	if(inputObjectPool != null) {
	                if(gameThread != null) {
	                    InputObject inputObject = inputObjectPool.take();
	                    inputObject.useEvent(event, screenRotation);
	
	                    gameThread.feedInput(inputObject);
	                }
            	}
            } catch(InterruptedException x) {
                // ignore
            }
        }

    }

    /**
     * Accuracy changes are ignored; the method only fulfils SensorEventListener.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
