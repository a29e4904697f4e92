package com.zalretra.input;

import android.view.MotionEvent;

import com.zalretra.antigen.GameThread;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Interface for mapping of Android touch events to standard InputObjects.
 *
 */
public interface TouchProcessor {
	/**
	 * Processes a touch event and creates InputObject entries added to
	 * the queue specified for the appropriate touch events. This method
	 * takes in the game thread to give greater flexibility in individual
	 * implementations of touch processing.
	 *  
	 * @param event Android MotionEvent to be processed.
	 * @param queue BlockingQueue for InputObject events to be added to.
	 * @param gThread GameThread the input is processed for.
	 */
	void processTouchEvent(MotionEvent event, ArrayBlockingQueue<InputObject> queue, GameThread gThread);
}
