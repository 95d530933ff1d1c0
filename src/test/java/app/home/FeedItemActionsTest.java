/*
 * Checks three item actions on lists opened from the synced database. First, which item-menu
 * entries show for each list type. Second, how togglePlayed sets an enclosure position and the
 * read flag. Third, that DeleteAllTask spares starred items and feed 301 and can be undone from
 * the snackbar. After each action, settle lets queued background work finish before the in-memory
 * item and its stored copy are compared.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.apostle.joshua.selman.messages.R;
import com.appyet.data.FeedItem;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** The item menus' rules: which item-menu entries hide, TogglePlayedTask's branches, delete all and its undo. */
public class FeedItemActionsTest extends FeedUiTestBase {
	/**
	 * Every entry id the item sheet can show; menuIds returns the present ones in this order, so
	 * list equality below depends on it.
	 */
	static final int[] ENTRIES = {R.id.feeditem_context_menu_toggle_star, R.id.feeditem_context_menu_toggle_read,
			R.id.feeditem_context_menu_toggle_played, R.id.feeditem_context_menu_goto_channel,
			R.id.feeditem_context_menu_delete, R.id.menu_media_download};

	@Test
	public void menuHidesByPermissionModuleTypeAndMedia() throws Exception {
		FeedArticleListFragment news = open("Feed", 1, "module-news");
		// A plain news feed offers only star, read and delete: no play, download or go-to-channel.
		assertEquals(Arrays.asList(R.id.feeditem_context_menu_toggle_star, R.id.feeditem_context_menu_toggle_read,
				R.id.feeditem_context_menu_delete), menuIds(news, 1, ENTRIES));
		// The classic feed forbids delete.
		FeedArticleListFragment classics = open("Feed", 3, "module-classics");
		assertFalse(menuIds(classics, 1, ENTRIES).contains(R.id.feeditem_context_menu_delete));
		// Go to channel only in mixed lists; podcast items can be played and downloaded.
		FeedArticleListFragment group = open("FeedGroup", 4, "module-highlights");
		assertTrue(menuIds(group, 1, ENTRIES).contains(R.id.feeditem_context_menu_goto_channel));
		FeedArticleListFragment media = open("Media", 2, "module-podcast");
		assertTrue(menuIds(media, 1, ENTRIES).containsAll(Arrays.asList(
				R.id.feeditem_context_menu_toggle_played, R.id.menu_media_download)));
	}

	@Test
	public void togglePlayedMovesPositionAndReadTogether() throws Exception {
		FeedArticleListFragment list = open("Media", 2, "module-podcast");
		FeedItem item = list.getItem(1);
		// {duration, position before} -> {position after, read after}
		Integer[][] cases = {{1000, 1000, 0, 0}, {1000, 0, 1000, 1}, {null, 5, 0, 0}, {null, 0, 1, 1}};
		// Each row is {duration, position before, position after, read after}. For example, {1000,
		// 0, 1000, 1} moves an unplayed item to its full duration and marks it read, while with a
		// null duration a position of 0 becomes 1 and 5 becomes 0.
		for (Integer[] c : cases) {
			item.setEnclosureDuration(c[0]);
			item.setEnclosureCurrentPosition(c[1]);
			// Read is seeded opposite to the expected result, so each case proves the flag flips.
			item.setIsRead(c[3] == 0);
			list.togglePlayed(1);
			settle(list);
			assertEquals(c[2], item.getEnclosureCurrentPosition());
			// The task must update both the item object and its database row.
			assertEquals(c[2], stored(item).getEnclosureCurrentPosition());
			assertEquals(c[3] == 1, stored(item).getIsRead());
		}
	}

	@Test
	public void deleteAllKeepsStarredAndProtectedFeedsAndUndoes() throws Exception {
		FeedArticleListFragment all = openAll();
		// This snapshot's size is what the undo must restore.
		List<FeedItem> before = app.database.getAllItems(1000, 0);
		FeedItem starred = before.get(0);
		app.database.setStar(starred.getFeedItemId(), true);
		// Built as an inner instance of the All list, so it acts on that fragment's rows.
		FeedArticleListFragment.DeleteAllTask task = all.new DeleteAllTask(null, true, false);
		task.execute();
		settle(all);
		for (FeedItem left : app.database.getAllItems(1000, 0)) {
			assertTrue(left.getIsStar() || left.getFeed().getFeedId() == 301);
		}
		// More than one survivor: besides the starred item, at least one item of feed 301.
		assertTrue(app.database.getAllItems(1000, 0).size() > 1);
		// The task keeps the removed items, which the undo re-inserts.
		assertFalse(task.items.isEmpty());
		activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		settle(all);
		assertEquals(before.size(), app.database.getAllItems(1000, 0).size());
		// Null adapter slots (header and ads) are filtered out before counting.
		assertEquals(before.size(), all.adapter.getItems().stream().filter(Objects::nonNull).count());
	}
}
