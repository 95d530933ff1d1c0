package app.core.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public final class MenuIconTinter {
	private MenuIconTinter() {
	}

	/** Tints the item's icon with the colour resource; an item without icon is left alone. */
	public static void tint(Context context, MenuItem item, int colorRes) {
		if (item == null || item.getIcon() == null) {
			return;
		}
		Drawable icon = DrawableCompat.wrap(item.getIcon()).mutate();
		DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
		item.setIcon(icon);
	}
}
