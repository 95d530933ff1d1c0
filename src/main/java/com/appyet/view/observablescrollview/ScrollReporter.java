/*
 * Keeps the last reported scroll position and whether a touch gesture is under way, and turns
 * touches and position changes into callback calls.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

/** Turns a view's touch events and scroll positions into ObservableScrollViewCallbacks calls. */
class ScrollReporter {
	ObservableScrollViewCallbacks callbacks;
	private int scrollY;
	private int downScrollY;
	private boolean dragging;
	private boolean firstScroll;

	void onTouch(MotionEvent ev) {
		if (callbacks == null) {
			return;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				dragging = true;
				firstScroll = true;
				downScrollY = scrollY;
				callbacks.onDownMotionEvent();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				// Compares the position at lift-off with the one at touch-down: going from 100 to
				// 250 gives UP, and staying at 100 gives STOP.
				callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP
						: scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
				break;
		}
	}

	void onScroll(int newScrollY) {
		if (newScrollY == scrollY) {
			return;
		}
		scrollY = newScrollY;
		if (callbacks != null) {
			callbacks.onScrollChanged(scrollY, firstScroll, dragging);
			// Only the first change after a touch-down is flagged as the first scroll.
			firstScroll = false;
		}
	}
}
