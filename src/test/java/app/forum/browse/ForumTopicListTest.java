/*
 * Tests the topic list fragment in its display modes. It covers ordering and paging of a forum's
 * topics, row marks, unread colouring, taps and long-press menus, option menus, the new-topic
 * button, bar hiding on scroll, the subscribed list with its forum rows, and the lists tied to the
 * signed-in user. Most tests open forum f11 in Browse mode through topics() and compare the ids,
 * counts and views that the adapter builds.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.apostle.joshua.selman.messages.R;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.view.observablescrollview.ScrollState;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.core.constant.types.DisplayMode;
import app.core.data.forum.ForumListItem;
import forum.ForumServer;

/** Issues 6 and 7: the topic lists. */
public class ForumTopicListTest extends ForumTestBase {

	/**
	 * Forum rows are identified by their forum id and topic rows by their topic id, so a mixed
	 * list compares as one list of ids.
	 */
	private static List<String> ids(ForumTopicFragment f) {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < f.adapter.getCount(); i++) {
			ForumListItem item = f.adapter.getItem(i);
			ids.add(item.type == ForumListItem.ItemType.Forum ? item.forumId : item.topicId);
		}
		return ids;
	}

	/** Scrolls to the footer: the list's own scroll listener asks for the next page. */
	private void scrollToEnd(ForumTopicFragment f) throws InterruptedException {
		int total = f.listView.getCount();
		// Calls the listener directly with the last five positions visible, as if the user had
		// scrolled to the end.
		shadowOf(f.listView).getOnScrollListener().onScroll(f.listView, total - 5, 5, total);
		loaded(f);
	}

	@Test
	public void announcementsAndStickiesLeadThenPagesUntilAShortOne() throws Exception {
		ForumTopicFragment f = topics(DisplayMode.Browse, "f11");
		// The first page holds 24 rows, and each further page adds 20 until a page of a single row
		// ends paging at 45.
		assertEquals(List.of("t1", "t2", "t3", "t4", "t5", "t6"), ids(f).subList(0, 6));
		assertEquals(24, f.adapter.getCount());
		tapFooter(f.listView, f.footerView);
		loaded(f);
		assertEquals(44, f.adapter.getCount());
		assertTrue(f.hasMore);
		// With the server stopped, the page request from the scroll fails; the finally block
		// restarts the server.
		ForumServer.stop();
		try {
			scrollToEnd(f);
		} finally {
			ForumServer.start();
		}
		// The rows stay, and the page that failed is asked for again on the next scroll.
		assertEquals(View.VISIBLE, f.listView.getVisibility());
		scrollToEnd(f);
		// The retried page has only one row, fewer than a full page, so hasMore turns false and
		// the footer is removed.
		assertEquals(45, f.adapter.getCount());
		assertFalse(f.hasMore);
		assertEquals(0, shadowOf(f.listView).getFooterViews().size());
		// A refresh and a reload by result 1 start from the first page and page on again, footer included.
		Runnable[] reloads = {() -> f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh)), () -> f.onActivityResult(4, 1, null)};
		for (Runnable reload : reloads) {
			reload.run();
			loaded(f);
			assertEquals(24, f.adapter.getCount());
			assertEquals(1, f.listView.getFooterViewsCount());
			scrollToEnd(f);
			scrollToEnd(f);
			assertEquals(45, f.adapter.getCount());
		}
	}

	@Test
	public void rowsShowAuthorFallbackMarksAndTime() throws Exception {
		ForumTopicFragment f = topics(DisplayMode.Browse, "f11");
		// Adapter position 5 is the sixth topic, t6; rows are built through getView rather than
		// read from the list's children.
		View t6 = f.adapter.getView(5, null, f.listView);
		assertEquals("carol", text(t6, R.id.topicauthor));
		assertTrue(t6.findViewById(R.id.topictime).getVisibility() == View.VISIBLE);
		// The time on t6 contains a colon, while the time on the announcement row must not.
		assertTrue(text(t6, R.id.topictime).contains(":"));
		View t9 = f.adapter.getView(8, null, f.listView);
		// Strike-through on the title marks the ninth topic.
		assertNotEquals(0, ((TextView) t9.findViewById(R.id.topictitle)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
		View t1 = f.adapter.getView(0, null, f.listView);
		assertEquals(View.VISIBLE, t1.findViewById(R.id.topic_ann).getVisibility());
		assertFalse(text(t1, R.id.topictime).contains(":"));
		assertEquals(View.VISIBLE, f.adapter.getView(2, null, f.listView).findViewById(R.id.topic_sticky).getVisibility());
		// The seventh topic shows the view with id close.
		assertEquals(View.VISIBLE, f.adapter.getView(6, null, f.listView).findViewById(R.id.close).getVisibility());
	}

	@Test
	public void unreadColouringOnlyForSignedInUser() throws Exception {
		// Colours are compared as ints resolved from the app's resources against each row title's
		// current text colour.
		int title = app.getResources().getColor(R.color.theme_light_title);
		ForumTopicFragment guest = topics(DisplayMode.Browse, "f11");
		assertEquals(title, ((TextView) guest.adapter.getView(5, null, guest.listView).findViewById(R.id.topictitle)).getCurrentTextColor());
		signIn("alice");
		ForumTopicFragment alice = topics(DisplayMode.Browse, "f11");
		// t5 is read by alice (no new post): footer colour; t6 is not: title colour
		assertEquals(app.getResources().getColor(R.color.theme_light_footer),
				((TextView) alice.adapter.getView(4, null, alice.listView).findViewById(R.id.topictitle)).getCurrentTextColor());
		assertEquals(title, ((TextView) alice.adapter.getView(5, null, alice.listView).findViewById(R.id.topictitle)).getCurrentTextColor());
	}

	@Test
	public void tapOpensTheTopicPage() throws Exception {
		ForumTopicFragment f = topics(DisplayMode.Browse, "f11");
		// List position 5 is adapter item 4, topic t5, because the list has one header row before
		// the topics.
		f.listView.performItemClick(null, 5, 0);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("http://localhost:8766/forum/forum/f11/topic/t5/app-does-not-start", intent.getDataString());
	}

	/** A long-press menu entry, dispatched by the activity to the fragments that take menus. */
	private void longPress(int listPosition, int menuId) {
		// getMenuInfo is overridden so the selected item carries the chosen list position, which a
		// real long press would supply.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, listPosition, 0);
		activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(menuId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	private boolean subscribed(String topicId) {
		try {
			// The cache is reset on every poll so each check reads the subscription afresh; any
			// error counts as not subscribed, so await keeps polling.
			app.forumService.resetSubscribedTopics(MODULE);
			return app.forumService.getSubscribedTopics(MODULE, 0, 20).stream().anyMatch(t -> t.topicId.equals(topicId));
		} catch (Exception ex) {
			return false;
		}
	}

	@Test
	public void shareAndToggleSubscribe() throws Exception {
		signIn("alice");
		ForumTopicFragment f = topics(DisplayMode.Browse, "f11");
		// List position 6 is t6, and the share text starts with its title followed by a link.
		longPress(6, R.id.menu_share);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Question from a removed account\n\nhttp://"));

		// Subscribing runs in the background, so the outcome is polled through the service.
		longPress(2, R.id.menu_toggle_subscribe);
		await(() -> subscribed("t2"));

		// Position 9 must be on screen before its long press, and await confirms the scroll took
		// effect.
		f.listView.setSelection(9);
		await(() -> f.listView.getFirstVisiblePosition() == 9);
		// The refusal still shows when the list was left before it arrived.
		synchronized (ForumServer.class) {
			// Under the server lock, the toggle's request is held back while the list is replaced
			// by an empty fragment.
			longPress(9, R.id.menu_toggle_subscribe);
			show(new Fragment());
		}
		await(() -> "This topic was deleted.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void menuRules() throws Exception {
		ForumTopicFragment browse = topics(DisplayMode.Browse, "f11");
		MenuBuilder menu = new MenuBuilder(activity);
		browse.onCreateOptionsMenu(menu, activity.getMenuInflater());
		assertTrue(menu.findItem(R.id.menu_search).isVisible());
		assertTrue(menu.findItem(R.id.menu_new_thread).isVisible());
		ContextMenuBuilder context = new ContextMenuBuilder(activity);
		browse.onCreateContextMenu(context, browse.listView, new AdapterView.AdapterContextMenuInfo(null, 5, 0));
		// The context menu header is the row's title: list position 5 is adapter item 4.
		assertEquals(browse.adapter.getItem(4).title, context.getHeaderTitle().toString());
		// A guest gets no subscribe toggle.
		assertFalse(context.findItem(R.id.menu_toggle_subscribe).isVisible());

		// Turning off guest_search in the forum config hides search for the guest, and the
		// timeline also shows no new-thread item.
		app.forumService.getForum(MODULE).config.put("guest_search", false);
		ForumTopicFragment timeline = topics(DisplayMode.Timeline, null);
		menu = new MenuBuilder(activity);
		timeline.onCreateOptionsMenu(menu, activity.getMenuInflater());
		assertFalse(menu.findItem(R.id.menu_search).isVisible());
		assertFalse(menu.findItem(R.id.menu_new_thread).isVisible());
	}

	@Test
	public void newTopicNeedsSignInAndItsResultReloadsTheList() throws Exception {
		ForumTopicFragment f = topics(DisplayMode.Browse, "f11");
		// For a guest the button opens sign-in; once signed in, it starts the new-topic form for a
		// result, carrying the forum id.
		f.fab.performClick();
		assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		signIn("alice");
		f.fab.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ForumNewTopicActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("f11", intent.getStringExtra("ARG_FORUM_ID"));
		// The topic is posted through the service directly, and result code 1 then makes the
		// fragment reload its first page.
		assertTrue(app.forumService.newTopic(MODULE, "f11", "Brand new", "Body").success);
		f.onActivityResult(4, 1, null);
		loaded(f);
		// The new topic lands at adapter position 4, behind the four rows that stay ahead of
		// ordinary topics, and the first page stays at 24 rows.
		assertEquals("Brand new", f.adapter.getItem(4).title);
		assertEquals(24, f.adapter.getCount());
	}

	@Test
	public void scrollingHidesAndShowsTheBars() throws Exception {
		ForumTopicFragment f = topics(DisplayMode.Browse, "f11");
		// UP, a drag that scrolled further, hides the toolbar, and DOWN shows it again.
		f.onUpOrCancelMotionEvent(ScrollState.UP);
		assertFalse(activity.isToolbarVisible());
		f.onUpOrCancelMotionEvent(ScrollState.DOWN);
		assertTrue(activity.isToolbarVisible());
	}

	@Test
	public void subscribedListsForumsFirstAndOpensTheirLevels() throws Exception {
		signIn("alice");
		ForumTopicFragment f = topics(DisplayMode.Subscribed, null);
		// Subscribed forums come before subscribed topics.
		assertEquals(List.of("f11", "f121", "f12", "t5", "t7"), ids(f));
		ForumTopicRootFragment root = (ForumTopicRootFragment) f.getParentFragment();
		// List position 2 is f121, which opens a topic list in the root's topic frame.
		f.listView.performItemClick(null, 2, 0);
		await(() -> root.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame) != f);
		ForumTopicFragment android = loaded((ForumTopicFragment) root.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame));
		assertEquals(List.of("t48"), ids(android));
		activity.onBackPressed();
		// Back must return to this same subscribed list fragment, not a new instance.
		await(() -> root.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame) == f);

		// A forum with sub-forums opens its levels over the list; their long-press menus act on their own rows.
		f.listView.performItemClick(null, 3, 0);
		await(() -> root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) instanceof ForumBrowseFragment);
		ForumBrowseFragment projects = (ForumBrowseFragment) root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
		await(() -> projects.adapter != null);
		// Position 2 is the second row of the level, counting the header.
		projects.listView.performItemClick(null, 2, 0);
		await(() -> root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) instanceof ForumTopicFragment);
		loaded((ForumTopicFragment) root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame));
		// The share has to act on the topic list shown in the browse frame, not on the subscribed
		// list underneath it.
		longPress(1, R.id.menu_share);
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Gradle or Maven?"));
		activity.onBackPressed();
		activity.onBackPressed();
		// Two backs close the topic list and the level, and the subscribed list must be shown
		// again.
		await(() -> root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) == null && !f.isHidden());

		// refresh asks the server again instead of the cached subscribed pages
		app.forumService.getForum(MODULE).subscribedTopics.values().forEach(List::clear);
		// With the cached pages emptied, the same ids can only come back from a new request.
		f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		loaded(f);
		assertEquals(List.of("f11", "f121", "f12", "t5", "t7"), ids(f));
	}

	@Test
	public void userListsOfTheSignedInUser() throws Exception {
		// For a guest, the user list fails with the server's message and shows the empty view.
		ForumTopicFragment guest = topics(DisplayMode.StartedBy, null);
		assertEquals("No such user.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, guest.emptyView.getVisibility());
		signIn("alice");
		assertEquals(List.of("t7", "t46", "t2", "t1"), ids(topics(DisplayMode.StartedBy, null)));
		assertEquals(List.of("t5", "t7", "t48", "t1"), ids(topics(DisplayMode.RepliedBy, null)));
		// Only the first three unread ids are pinned here, and the participated list is checked by
		// count alone.
		assertEquals(List.of("t6", "t7", "t50"), ids(topics(DisplayMode.Unread, null)).subList(0, 3));
		assertEquals(6, ids(topics(DisplayMode.Participated, null)).size());
		// The timeline fills one page of 20 rows.
		assertEquals(20, topics(DisplayMode.Timeline, null).adapter.getCount());
	}
}
