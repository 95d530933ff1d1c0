/*
 * Opens each list kind and checks ordering, header and ad slots, paging, search with its
 * suggestions, feed-link previews, sort and hide read, row taps and the toolbar title. ordered is
 * the shared check: it asserts dates run one way and ids are unique, then returns the rows. items
 * drops the null adapter slots used for the header and ads. startWith rebuilds the activity from
 * an intent and replaces the activity field, so later helpers act on the new one.
 */
package app.home;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.apostle.joshua.selman.messages.R;
import com.appyet.activity.MainActivity;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import app.home.adapter.FeedItemAdapter;
import feeds.FeedSiteServer;

/** The lists, paging, search, preview, sort and hide read, opening a row, the title. */
public class FeedListsTest extends FeedUiTestBase {

	private static List<FeedItem> items(FeedArticleListFragment list) {
		// Null adapter positions are the header and ad slots.
		return list.adapter.getItems().stream().filter(Objects::nonNull).collect(Collectors.toList());
	}

	private static List<Long> ids(FeedArticleListFragment list) {
		return items(list).stream().map(FeedItem::getFeedItemId).collect(Collectors.toList());
	}

	/** Newest first (or oldest first when asc), with no item twice. */
	private static List<FeedItem> ordered(FeedArticleListFragment list, boolean asc) {
		List<FeedItem> items = items(list);
		for (int i = 1; i < items.size(); i++) {
			// Neighbouring rows are compared, so equal dates are allowed.
			int cmp = items.get(i - 1).getPubDate().compareTo(items.get(i).getPubDate());
			assertTrue(asc ? cmp <= 0 : cmp >= 0);
		}
		// A page loaded twice would show up here as duplicate ids.
		assertEquals(items.size(), items.stream().map(FeedItem::getFeedItemId).distinct().count());
		return items;
	}

	private static List<String> titles(List<FeedItem> items) {
		return items.stream().map(FeedItem::getTitle).collect(Collectors.toList());
	}

	private String title() {
		return activity.getSupportActionBar().getTitle().toString();
	}

	/** Starts the app again as that intent starts it and returns the list it shows. */
	private FeedArticleListFragment startWith(Intent intent) throws InterruptedException {
		// Reassigning the field makes title and shown read the new activity.
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		return shown();
	}

	@Test
	public void eachListShowsItsItemsNewestFirstWithHeaderAndAdSlots() throws Exception {
		FeedArticleListFragment all = openAll();
		assertEquals(13, ordered(all, false).size());
		// The header slot, an ad slot after the first row, then one after every ten items.
		List<Integer> slots = new ArrayList<>();
		for (int i = 0; i < all.adapter.getItemCount(); i++) if (all.getItem(i) == null) slots.add(i);
		// With 13 items: the header at 0, one item at 1, an ad at 2, ten items at 3 to 12, an ad
		// at 13, and the last two items at 14 and 15.
		assertEquals(asList(0, 2, 13), slots);
		assertEquals(FeedItemAdapter.TYPE_HEADER, all.adapter.getItemViewType(0));
		assertEquals(FeedItemAdapter.TYPE_AD, all.adapter.getItemViewType(2));
		await(() -> all.recyclerView.findViewHolderForAdapterPosition(2) != null);
		// The ad slot renders as a text view reading "Ad".
		assertEquals("Ad", ((TextView) all.recyclerView.findViewHolderForAdapterPosition(2).itemView).getText());
		// {type, module id, guid, item count, feed ids}
		Object[][] lists = {{"Feed", 1L, "module-news", 8, asList(101L, 102L)}, {"Media", 2L, "module-podcast", 3, asList(201L)},
				{"FeedGroup", 4L, "module-highlights", 8, asList(101L, 201L)}, {"FeedQuery", 5L, "module-java", 3, asList(101L, 102L)}};
		// Each row is {type, module id, guid, item count, feed ids}; every item's feed must be
		// among the listed ids.
		for (Object[] l : lists) {
			List<FeedItem> items = ordered(open((String) l[0], (Long) l[1], (String) l[2]), false);
			assertEquals(l[3], items.size());
			assertTrue(((List<?>) l[4]).containsAll(items.stream().map(i -> i.getFeed().getFeedId()).collect(Collectors.toSet())));
		}
		FeedArticleListFragment downloads = open("Download", 6, "module-downloads");
		// The empty downloads module shows the empty view instead of the list.
		assertEquals(View.VISIBLE, downloads.emptyView.getVisibility());
		assertEquals(View.GONE, downloads.recyclerView.getVisibility());
	}

	@Test
	public void scrollingToTheEndLoadsPagesOfFiftyUntilAShortPage() throws Exception {
		Feed tech = app.database.getFeeds().get(0);
		List<FeedItem> extra = new ArrayList<>();
		// Item dates rise with i, one minute apart, so "Item 0" is the oldest.
		for (int i = 0; i < 120; i++) {
			FeedItem item = new FeedItem();
			item.setFeed(tech);
			item.setGuid("g" + i);
			item.setTitle("Item " + i);
			item.setPubDate(new Date(1_700_000_000_000L + i * 60_000L));
			extra.add(item);
		}
		app.database.insertItems(extra);
		FeedArticleListFragment list = open("Feed", 1, "module-news");
		// The first page holds 50 items.
		assertEquals(50, items(list).size());
		// A layout change (at 50 items) and a rotation (at 100) lay the list out again; paging goes on after the loaded rows.
		Runnable[] relayouts = {() -> list.changeLayout("LIST"), () -> {
			RuntimeEnvironment.setQualifiers("+land");
			activity.onConfigurationChanged(app.getResources().getConfiguration());
		}};
		// Totals after each scroll: 100, then 128 (8 seeded plus 120 extra). That last page brings
		// 28 items, fewer than 50, which sets endReached.
		int[] expected = {100, 128};
		for (int page = 0; page < 2; page++) {
			relayouts[page].run();
			int count = expected[page];
			// Scrolling to the last position triggers the next page.
			list.recyclerView.scrollToPosition(list.adapter.getItemCount() - 1);
			await(() -> items(list).size() == count);
		}
		assertTrue(list.endReached);
		// Newest first, the oldest of 128 rows sits at index 127.
		assertEquals("Item 0", ordered(list, false).get(127).getTitle());
		// Ad slots keep ten items apart across the pages.
		int run = 0;
		for (int i = 1; i < list.adapter.getItemCount(); i++) {
			if (list.getItem(i) != null) run++;
			else {
				// Every null slot is either the first ad at 2 or follows exactly ten items.
				assertTrue(i == 2 || run == 10);
				run = 0;
			}
		}
		list.recyclerView.scrollToPosition(list.adapter.getItemCount() - 1);
		// Once the end is reached, a further scroll loads nothing.
		settle(list);
		assertEquals(128, items(list).size());
	}

	@Test
	public void aSubmittedQueryListsMatchesAndIsOfferedAndRunAgain() throws Exception {
		open("Feed", 1, "module-news").onQueryTextSubmit("Java");
		FeedArticleListFragment search = shown();
		assertEquals("Java", title());
		assertEquals(3, ordered(search, false).size());
		for (FeedItem item : items(search)) assertTrue((item.getTitle() + item.getDescription()).contains("Java"));
		// All articles has no module: its search lists the same matches, and Back returns to it.
		FeedArticleListFragment all = openAll();
		all.onQueryTextSubmit("Java");
		FeedArticleListFragment fromAll = shown();
		// The search from All returns the same matches in the same order.
		assertEquals(ids(search), ids(fromAll));
		// Without a module, a layout picked from the menu changes nothing.
		fromAll.onOptionsItemSelected(new RoboMenuItem(R.id.menu_layout));
		shadowOf(Looper.getMainLooper()).idle();
		ListView layouts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Choice 4 is picked, but with no module there is nothing to store it on.
		layouts.performItemClick(layouts.getAdapter().getView(4, null, layouts), 4, 4);
		activity.onBackPressed();
		assertEquals(all, shown());

		// The app's suggestion provider, queried at the platform's search-suggest path.
		Uri suggestions = Uri.parse("content://" + app.getPackageName() + ".suggestion.provider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		String[] offered = new String[1];
		await(() -> {
			// Polls because the submitted query is recorded asynchronously; the typed prefix "Ja"
			// must offer "Java".
			try (Cursor c = app.getContentResolver().query(suggestions, null, " ?", new String[]{"Ja"}, null)) {
				return c.moveToFirst() && (offered[0] = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY))) != null;
			}
		});
		assertEquals("Java", offered[0]);
		// A search intent restarts the app straight into the results list.
		FeedArticleListFragment again = startWith(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, offered[0]));
		assertEquals("Java", title());
		assertEquals(ids(search), ids(again));
	}

	@Test
	public void aFeedLinkIsPreviewedWithoutBeingStored() throws Exception {
		int stored = app.database.getAllItems(1000, 0).size();
		FeedArticleListFragment preview = startWith(new Intent(Intent.ACTION_VIEW, Uri.parse(FeedSiteServer.BASE_URL + "science.xml")));
		// A preview takes its title from the URL's host.
		assertEquals("localhost", title());
		List<FeedItem> items = ordered(preview, false);
		assertEquals(asList("Coral reefs recover after a cool year", "Simulating galaxies on a laptop", "Why bees like blue flowers"), titles(items));
		// Previewed rows carry negative ids and are not stored, so the stored count is unchanged.
		assertEquals(new HashSet<>(asList(-1L, -2L, -3L)), items.stream().map(FeedItem::getFeedItemId).collect(Collectors.toSet()));
		assertEquals(stored, app.database.getAllItems(1000, 0).size());
		// Back from a row's page, the rows are still the preview's own.
		preview.onPause();
		// Pausing and resuming, as on return from a row's page, must not replace the preview rows.
		preview.onResume();
		settle(preview);
		assertEquals(titles(items), titles(ordered(preview, false)));

		// A media URL yields no items and shows the empty view.
		FeedArticleListFragment none = startWith(new Intent(Intent.ACTION_VIEW, Uri.parse(FeedSiteServer.BASE_URL + "media/a.wav")));
		assertEquals(View.VISIBLE, none.emptyView.getVisibility());
		assertEquals(View.GONE, none.recyclerView.getVisibility());
	}

	@Test
	public void sortAndHideReadFromTheMenu() throws Exception {
		FeedArticleListFragment list = open("Feed", 1, "module-news");
		shadowOf(activity).clickMenuItem(R.id.menu_sortby);
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The dialog offers as many choices as the sort entries array.
		assertEquals(activity.getResources().getTextArray(R.array.sortarticleby_entries).length, choices.getCount());
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
		settle(list);
		// Choice 1 orders oldest first, as ordered with asc true verifies.
		FeedItem oldest = ordered(list, true).get(0);

		// The oldest item is marked read in the database only; hide read then reloads.
		app.database.setRead(oldest, true);
		shadowOf(activity).clickMenuItem(R.id.menu_hide_read);
		settle(list);
		// The eight news items, minus the one read, leave seven.
		assertEquals(7, items(list).size());
		assertFalse(items(list).contains(oldest));
		FeedArticleListFragment again = open("Feed", 1, "module-news");
		// Reopening a module while read items are hidden shows the hint toast.
		assertEquals(activity.getString(R.string.read_hidden_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(items(again).stream().anyMatch(i -> i.getFeedItemId().equals(oldest.getFeedItemId())));
		shadowOf(activity).clickMenuItem(R.id.menu_show_read);
		settle(again);
		// Showing read items again puts the oldest back at the front.
		assertEquals(oldest.getFeedItemId(), ordered(again, true).get(0).getFeedItemId());
	}

	@Test
	public void tappingARowOpensItsLink() throws Exception {
		FeedArticleListFragment list = open("Feed", 1, "module-news");
		await(() -> list.recyclerView.findViewHolderForAdapterPosition(3) != null);
		list.recyclerView.findViewHolderForAdapterPosition(3).itemView.performClick();
		// A tap starts a view intent for the row's link.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(list.getItem(3).getLink(), opened.getDataString());
	}

	@Test
	public void theTitleShowsTheModuleName() throws Exception {
		open("Feed", 1, "module-news");
		assertEquals("News", title());
		// The title follows the shown module, and Back restores the earlier one.
		activity.openModule("Media", 2L, "module-podcast", true, false);
		shown();
		assertEquals("Sound Check", title());
		activity.onBackPressed();
		settle(shown());
		assertEquals("News", title());
	}
}
