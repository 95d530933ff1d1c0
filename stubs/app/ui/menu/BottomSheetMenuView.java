package app.ui.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

/**
 * Stand-in for the bottom-sheet menu view library, which no registry here serves:
 * a list of a menu resource's entries, shown as the content of a bottom-sheet dialog. Each row
 * carries its menu item's id; tapping it hands the item to the click listener.
 */
public class BottomSheetMenuView extends LinearLayout {
	/** How the entries are laid out; the app uses the list. */
	public enum Type {
		LIST
	}

	private final MenuItem.OnMenuItemClickListener listener;
	private final boolean dark;

	public BottomSheetMenuView(Context context, Type type, CharSequence title,
			MenuItem.OnMenuItemClickListener listener, boolean dark) {
		super(context);
		setOrientation(VERTICAL);
		this.listener = listener;
		this.dark = dark;
		if (title != null) {
			addView(row(title, null));
		}
	}

	/** Adds a row for each visible entry of the menu resource whose id is not in hideIds. */
	public void inflateMenu(int menuRes, List<Integer> hideIds) {
		Menu menu = new PopupMenu(getContext(), this).getMenu();
		new MenuInflater(getContext()).inflate(menuRes, menu);
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (!item.isVisible() || hideIds.contains(item.getItemId())) {
				continue;
			}
			TextView row = row(item.getTitle(), item.getIcon());
			row.setId(item.getItemId());
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onMenuItemClick(item);
				}
			});
			addView(row);
		}
	}

	private TextView row(CharSequence text, Drawable icon) {
		TextView row = new TextView(getContext());
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		row.setPadding(padding, padding, padding, padding);
		row.setCompoundDrawablePadding(padding);
		row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		row.setTextColor(dark ? Color.WHITE : Color.BLACK);
		row.setText(text);
		return row;
	}
}
