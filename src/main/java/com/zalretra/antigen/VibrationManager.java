/*
 * Plays named haptic effects from an IVT effect buffer through a haptics Device, but only while
 * the enabled flag is set. The constructor tries two Device factory calls. If both throw, m_device
 * stays null, no buffer is loaded, and every effect call does nothing. The buffer bytes come from
 * a readable file of the same name on external storage, then from app assets, and otherwise are an
 * empty array. The public event methods each map to an effect name and go through playEffect,
 * which swallows any failure. connect and disconnect track a running drain effect through shootId,
 * and onPause and release stop or close the device.
 */
package com.zalretra.antigen;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.immersion.uhl.Device;
import com.immersion.uhl.IVTBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class VibrationManager {
	private static final String TAG = "VibrationManager";
	private boolean enabled;
	/**
	 * -1 means no drain effect is marked active. connect sets it to a value other than -1, and
	 * disconnect and onPause set it back to -1.
	 */
	private int shootId = -1;
	private Context context;

	private static final long[][] VIBRATION_PATTERNS = { { 0, 250 }, { 0, 500 }, { 0, 30 } };
	private static final long HURT_VIBRATION_LENGTH = 250;
	private static final long DEATH_VIBRATION_LENGTH = 500;
	private static final long MENU_VIBRATION_LENGTH = 30;

	private Device m_device = null;
	private IVTBuffer m_ivtBuffer = null;
	/**
	 * These strings must match the effect names stored in the IVT data, because playEffect looks
	 * effects up by name.
	 */
	private static final String[] VIBRATION_NAMES = { "player damage", "death", "menu" };
	private static final String VIBE_NAME_PLAYER_DAMAGE = VIBRATION_NAMES[0];
	private static final String VIBE_NAME_DEATH = VIBRATION_NAMES[1];
	private static final String VIBE_NAME_MENU = VIBRATION_NAMES[2];
	private static final String VIBE_NAME_ITEM_PICKUP = "item pickup";
	private static final String VIBE_NAME_ENEMY_DRAIN = "enemy drain";
	private static final String VIBE_NAME_ENEMY_POP = "enemy pop";
	private static final String VIBE_NAME_ROTATE = "rotate";

	public VibrationManager(Context context) {
		this.context = context;
		try {
			// If this call throws anything, the two-argument factory is tried next. A second
			// failure leaves the device null and skips loading the buffer.
			m_device = Device.newDevice(context);
		} catch (Throwable t) {
			try {
				m_device = Device.newDevice(context, 0);
			} catch (Throwable t2) {
				Log.d(TAG, "Failed to create vibration device");
				m_device = null;
			}
		}
		if (m_device != null) {
			m_ivtBuffer = new IVTBuffer(loadIVT("antigen_galaxys.ivt"));
		}
	}

	/**
	 * A readable external-storage copy takes priority over the asset. An IOException while reading
	 * it falls through to the asset. If the asset also fails, a zero-length array is returned,
	 * never null.
	 */
	private byte[] loadIVT(String name) {
		byte[] ivt = null;

		File extIvt = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + name);

		Log.i(TAG, "Checking for presence of " + extIvt);
		if (extIvt.exists() && extIvt.canRead()) {
			Log.i(TAG, "Using IVT From " + extIvt);
			FileInputStream fStream = null;
			try {
				fStream = new FileInputStream(extIvt);
				ivt = readInputStream(fStream);
				return ivt;
			} catch (IOException e) {
			}
		}
		try {
			Log.i(TAG, "Using IVT From Assets: " + name);
			InputStream iStream = context.getAssets().open(name);
			ivt = readInputStream(iStream);
		} catch (IOException ioe) {
			Log.e(TAG, "Error loading IVT from assets " + name);
			ivt = new byte[0];
		}
		return ivt;
	}

	/**
	 * The array is sized from available() and filled with a single read, then the stream is
	 * closed.
	 */
	private byte[] readInputStream(InputStream iStream) throws IOException {
		byte[] ivt;
		int size = iStream.available();
		ivt = new byte[size];
		iStream.read(ivt);
		iStream.close();
		return ivt;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void hurt() {
		playEffect(VIBE_NAME_PLAYER_DAMAGE);
	}

	public void death() {
		playEffect(VIBE_NAME_DEATH);
	}

	public void itemPickup() {
		playEffect(VIBE_NAME_ITEM_PICKUP);
	}

	/**
	 * The drain effect starts only when none is marked active, so repeated calls while connected
	 * do not restart it. The marker is then set to 1.
	 */
	public void connect() {
		if (enabled) {
			if (shootId == -1) {
				shootId = playEffect(VIBE_NAME_ENEMY_DRAIN);
				shootId = 1;
			}
		}
	}

	/**
	 * This stops every playing effect, not only the drain. The marker is cleared even if the stop
	 * call throws.
	 */
	public void disconnect() {
		if (enabled) {
			if (shootId != -1) {
				try {
					if (m_device != null)
						m_device.stopAllPlayingEffects();
				} catch (Throwable t) {
				}
				shootId = -1;
			}
		}
	}

	public void enemyPop() {
		playEffect(VIBE_NAME_ENEMY_POP);
	}

	public void playerRotate() {
		playEffect(VIBE_NAME_ROTATE);
	}

	public void uiClick() {
		if (enabled) {
			playEffect(VIBE_NAME_MENU);
		}
	}

	/**
	 * Returns the effect index that was looked up. It returns 0 when disabled, when there is no
	 * device, or when the lookup or play throws, so 0 is also what effect index 0 returns.
	 */
	private int playEffect(String name) {
		int id = 0;
		if (enabled && m_device != null) {
			try {
				id = m_ivtBuffer.getEffectIndexFromName(name);
				m_device.playIVTEffect(m_ivtBuffer, id);
			} catch (Throwable t) {
				id = 0;
			}
		}
		return id;
	}

	/**
	 * Does nothing while disabled, which leaves shootId unchanged.
	 */
	public void onPause() {
		if (enabled) {
			try {
				if (m_device != null)
					m_device.stopAllPlayingEffects();
			} catch (Throwable t) {
			}
			shootId = -1;
		}
	}

	public void onResume() {
	}

	/**
	 * After this, m_device is null, so playEffect, disconnect and onPause no longer touch a
	 * device.
	 */
	public void release() {
		if (m_device != null)
			m_device.close();
		m_device = null;
		context = null;
	}

}
