package app.core.common;

import android.graphics.Color;

public final class ColorAlphaUtil {
	private ColorAlphaUtil() {
	}

	/** The colour with its red, green and blue scaled down by the fraction (0..1); alpha kept. */
	public static int darken(int color, double fraction) {
		double f = 1 - fraction;
		return Color.argb(Color.alpha(color), (int) (Color.red(color) * f),
				(int) (Color.green(color) * f), (int) (Color.blue(color) * f));
	}
}
