package com.appyet.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the ad network's loader: no ad service is reachable, so every ad slot
 * gets a plain placeholder view. MainActivity hands one loader to the lists that space ad slots.
 */
public class AdLoader {
	/** A placeholder view for one ad slot. */
	public View createAdView(Context context) {
		TextView view = new TextView(context);
		view.setText("Ad");
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.DKGRAY);
		view.setBackgroundColor(Color.LTGRAY);
		view.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
		return view;
	}

	/** Asks for fresh ads; with no ad network the placeholders stay as they are. */
	public void refresh() {
	}
}
