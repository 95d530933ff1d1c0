/*
 * Chooses light or dark from the shipped metadata flag and applies it to activity themes, colour
 * pairs and snackbars. Each method asks isDarkTheme again, so metadata must be loaded before any
 * call.
 */
package com.appyet.manager;

import android.graphics.Color;
import android.widget.TextView;

import com.apostle.joshua.selman.messages.R;
import com.appyet.context.ApplicationContext;
import com.google.android.material.snackbar.Snackbar;

/**
 * The app's theme, light or dark as the shipped configuration says, and its colours.
 */
public class ThemeManager {
	private final ApplicationContext appContext;
	/**
	 * The two variants differ only in the action bar colour. The accent colour is the same in
	 * both.
	 */
	private final ThemeColors lightColors = new ThemeColors("#1565C0", "#FF6F00");
	private final ThemeColors darkColors = new ThemeColors("#263238", "#FF6F00");

	public ThemeManager(ApplicationContext appContext) {
		this.appContext = appContext;
	}

	public boolean isDarkTheme() {
		return appContext.metadata.MetadataSetting.IsDarkTheme;
	}

	public ThemeColors getThemeColors() {
		return isDarkTheme() ? darkColors : lightColors;
	}

	/** The activity theme matching {@link #isDarkTheme()}. */
	public int getThemeResId() {
		return isDarkTheme() ? R.style.AppTheme_Dark : R.style.AppTheme;
	}

	public void styleSnackbar(Snackbar snackbar) {
		// The snackbar inverts the theme, with a light bar on dark and a dark bar on light.
		int background = isDarkTheme() ? Color.parseColor("#EEEEEE") : Color.parseColor("#323232");
		int text = isDarkTheme() ? Color.BLACK : Color.WHITE;
		snackbar.getView().setBackgroundColor(background);
		TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
		// The text is coloured only when the Material text view is found.
		if (textView != null) {
			textView.setTextColor(text);
		}
		// The action uses the accent colour.
		snackbar.setActionTextColor(Color.parseColor(getThemeColors().FloatActionButtonBgColor));
	}
}
