package app.core.data.forum;

import android.content.Context;

import java.util.Locale;

/**
 * How the app presents itself to forum servers: its name (User-Agent) and language.
 */
public class ForumSettings {
	private final Context context;

	public ForumSettings(Context context) {
		this.context = context;
	}

	public String getSymbol(Forum forum) {
		return context.getPackageName();
	}

	public String getLanguageCode(Forum forum) {
		return Locale.getDefault().getLanguage();
	}
}
