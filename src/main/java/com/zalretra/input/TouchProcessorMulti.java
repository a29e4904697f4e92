package com.zalretra.input;

import android.view.MotionEvent;

import com.zalretra.antigen.GameThread;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * TouchProcessor for multitouch devices (API level 5 and up). Down and up are reported
 * for the pointer that changed; a move is reported for every pointer, and a cancel as an up of
 * every pointer.
 */
public class TouchProcessorMulti implements TouchProcessor {
	@Override
	public void processTouchEvent(MotionEvent event, ArrayBlockingQueue<InputObject> queue, GameThread gThread) {
		int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;
		int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
				>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		
		try {
			switch (actionMasked) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				feed(event, actionIndex, 3, queue, gThread);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				feed(event, actionIndex, 5, queue, gThread);
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_CANCEL:
				int pointerCount = event.getPointerCount();
				for (int i = 0; i < pointerCount; i++) {
					feed(event, i, actionMasked == MotionEvent.ACTION_MOVE ? 4 : 5, queue, gThread);
				}
				break;
			}
		} catch (InterruptedException x) {
			// the rest of the event is dropped
		}
	}
	
	private void feed(MotionEvent event, int pointerIndex, int action, ArrayBlockingQueue<InputObject> queue,
			GameThread gThread) throws InterruptedException {
		InputObject inputObject = queue.take();
		inputObject.useMotionEvent(event, pointerIndex, action);
		gThread.feedInput(inputObject);
	}
}
