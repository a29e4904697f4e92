package com.zalretra.input;

import android.hardware.SensorEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * A pooled input event. Input threads take one from the pool, fill it and pass it to
 * GameThread.feedInput; the game thread hands it back with returnToPool after processing.
 */
public class InputObject {
	private ArrayBlockingQueue<InputObject> pool;

	// 1 key, 2 touch, 3 trackball, 4 accelerometer
	public int eventType;
	// key: 1 down, 2 up; touch: 3 down, 4 move, 5 up; 0 for anything else
	public int action;
	public int keyCode;
	// touch: screen pixels; trackball: move units
	public int x;
	public int y;
	public int pointerId;
	public long time;
	// accelerometer readings along screen x and y
	public float[] values = new float[2];

	public InputObject(ArrayBlockingQueue<InputObject> pool) {
		this.pool = pool;
	}

	public void useEvent(KeyEvent event) {
		eventType = 1;
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			action = 1;
			break;
		case KeyEvent.ACTION_UP:
			action = 2;
			break;
		default:
			action = 0;
		}
		keyCode = event.getKeyCode();
	}

	/**
	 * Copies the readings, since the framework reuses the event, and turns the device axes
	 * into screen axes for the given display rotation.
	 */
	public void useEvent(SensorEvent event, int displayRotation) {
		eventType = 4;
		float dx = event.values[0];
		float dy = event.values[1];
		switch (displayRotation) {
		case Surface.ROTATION_90:
			values[0] = -dy;
			values[1] = dx;
			break;
		case Surface.ROTATION_180:
			values[0] = -dx;
			values[1] = -dy;
			break;
		case Surface.ROTATION_270:
			values[0] = dy;
			values[1] = -dx;
			break;
		default:
			values[0] = dx;
			values[1] = dy;
		}
	}

	public void useTrackballEvent(MotionEvent event) {
		eventType = 3;
		x = toTrackballUnits(event.getX());
		y = toTrackballUnits(event.getY());
	}

	public void useTrackballEventHistory(MotionEvent event, int historyPos) {
		eventType = 3;
		x = toTrackballUnits(event.getHistoricalX(historyPos));
		y = toTrackballUnits(event.getHistoricalY(historyPos));
	}

	/**
	 * Fills this object as a touch of pointer id 0, for single touch devices.
	 * @param touchAction 3 down, 4 move, 5 up or 0 to be ignored.
	 */
	public void useMotionEvent(MotionEvent event, int touchAction) {
		eventType = 2;
		action = touchAction;
		pointerId = 0;
		x = (int) event.getX();
		y = (int) event.getY();
	}

	/**
	 * Fills this object as a touch of one pointer of a multitouch event.
	 * @param pointerIndex the index of the pointer within the event.
	 * @param touchAction 3 down, 4 move, 5 up or 0 to be ignored.
	 */
	public void useMotionEvent(MotionEvent event, int pointerIndex, int touchAction) {
		eventType = 2;
		action = touchAction;
		pointerId = event.getPointerId(pointerIndex);
		x = (int) event.getX(pointerIndex);
		y = (int) event.getY(pointerIndex);
	}

	public void returnToPool() {
		pool.add(this);
	}

	private static int toTrackballUnits(float move) {
		// A trackball reports relative moves of 1/6 per tick and Player moves one reference
		// pixel per unit, so one tick becomes 10 units (10 pixels).
		return Math.round(move * 60f);
	}
}
