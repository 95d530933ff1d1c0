/*
 * Tests the conversation box fragment: fallbacks in its rows, paging through the footer, reloads
 * by refresh and by result, coming back after leaving mid-load, the guest case and the
 * new-conversation form. The fragment is placed straight in the content frame with only the module
 * id argument, and each check waits for its load task to finish.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.apostle.joshua.selman.messages.R;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.core.common.BackgroundTask;
import forum.ForumServer;

/** The conversation box. */
public class ForumConversationTest extends ForumTestBase {

	/**
	 * Returns once the first load has finished, whether that load succeeded or failed.
	 */
	private ForumConversationBoxFragment inbox() throws InterruptedException {
		Bundle args = new Bundle();
		args.putLong("ARG_MODULE_ID", MODULE);
		ForumConversationBoxFragment f = new ForumConversationBoxFragment();
		f.setArguments(args);
		show(f);
		await(() -> f.loadTask != null && f.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
		return f;
	}

	@Test
	public void rowsFallBackToTheRawAuthorAndPagingEndsOnAShortPage() throws Exception {
		signIn("alice");
		ForumConversationBoxFragment f = inbox();
		assertEquals(3, f.adapter.getCount());
		assertFalse(f.hasMore);
		// Three rows make a short page, so paging stops and no footer is attached.
		assertEquals(0, shadowOf(f.listView).getFooterViews().size());
		View cv1 = f.adapter.getView(0, null, f.listView);
		assertEquals("bob", text(cv1, R.id.conversationauthor));
		assertEquals("Meetup on Friday", text(cv1, R.id.conversationtitle));
		View cv2 = f.adapter.getView(1, null, f.listView);
		// The second row hides its title, and the third row shows the author value exactly as the
		// server sent it.
		assertEquals(View.GONE, cv2.findViewById(R.id.conversationtitle).getVisibility());
		assertEquals("carol", text(cv2, R.id.conversationauthor));
		assertEquals("9", text(f.adapter.getView(2, null, f.listView), R.id.conversationauthor));

		// Position 1 maps to conversation cv1, the first row after the header.
		f.listView.performItemClick(null, 1, 0);
		assertEquals("http://localhost:8766/forum/conversation/cv1", shadowOf(app).getNextStartedActivity().getDataString());
	}

	/**
	 * Twenty conversations fill a whole page, so the box reports that more pages exist.
	 */
	private void twentyNotes() throws Exception {
		signIn("alice");
		for (int i = 0; i < 20; i++) {
			assertTrue(app.forumService.newConversation(MODULE, new String[] {"bob"}, "Note " + i, "text").success);
		}
	}

	@Test
	public void scrollingToTheFooterLoadsTheNextPageAndRefreshStartsOver() throws Exception {
		twentyNotes();
		ForumConversationBoxFragment f = inbox();
		assertEquals(20, f.adapter.getCount());
		assertTrue(f.hasMore);
		// Seeded afresh, the stand-in forgets the sign-in: the next page fails and the rows loaded stay.
		ForumServer.start();
		tapFooter(f.listView, f.footerView);
		// Exactly one toast is expected, for the failed page.
		await(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(View.VISIBLE, f.listView.getVisibility());
		// After the reseed the box holds its three seeded rows plus twenty new ones: 20 on the
		// first page and 3 on the next, 23 in all.
		twentyNotes();
		// Jumping to the top and then near the end lets the list's scroll listener ask for the
		// next page, this time without a tap.
		f.listView.setSelection(0);
		f.listView.setSelection(f.listView.getCount() - 2);
		await(() -> f.adapter.getCount() == 23 && f.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
		assertFalse(f.hasMore);

		f.listView.setSelection(0);
		f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		// Refresh empties the adapter at once, before the new first page arrives.
		assertEquals(0, f.adapter.getCount());
		await(() -> f.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
		assertEquals(20, f.adapter.getCount());
		// Newest first: the last note sent heads the list.
		assertEquals("Note 19", f.adapter.getItem(0).title);
		// After the refresh, and after a reload by result 1, the later page loads again.
		for (int reload = 0; reload < 2; reload++) {
			if (reload == 1) {
				f.listView.setSelection(0);
				// Result code 1 reloads from the first page, after which paging must work again.
				f.onActivityResult(8, 1, null);
				await(() -> f.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED && f.adapter.getCount() == 20);
			}
			f.listView.setSelection(f.listView.getCount() - 2);
			await(() -> f.adapter.getCount() == 23 && f.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
		}
	}

	@Test
	public void leavingDuringTheFirstLoadAndComingBackShowsTheRows() throws Exception {
		signIn("alice");
		Bundle args = new Bundle();
		args.putLong("ARG_MODULE_ID", MODULE);
		ForumConversationBoxFragment f = new ForumConversationBoxFragment();
		f.setArguments(args);
		// Opened as the navigation opens it, then News is opened before the first page arrives.
		synchronized (ForumServer.class) {
			// Holding the server lock keeps the first page from arriving while the box is replaced
			// by the news module.
			activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, f).addToBackStack(null).commit();
			shadowOf(Looper.getMainLooper()).idle();
			activity.openModule("Feed", 1L, "module-news", true, true);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// loadTask may still be null if loading had not started before the box was left.
		await(() -> f.loadTask == null || f.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
		activity.onBackPressed();
		// Going back must show the rows from the load that completed while the box was hidden.
		await(() -> f.adapter != null && f.listView.getVisibility() == View.VISIBLE);
		assertEquals(3, f.adapter.getCount());
	}

	@Test
	public void guestSeesTheServerMessage() throws Exception {
		ForumConversationBoxFragment f = inbox();
		// A guest gets the server's refusal as a toast and sees the empty view.
		assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, f.emptyView.getVisibility());
		// Without a sign-in, the new-conversation menu opens the sign-in screen instead of the
		// form.
		f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
		assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newConversationRefusesNoRecipientAndItsResultReloadsTheList() throws Exception {
		signIn("alice");
		ForumConversationBoxFragment f = inbox();
		f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ForumNewConversationActivity.class.getName(), started.intent.getComponent().getClassName());

		ForumNewConversationActivity a = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent).setup().get();
		((EditText) a.findViewById(R.id.forum_subject)).setText("Lunch");
		a.findViewById(R.id.forum_submit).performClick();
		// A missing recipient is refused at once; an unknown name goes to the server, whose
		// refusal names that user.
		assertEquals(app.getString(R.string.forum_recipient_required), ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.forum_recipients)).setText("bob, zed");
		a.findViewById(R.id.forum_submit).performClick();
		await(() -> "No such user: zed".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) a.findViewById(R.id.forum_recipients)).setText("bob");
		a.findViewById(R.id.forum_submit).performClick();
		await(a::isFinishing);

		// The form's result is handed back to the main activity, which must pass it on to the box
		// so the list reloads.
		shadowOf(activity).receiveResult(started.intent, shadowOf(a).getResultCode(), null);
		await(() -> f.adapter.getCount() == 4 && f.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
		assertEquals("Lunch", f.adapter.getItem(0).title);
	}
}
