package com.appyet.manager;

import app.core.enums.Screen;

/**
 * Stand-in for the analytics service (GAPS item 6): nothing is sent or kept.
 */
public class AnalyticsManager {
	public void trackScreen(Screen screen) {
	}

	public void trackPage(String page) {
	}
}
