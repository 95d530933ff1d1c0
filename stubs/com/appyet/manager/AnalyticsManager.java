package com.appyet.manager;

import java.util.ArrayList;
import java.util.List;

import app.core.enums.Screen;

/**
 * Stand-in for the analytics service (GAPS item 6): nothing is sent anywhere; the screens and pages
 * shown are only kept in memory, newest last.
 */
public class AnalyticsManager {
	public final List<String> tracked = new ArrayList<>();

	public void trackScreen(Screen screen) {
		tracked.add(String.valueOf(screen));
	}

	public void trackPage(String page) {
		tracked.add(page);
	}
}
