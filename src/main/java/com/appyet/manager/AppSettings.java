package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide display settings: where the search entry shows.
 */
public class AppSettings {
	/** The search box in the app bar. */
	public static final int SEARCH_BAR_BOX = 2;

	private final SharedPreferences prefs;

	public AppSettings(Context context) {
		prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
	}

	public int getSearchBarMode() {
		return prefs.getInt("SearchBarMode", SEARCH_BAR_BOX);
	}
}
