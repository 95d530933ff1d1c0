package app.common;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

public final class TitleFormatter {
	private TitleFormatter() {
	}

	/** A screen title from a module or forum name: HTML entities decoded; the app's label when empty. */
	public static String format(Context context, String name) {
		if (TextUtils.isEmpty(name)) {
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
		return Html.fromHtml(name).toString().trim();
	}
}
