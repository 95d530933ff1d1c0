package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's preferences, kept in SharedPreferences. load() reads them; setters write through.
 */
public class Settings {
	public static final String PREFS = "settings";
	public static final String KEY_HIDE_READ = "HideRead";
	/** Index into sortarticleby_entries: 0 newest first, 1 oldest first. */
	public static final String KEY_SORT_ORDER = "SortOrder";
	public static final String KEY_UNREAD_ON_STAR = "UnreadOnStar";
	public static final String KEY_CONFIRM_MARK_ALL_READ = "ConfirmMarkAllRead";
	public static final String KEY_DEFAULT_LAYOUT = "DefaultLayout";
	/** Prefix of the per-module layout keys (the module id follows). */
	public static final String KEY_MODULE_LAYOUT = "Layout_";

	private final SharedPreferences prefs;
	private boolean hideRead;
	private int sortOrder;
	private boolean unreadOnStar;
	private boolean confirmMarkAllRead;
	private String defaultLayout;

	public Settings(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		load();
	}

	public void load() {
		hideRead = prefs.getBoolean(KEY_HIDE_READ, false);
		sortOrder = prefs.getInt(KEY_SORT_ORDER, 0);
		unreadOnStar = prefs.getBoolean(KEY_UNREAD_ON_STAR, false);
		confirmMarkAllRead = prefs.getBoolean(KEY_CONFIRM_MARK_ALL_READ, true);
		defaultLayout = prefs.getString(KEY_DEFAULT_LAYOUT, "CLASSIC");
	}

	public boolean isHideRead() {
		return hideRead;
	}

	public void setHideRead(boolean value) {
		hideRead = value;
		prefs.edit().putBoolean(KEY_HIDE_READ, value).apply();
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int value) {
		sortOrder = value;
		prefs.edit().putInt(KEY_SORT_ORDER, value).apply();
	}

	public boolean isUnreadOnStar() {
		return unreadOnStar;
	}

	public boolean isConfirmMarkAllRead() {
		return confirmMarkAllRead;
	}

	/** Layout of modules that name none: the classic list. */
	public String getDefaultLayout() {
		return defaultLayout;
	}

	/** The layout the user picked for a module, or fallback when none was picked. */
	public String getModuleLayout(long moduleId, String fallback) {
		return prefs.getString(KEY_MODULE_LAYOUT + moduleId, fallback);
	}

	/** Stores the layout picked for a module (the layout dialog's choice); the Database applies it to the module rows it reads. */
	public void setModuleLayout(long moduleId, String layout) {
		prefs.edit().putString(KEY_MODULE_LAYOUT + moduleId, layout).apply();
	}
}
