/*
 * Walks the forum tree as MainActivity shows it. Opening the forum module puts a browse root
 * fragment in the content frame, and its child frame holds one browse fragment per level. Helpers
 * find the current level, read its titles and tap rows by title. The tests cover descending, back
 * navigation, link rows, re-parented top forums and refreshes against a stopped server.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.apostle.joshua.selman.messages.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.core.common.BackgroundTask;
import app.core.data.forum.Forum;
import app.core.data.forum.SubForum;
import forum.ForumServer;

/** The forum tree. */
public class ForumBrowseTest extends ForumTestBase {

	/**
	 * Set as a side effect of current(), so it holds the root last seen.
	 */
	private ForumBrowseRootFragment root;

	private ForumBrowseFragment open() throws InterruptedException {
		activity.openModule("Forum", MODULE, "module-forum", true, false);
		await(() -> current() instanceof ForumBrowseFragment && ((ForumBrowseFragment) current()).adapter != null);
		return (ForumBrowseFragment) current();
	}

	private androidx.fragment.app.Fragment current() {
		androidx.fragment.app.Fragment content = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
		// Returns null while another fragment fills the content frame, so callers polling through
		// await keep waiting.
		if (!(content instanceof ForumBrowseRootFragment)) return null;
		root = (ForumBrowseRootFragment) content;
		return root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
	}

	private static List<String> titles(ForumBrowseFragment f) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < f.adapter.getCount(); i++) titles.add(f.adapter.getItem(i).title);
		return titles;
	}

	/** Tap the row with this title (list position counts the spacer header) and wait for the next screen. */
	private void tap(ForumBrowseFragment f, String title) throws InterruptedException {
		// For an unknown title, indexOf returns -1, which becomes position 0, the spacer header.
		int position = titles(f).indexOf(title) + 1;
		f.listView.performItemClick(null, position, 0);
		// Done once a different fragment shows and, if it is another level, has its adapter; a
		// topic list is accepted at once.
		await(() -> current() != f && (!(current() instanceof ForumBrowseFragment)
				|| ((ForumBrowseFragment) current()).adapter != null));
	}

	@Test
	public void levelsOpenWithSelfRowAndBackGoesUpOneLevel() throws Exception {
		ForumBrowseFragment top = open();
		assertEquals(List.of("General", "Off Topic"), titles(top));
		tap(top, "General");
		ForumBrowseFragment general = (ForumBrowseFragment) current();
		assertEquals(List.of("Welcome", "Help Desk", "Projects", "Project Site"), titles(general));
		tap(general, "Projects");
		ForumBrowseFragment projects = (ForumBrowseFragment) current();
		// A level with its own topics lists itself first, so tapping that self row opens its topic
		// list (f12) instead of going deeper.
		assertEquals(List.of("Projects", "Android", "Servers"), titles(projects));
		tap(projects, "Projects");
		ForumTopicFragment topics = loaded((ForumTopicFragment) current());
		assertEquals("f12", topics.forumId);

		// Back pops one child level at a time; after three backs the top level shows and the child
		// back stack is empty.
		activity.onBackPressed();
		await(() -> current() instanceof ForumBrowseFragment && titles((ForumBrowseFragment) current()).get(0).equals("Projects"));
		activity.onBackPressed();
		activity.onBackPressed();
		await(() -> titles((ForumBrowseFragment) current()).get(0).equals("General"));
		assertTrue(root.getChildFragmentManager().getBackStackEntryCount() == 0);
	}

	@Test
	public void linkForumOpensItsUrl() throws Exception {
		ForumBrowseFragment top = open();
		tap(top, "General");
		ForumBrowseFragment general = (ForumBrowseFragment) current();
		shadowOf(app).clearNextStartedActivities();
		// Position 4 is the last row of this level, since the header takes 0.
		general.listView.performItemClick(null, 4, 0);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("http://localhost:8765/tech.xml", intent.getDataString());
	}

	@Test
	public void withoutTopLevelTheFirstLevelWithUnlistedParentShows() throws Exception {
		app.forumService.loadForums(MODULE);
		Forum forum = app.forumService.getForum(MODULE);
		// Moves the top-level forums from parent -1 to parent 0; the tree must still open on them
		// and report 0 as its forum id.
		for (SubForum f : forum.subForums) if (f.parentId.equals("-1")) f.parentId = "0";
		ForumBrowseFragment top = open();
		assertEquals(List.of("General", "Off Topic"), titles(top));
		assertEquals("0", top.forumId);
	}

	@Test
	public void refreshAsksTheServerAndADownServerShowsEmptyViewAndError() throws Exception {
		ForumBrowseFragment top = open();
		// The stopped server makes the refresh fail; the finally block restarts it so the rest of
		// the test finds it running.
		ForumServer.stop();
		try {
			top.onRefresh();
			await(() -> top.emptyView.getVisibility() == View.VISIBLE);
			assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
		} finally {
			ForumServer.start();
		}
		top.onRefresh();
		await(() -> top.listView.getVisibility() == View.VISIBLE);
		assertEquals(List.of("General", "Off Topic"), titles(top));

		// A load that fails after the user went back still tells so.
		ShadowToast.reset();
		ForumServer.stop();
		try {
			top.onRefresh();
			// Leaving right after the refresh starts checks that the error toast still appears
			// once the task finishes.
			activity.onBackPressed();
			await(() -> top.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
		} finally {
			ForumServer.start();
		}
		assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
	}
}
