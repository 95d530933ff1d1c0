package app.core.util;

import android.graphics.Color;

public final class ColorUtils {
	private ColorUtils() {
	}

	/** White for a dark background colour, black for a light one. */
	public static int getContrastColor(int background) {
		double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
				+ 0.114 * Color.blue(background)) / 255;
		return luminance < 0.5 ? Color.WHITE : Color.BLACK;
	}

	/** The same for a colour string such as "#RRGGBB". */
	public static int getContrastColor(String background) {
		return getContrastColor(Color.parseColor(background));
	}
}
