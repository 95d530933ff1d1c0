package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The behaviour of the main screen's bottom sheet (set in its layout); the screens look it up with
 * {@link BottomSheetBehavior#from(View)} to follow the sheet's state.
 */
public class BottomSheetBehaviorEx<V extends View> extends BottomSheetBehavior<V> {
	public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
