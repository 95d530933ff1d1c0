/*
 * Drives the item menus as a user would, through the bottom sheet opened by a long press or
 * showItemMenu, and through the framework context-menu callbacks. Most actions are checked twice:
 * stored reads the database row, and reloaded reloads the list and finds the row by feed item id.
 * An action must therefore both persist and survive a reload. Further tests cover mark-all-read
 * for each list type, delete-all-read behind its confirm dialog, the navigation unread counts, and
 * unsubscribing, which returns to the list opened before.
 */
package app.home;

import static app.home.FeedItemActionsTest.ENTRIES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.apostle.joshua.selman.messages.R;
import com.appyet.activity.MainActivity;
import com.appyet.context.Settings;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.ui.ThemedBottomSheetDialog;
import app.ui.menu.BottomSheetMenuView;
import feeds.FeedSiteServer;

/** The item menus and the read, star, channel, delete, mark-all and unsubscribe actions. */
public class FeedItemMenuTest extends FeedUiTestBase {

	@Test
	public void longPressShowsSheetPreviewNoneAndContextMenuWorks() throws Exception {
		FeedArticleListFragment news = open("Feed", 1, "module-news");
		// The row must be bound before it can be long-pressed; a null holder would throw.
		await(() -> news.recyclerView.findViewHolderForAdapterPosition(1) != null);
		// Reset so getLatestDialog returns only the dialog this press opens.
		ShadowDialog.reset();
		news.recyclerView.findViewHolderForAdapterPosition(1).itemView.performLongClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet instanceof ThemedBottomSheetDialog && sheet.isShowing());
		// The entry's parent shows entries render as sheet rows rather than a popup menu.
		assertTrue(sheet.findViewById(R.id.feeditem_context_menu_toggle_star).getParent() instanceof BottomSheetMenuView);
		// The context-menu path, on a feed that forbids delete.
		FeedArticleListFragment classics = open("Feed", 3, "module-classics");
		FeedItem item = classics.getItem(1);
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(classics.recyclerView, 1, 1);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// The menu info is attached before onCreateContextMenu so the fragment can read the row
		// position from the menu.
		menu.setCurrentMenuInfo(info);
		classics.onCreateContextMenu(menu, classics.recyclerView, info);
		assertEquals(item.getTitle(), menu.getHeaderTitle().toString());
		// On this path delete is built but hidden, whereas the sheet path leaves it out entirely.
		assertFalse(menu.findItem(R.id.feeditem_context_menu_delete).isVisible());
		// A true return means the fragment handled the entry.
		assertTrue(classics.onContextItemSelected(menu.findItem(R.id.feeditem_context_menu_toggle_read)));
		settle(classics);
		assertTrue(stored(item).getIsRead() && reloaded(classics, item).getIsRead());
		// A feed link viewed from outside lists its items, with no item menu.
		MainActivity viewer = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(FeedSiteServer.BASE_URL + "tech.xml"))).setup().get();
		// A view intent for a feed URL starts a separate activity whose content frame holds the
		// preview list.
		FeedArticleListFragment preview = (FeedArticleListFragment) viewer.getSupportFragmentManager()
				.findFragmentByTag("ContentFrameFragment");
		await(() -> preview.adapter != null && preview.loadItemsTask == null);
		assertNotNull(preview.getItem(1));
		// Preview rows exist, but showItemMenu shows none of the entries, or no dialog at all.
		assertTrue(menuIds(preview, 1, ENTRIES).isEmpty());
	}

	@Test
	public void starringMarksUnreadWithTheSetting() throws Exception {
		// commit writes synchronously, so the fragment opened next already sees the setting.
		app.getSharedPreferences(Settings.PREFS, 0).edit().putBoolean(Settings.KEY_UNREAD_ON_STAR, true).commit();
		FeedArticleListFragment news = open("Feed", 1, "module-news");
		FeedItem item = news.getItem(1);
		app.database.setRead(item, true);
		// Database and item object are both set read so the starting state agrees.
		item.setIsRead(true);
		pick(news, 1, R.id.feeditem_context_menu_toggle_star);
		FeedItem row = reloaded(news, item);
		assertTrue(row.getIsStar() && !row.getIsRead());
		assertTrue(stored(item).getIsStar() && !stored(item).getIsRead());
		// After a reload the row can be a new object at another position, so its index is looked
		// up again.
		pick(news, news.adapter.getItems().indexOf(row), R.id.feeditem_context_menu_toggle_star);
		assertFalse(reloaded(news, item).getIsStar() || stored(item).getIsStar());
	}

	@Test
	public void toggleReadUpdatesUnreadCountsInNavigation() throws Exception {
		FeedArticleListFragment news = open("Feed", 1, "module-news");
		// Baseline unread count for module 1 before one item is marked.
		int unread = app.database.getUnreadCount(1L);
		FeedItem item = news.getItem(1);
		pick(news, 1, R.id.feeditem_context_menu_toggle_read);
		assertTrue(stored(item).getIsRead() && reloaded(news, item).getIsRead());
		assertEquals(unread - 1, app.database.getUnreadCount(1L));
		// The navigation lists All, then the modules in id order.
		ListView nav = activity.findViewById(R.id.nav_list);
		// Index 0 of the navigation is All and modules follow in id order, so the module id
		// doubles as its index. The label carries the count in parentheses only when it is above
		// zero, for example a module with 7 unread shows its name plus " (7)".
		for (Module module : app.database.getModules()) {
			int count = app.database.getUnreadCount(module.getModuleId());
			assertTrue(nav.getAdapter().getItem(module.getModuleId().intValue())
					.equals(count > 0 ? module.getName() + " (" + count + ")" : module.getName()));
		}
	}

	@Test
	public void goToChannelOpensTheItemsModule() throws Exception {
		// Two mixed list types, each as {type, module id as text, guid}.
		String[][] lists = {{"FeedGroup", "4", "module-highlights"}, {"FeedQuery", "5", "module-java"}};
		for (String[] l : lists) {
			FeedArticleListFragment list = open(l[0], Long.parseLong(l[1]), l[2]);
			FeedItem item = list.getItem(1);
			pick(list, 1, R.id.feeditem_context_menu_goto_channel);
			// Go to channel replaces the content fragment, so it is looked up again.
			FeedArticleListFragment channel = content();
			await(() -> channel.adapter != null && channel.loadItemsTask == null);
			assertEquals(item.getFeed().getModuleId(), channel.moduleId);
			assertNotNull(row(channel, item));
		}
	}

	@Test
	public void deleteRemovesRowAtOnceAndUndoBringsItBack() throws Exception {
		FeedArticleListFragment news = open("Feed", 1, "module-news");
		FeedItem item = news.getItem(1);
		pick(news, 1, R.id.feeditem_context_menu_delete);
		// The row is already gone once the pick has settled, before any reload.
		assertEquals(null, row(news, item));
		assertTrue(stored(item).getIsDeleted());
		// Snackbar text is the deleted count followed by the deleted string, as in "1 " plus the
		// string.
		assertEquals("1 " + activity.getString(R.string.deleted), snackbarText());
		activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		settle(news);
		assertFalse(stored(item).getIsDeleted());
		assertNotNull(reloaded(news, item));
		// The classic feed forbids delete: its item stays.
		FeedArticleListFragment classics = open("Feed", 3, "module-classics");
		FeedItem kept = classics.getItem(1);
		// Called directly because the sheet never offers delete for this feed.
		classics.deleteItem(1);
		settle(classics);
		assertFalse(stored(kept).getIsDeleted());
		assertNotNull(reloaded(classics, kept));
	}

	@Test
	public void markAllReadAsksFirstThenMarksByListType() throws Exception {
		// FeedQuery: the dialog asks first; then its query's items are marked.
		FeedArticleListFragment java = open("FeedQuery", 5, "module-java");
		// Baseline for module 1, which shares feeds with the query.
		int news = app.database.getUnreadCount(1L);
		java.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_all_read));
		settle(java);
		// Picking the entry only opens the dialog; nothing is marked before the positive button.
		assertTrue(app.database.getUnreadCount(5L) > 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(java);
		assertEquals(0, app.database.getUnreadCount(5L));
		// Module 1 loses only the query's matches, so its unread count drops but stays above zero.
		assertTrue(app.database.getUnreadCount(1L) > 0 && app.database.getUnreadCount(1L) < news);
		// Without the confirm setting: a FeedGroup marks its feeds only.
		app.getSharedPreferences(Settings.PREFS, 0).edit().putBoolean(Settings.KEY_CONFIRM_MARK_ALL_READ, false).commit();
		// With confirmation off, the menu entry marks at once without a dialog.
		FeedArticleListFragment group = open("FeedGroup", 4, "module-highlights");
		group.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_all_read));
		settle(group);
		assertEquals(0, app.database.getUnreadCount(4L));
		assertTrue(group.adapter.getItems().stream().allMatch(i -> i == null || i.getIsRead()));
		// Module 1 keeps unread items, so only the group's own items were marked.
		assertTrue(app.database.getUnreadCount(1L) > 0);
		// A search marks its matches, not the whole module it was opened from.
		open("Feed", 1, "module-news").onQueryTextSubmit("Java");
		// Submitting a query replaces the content fragment with the results list.
		FeedArticleListFragment search = shown();
		search.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_all_read));
		settle(search);
		assertTrue(app.database.searchItems("Java", 100, 0).stream().allMatch(FeedItem::getIsRead));
		assertTrue(app.database.getUnreadCount(1L) > 0);
		// Any other list marks the items it loaded.
		FeedArticleListFragment all = openAll();
		all.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_all_read));
		settle(all);
		assertTrue(app.database.getAllItems(1000, 0).stream().allMatch(FeedItem::getIsRead));
		assertTrue(all.adapter.getItems().stream().allMatch(i -> i == null || i.getIsRead()));
	}

	@Test
	public void deleteAllReadKeepsUnreadStarredAndProtected() throws Exception {
		FeedArticleListFragment all = openAll();
		List<FeedItem> items = app.database.getAllItems(1000, 0);
		// Items at even indices are marked read.
		for (int i = 0; i < items.size(); i += 2) {
			app.database.setRead(items.get(i), true);
		}
		// Item 0 is read but starred, so it must survive.
		app.database.setStar(items.get(0).getFeedItemId(), true);
		all.onOptionsItemSelected(new RoboMenuItem(R.id.menu_deleteallread));
		// The delete only starts from the dialog's confirm button.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
		settle(all);
		int deleted = 0;
		for (int i = 0; i < items.size(); i++) {
			FeedItem item = items.get(i);
			// An item is deleted only when it is read (even index), not starred (index above 0)
			// and not in feed 301. For example, index 2 of another feed is deleted, while index 1
			// stays because it is unread.
			boolean gone = i % 2 == 0 && i > 0 && item.getFeed().getFeedId() != 301;
			assertEquals(gone, stored(item).getIsDeleted());
			assertEquals(gone, row(all, item) == null);
			deleted += gone ? 1 : 0;
		}
		assertTrue(deleted > 0);
		assertEquals(deleted + " " + activity.getString(R.string.deleted), snackbarText());
	}

	@Test
	public void unsubscribeDropsTheModuleAndGoesBack() throws Exception {
		FeedArticleListFragment news = open("Feed", 1, "module-news");
		// Opened over news; after unsubscribing, the content frame must show news again.
		activity.openModule("Feed", 3L, "module-classics", true, false);
		// Waits until the new fragment has replaced news and finished loading.
		await(() -> content() != news && content().adapter != null && content().loadItemsTask == null);
		FeedArticleListFragment classics = content();
		// Rebuilds the toolbar menu so the entry's visibility reflects this module.
		activity.invalidateOptionsMenu();
		settle(classics);
		assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_unsubscribe).isVisible());
		// The toolbar entry is hidden here, but the dialog can still be shown directly.
		classics.showUnsubscribeDialog();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
		await(() -> content() == news);
		// Both the module and its items are gone.
		assertTrue(app.database.getModules().stream().noneMatch(m -> m.getModuleId() == 3L));
		assertTrue(app.database.getModuleItems(3L, 100, 0).isEmpty());
	}

	/** Picks an entry of the row's bottom-sheet menu and waits for its task. */
	private void pick(FeedArticleListFragment list, int position, int id) throws InterruptedException {
		list.showItemMenu(position);
		// Requires the sheet just opened by showItemMenu to be the latest dialog.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		settle(list);
	}

	/** The item's row after a reload of the list, or null. */
	private FeedItem reloaded(FeedArticleListFragment list, FeedItem item) throws InterruptedException {
		list.reloadItems();
		settle(list);
		return row(list, item);
	}

	/** The item's row in the list, or null. */
	private static FeedItem row(FeedArticleListFragment list, FeedItem item) {
		// Matches by feed item id because a reload builds new objects; null header and ad slots
		// are skipped.
		return list.adapter.getItems().stream().filter(i -> i != null && i.getFeedItemId().equals(item.getFeedItemId()))
				.findFirst().orElse(null);
	}

	private FeedArticleListFragment content() {
		// The activity keeps its current list under this tag in the content frame.
		return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
	}

	private String snackbarText() {
		return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
	}
}
