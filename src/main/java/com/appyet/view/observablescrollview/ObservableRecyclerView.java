/*
 * Forwards each touch event and each scroll to a ScrollReporter, using RecyclerView's computed
 * vertical scroll offset as the position.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that reports its scroll offset and the touch gestures to ObservableScrollViewCallbacks. */
public class ObservableRecyclerView extends RecyclerView {
	private final ScrollReporter reporter = new ScrollReporter();

	public ObservableRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
		reporter.callbacks = callbacks;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The reporter sees the event before the list handles it, so a DOWN records the start
		// position before any scroll it causes.
		reporter.onTouch(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onScrolled(int dx, int dy) {
		super.onScrolled(dx, dy);
		reporter.onScroll(computeVerticalScrollOffset());
	}
}
