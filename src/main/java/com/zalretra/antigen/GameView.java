/*
 * Hosts the game in a GL surface that renders continuously through a WorldRenderer. Construction
 * loads GameResources and fills a GraphicsConfiguration from preferences before the renderer is
 * built from both. getThread creates a GameThread on demand, and the surface create and destroy
 * callbacks pass the surface flag on to it. release pauses, stops and joins the thread, then
 * releases the resources and the renderer and drops the references.
 */
package com.zalretra.antigen;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

/**
 * A view containing the game.
 */
public class GameView extends GLSurfaceView implements SurfaceHolder.Callback {
	@SuppressWarnings("unused")
	private static final String TAG = "GameView";

	private GameThread thread;

	private GraphicsConfiguration graphicsConfig;

	private int surfaceWidth;
	private int surfaceHeight;
	/**
	 * Tracked so that a thread created later by getThread can be given the current surface state.
	 */
	private boolean isSurfaceCreated;

	private GameResources gameResources;

	private WorldRenderer renderer;

	/**
	 * Constructs a new GameView.
	 * 
	 * @param context Reference to the context that this view is running under.
	 * @param attrs XML Attributes
	 */
	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Constructs a new GameView.
	 * 
	 * @param context Reference to the context that this view is running under.
	 */
	public GameView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		Log.d(TAG, "New Instance");
		// Make sure this view can get focus.
		setFocusable(true);
		setFocusableInTouchMode(true);
		getHolder().addCallback(this);

		gameResources = new GameResources();
		// Resources are loaded before the renderer, which receives them in its constructor.
		gameResources.loadResources(context);

		graphicsConfig = new GraphicsConfiguration();
		// Needs graphicsConfig to be set first, or the method assigns nothing.
		setPrefsToGraphicsConfig(context);

		renderer = new WorldRenderer(context, gameResources, graphicsConfig);

		setRenderer(renderer);
		setRenderMode(RENDERMODE_CONTINUOUSLY);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (gameResources != null && gameResources.vibrationManager != null) {
			gameResources.vibrationManager.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (gameResources != null && gameResources.vibrationManager != null) {
			gameResources.vibrationManager.onPause();
		}
	}

	public void setPrefsToGraphicsConfig(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Read graphics settings
		if (graphicsConfig != null) {
			// Texture resolution is fixed to high, whatever the preferences say.
			graphicsConfig.textureRes = GameConstants.PREF_TEXTURE_RES_HIGH;
			// The filter setting is stored as a string and parsed, with "1" as the default. A
			// non-numeric stored value makes parseInt throw NumberFormatException.
			graphicsConfig.textureFilter = Integer.parseInt(prefs.getString(context.getString(R.string.key_pref_texture_filtering), "1"));
			graphicsConfig.showFPS = prefs.getBoolean(context.getString(R.string.key_pref_show_fps), false);
		}
	}

	public GameThread getThread() {
		// Reuses the thread while it is alive. Otherwise a new thread is made and handed the
		// current surface flag.
		if (thread == null || !thread.isAlive()) {
			thread = new GameThread(getContext(), gameResources);
			updateThreadSurfaceState();
		}
		return thread;
	}

	public void pause() {
		if (thread != null) {
			thread.pause();
		}
	}

	public void unpause() {
		if (thread != null) {
			thread.unpause();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Focus changes are ignored.
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The super calls keep GLSurfaceView's own surface handling running.
		super.surfaceChanged(holder, format, width, height);
		surfaceWidth = width;
		surfaceHeight = height;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		isSurfaceCreated = true;
		updateThreadSurfaceState();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		isSurfaceCreated = false;
		updateThreadSurfaceState();
	}

	private void updateThreadSurfaceState() {
		if (thread != null) {
			thread.setSurfaceCreated(isSurfaceCreated);
		}
	}

	private void stopThread() {
		if (thread != null) {
			Log.d(TAG, "Stopping Thread");
			thread.setRunning(false);

			boolean retry = true;
			// Interrupts are ignored and join is retried, so this blocks until the thread has
			// ended.
			while (retry) {
				try {
					thread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
			Log.d(TAG, "Thread Stopped");
		}
	}

	public boolean isRendererReady() {
		return renderer == null ? false : renderer.isReady();
	}

	public void release() {
		Log.d(TAG, "Releasing Resources");
		// Pauses GL rendering and vibration before the thread is stopped.
		onPause();
		stopThread();
		// After the fields are nulled, pause and unpause do nothing and isRendererReady returns
		// false.
		thread = null;
		if (getHolder() != null) {
			getHolder().removeCallback(this);
		}
		if (gameResources != null) {
			gameResources.release();
		}
		gameResources = null;
		if (renderer != null) {
			renderer.release();
		}
		renderer = null;
		graphicsConfig = null;
		Log.d(TAG, "Finished Releasing Resources.");
	}
}
