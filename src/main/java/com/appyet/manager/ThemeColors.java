package com.appyet.manager;

/**
 * Colours of one theme variant, as "#RRGGBB" strings.
 */
public class ThemeColors {
	public final String ActionBarBgColor;
	public final String FloatActionButtonBgColor;

	public ThemeColors(String actionBarBgColor, String floatActionButtonBgColor) {
		ActionBarBgColor = actionBarBgColor;
		FloatActionButtonBgColor = floatActionButtonBgColor;
	}
}
