package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that reports its scroll position in pixels and the touch gestures to
 * ObservableScrollViewCallbacks. Rows not yet laid out count with the first visible row's height.
 */
public class ObservableListView extends ListView {
	private final ScrollReporter reporter = new ScrollReporter();
	private final SparseIntArray rowHeights = new SparseIntArray();

	public ObservableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
		reporter.callbacks = callbacks;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		reporter.onTouch(ev);
		return super.dispatchTouchEvent(ev);
	}

	/** AbsListView calls this whenever its rows move. */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (getChildCount() == 0) {
			return;
		}
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			rowHeights.put(first + i, getChildAt(i).getHeight());
		}
		View firstChild = getChildAt(0);
		int y = -firstChild.getTop();
		for (int position = 0; position < first; position++) {
			y += rowHeights.get(position, firstChild.getHeight());
		}
		reporter.onScroll(y);
	}
}
