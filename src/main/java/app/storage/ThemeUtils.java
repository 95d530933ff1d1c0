package app.storage;

import android.app.Activity;

import com.apostle.joshua.selman.messages.R;
import com.appyet.context.ApplicationContext;

public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** Applies the app's light or dark theme and its window background to the activity. */
	public static void apply(Activity activity) {
		ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
		activity.setTheme(app.themeManager.getThemeResId());
		activity.getWindow().setBackgroundDrawableResource(app.themeManager.isDarkTheme()
				? R.color.main_background_dark : R.color.main_background_light);
	}
}
