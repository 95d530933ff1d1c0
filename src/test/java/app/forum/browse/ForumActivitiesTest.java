/*
 * Drives the sign-in, new-topic and search activities with Robolectric against the test forum
 * server. Each test checks the toasts, whether the activity finishes and with which result code,
 * and what the forum service holds afterwards.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.apostle.joshua.selman.messages.R;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.core.constant.types.DisplayMode;

/** Sign-in, new topic and search. */
public class ForumActivitiesTest extends ForumTestBase {

	/**
	 * Builds and sets up the activity with the module id plus one extra. Sign-in passes an empty
	 * key and value as filler.
	 */
	private <T extends Activity> T launch(Class<T> type, String key, String value) {
		Intent intent = new Intent(app, type).putExtra("ARG_MODULE_ID", MODULE).putExtra(key, value);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void wrongPasswordShowsTheServerMessageAndStays() throws Exception {
		ForumSignInActivity a = launch(ForumSignInActivity.class, "", "");
		fill(a, R.id.forum_user_name, "alice");
		fill(a, R.id.forum_password, "wrong");
		a.findViewById(R.id.forum_submit).performClick();
		// The submission runs in the background, so the server's refusal is awaited as the latest
		// toast instead of being asserted at once.
		await(() -> "Wrong username or password.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
		fill(a, R.id.forum_password, "alice-pw");
		a.findViewById(R.id.forum_submit).performClick();
		await(a::isFinishing);
		// A successful form finishes with result code 1, the code on which the list fragments
		// reload in the other tests.
		assertEquals(1, shadowOf(a).getResultCode());
		assertTrue(app.forumService.getForum(MODULE).isSignedIn());
	}

	@Test
	public void emptySubjectIsRefusedAndAPostReturnsResultOne() throws Exception {
		signIn("alice");
		ForumNewTopicActivity a = launch(ForumNewTopicActivity.class, "ARG_FORUM_ID", "f11");
		// The empty-subject toast is asserted without waiting, so the check must happen before any
		// request is made.
		a.findViewById(R.id.forum_submit).performClick();
		assertEquals(app.getString(R.string.forum_subject_required), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		fill(a, R.id.forum_subject, "Posted from the form");
		a.findViewById(R.id.forum_submit).performClick();
		await(a::isFinishing);
		assertEquals(1, shadowOf(a).getResultCode());
		// The new topic is expected first on page 0 of forum f11.
		assertEquals("Posted from the form", app.forumService.getTopics(MODULE, "f11", 0, 20, "").get(0).title);
	}

	@Test
	public void searchSubmitListsMatchesOrTheEmptyView() throws Exception {
		// Submitting a query from a browse topic list starts the search activity, and its intent
		// is then reused to build that activity.
		topics(DisplayMode.Browse, "f11").onQueryTextSubmit("sync");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());

		ForumSearchActivity a = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
		ForumTopicFragment found = loaded((ForumTopicFragment) a.getSupportFragmentManager().findFragmentById(R.id.forum_search_frame));
		assertEquals(1, found.adapter.getCount());
		assertEquals("t8", found.adapter.getItem(0).topicId);

		// A query with no matches must leave the adapter empty and show the empty view.
		a = launch(ForumSearchActivity.class, "ARG_SEARCH_QUERY", "no such words");
		ForumTopicFragment none = loaded((ForumTopicFragment) a.getSupportFragmentManager().findFragmentById(R.id.forum_search_frame));
		assertEquals(View.VISIBLE, none.emptyView.getVisibility());
		assertEquals(0, none.adapter.getCount());
	}
}
