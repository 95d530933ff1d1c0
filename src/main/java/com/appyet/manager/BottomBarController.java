package com.appyet.manager;

import android.view.View;

/**
 * Shows and hides the main screen's bottom bar; MainActivity attaches the bar's view.
 */
public class BottomBarController {
	private View bar;

	public void attach(View bar) {
		this.bar = bar;
	}

	public boolean isVisible() {
		return bar != null && bar.getVisibility() == View.VISIBLE;
	}

	public void show() {
		if (bar != null) {
			bar.setVisibility(View.VISIBLE);
		}
	}

	public void hide() {
		if (bar != null) {
			bar.setVisibility(View.GONE);
		}
	}
}
