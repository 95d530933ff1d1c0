/*
 * For each entry of PlaybackSpeedDialog.LAYOUTS, changes the layout and waits for row 1 to appear.
 * It then checks the grid span count, that position 0 spans the full width, and that the row binds
 * its title and star. Finally it picks choice 4 in the layout dialog and checks that, after a
 * reload, the module keeps "GRID" with 3 spans.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;

import com.apostle.joshua.selman.messages.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Every layout shows its rows with the span count applyLayout computes; a picked layout survives a reload. */
public class FeedLayoutsTest extends FeedUiTestBase {
	/** Spans of PlaybackSpeedDialog.LAYOUTS on a phone-wide screen. */
	static final int[] SPANS = {1, 1, 1, 1, 3, 3, 2, 1, 2, 3, 1, 2, 3};

	@Test
	public void eachLayoutShowsItsRows() throws Exception {
		FeedArticleListFragment list = open("Feed", 1, "module-news");
		// The star is set only on the object, so every layout's binding must show it.
		list.getItem(1).setIsStar(true);
		for (int i = 0; i < SPANS.length; i++) {
			list.changeLayout(PlaybackSpeedDialog.LAYOUTS[i]);
			GridLayoutManager manager = (GridLayoutManager) list.recyclerView.getLayoutManager();
			await(() -> manager.findViewByPosition(1) != null);
			assertEquals(SPANS[i], manager.getSpanCount());
			// A span size equal to the span count means the slot at position 0 fills a whole row.
			assertEquals(SPANS[i], manager.getSpanSizeLookup().getSpanSize(0));
			View row = manager.findViewByPosition(1);
			assertEquals(list.getItem(1).getTitle(), ((TextView) row.findViewById(R.id.feeditem_title)).getText().toString());
			assertEquals(View.VISIBLE, row.findViewById(R.id.feeditem_star).getVisibility());
		}
		list.showLayoutPicker();
		shadowOf(Looper.getMainLooper()).idle();
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Choice 4 matches SPANS[4], which is 3.
		choices.performItemClick(choices.getAdapter().getView(4, null, choices), 4, 4);
		list.reloadItems();
		settle(list);
		assertEquals("GRID", list.mModule.getLayout());
		assertEquals(3, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
	}
}
