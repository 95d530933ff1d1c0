package com.appyet.manager;

import app.core.enums.Screen;

/**
 * Stand-in for the analytics service: nothing is sent or kept.
 */
public class AnalyticsManager {
	public void trackScreen(Screen screen) {
	}

	public void trackPage(String page) {
	}
}
