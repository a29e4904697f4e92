package com.zalretra.input;

import android.view.MotionEvent;

import com.zalretra.antigen.GameThread;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * TouchProcessor for devices without multitouch (below API level 5). Every event is
 * reported as pointer id 0.
 */
public class TouchProcessorSingle implements TouchProcessor {
	@Override
	public void processTouchEvent(MotionEvent event, ArrayBlockingQueue<InputObject> queue, GameThread gThread) {
		int action;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			action = 3;
			break;
		case MotionEvent.ACTION_MOVE:
			action = 4;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			action = 5;
			break;
		default:
			action = 0;
		}
		
		try {
			InputObject inputObject = queue.take();
			inputObject.useMotionEvent(event, action);
			gThread.feedInput(inputObject);
		} catch (InterruptedException x) {
			// the event is dropped
		}
	}
}
