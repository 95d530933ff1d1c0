/*
 * Shared setup and helpers for the forum screen tests. Before each test the test forum server is
 * started, the application context is taken and MainActivity is set up. await advances the main
 * looper while background tasks run on real threads, and the other helpers build on it to show
 * fragments, wait for first loads and tap list footers. Locking the ForumServer class is how tests
 * keep a reply from arriving in the middle of a step.
 */
package app.forum.browse;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.apostle.joshua.selman.messages.R;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.core.common.BackgroundTask;
import app.core.constant.types.DisplayMode;
import forum.ForumServer;

/** Forum screens in MainActivity, through the real client, against a freshly seeded forum stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
	/**
	 * The module id that every forum test passes to service calls and intent extras.
	 */
	static final long MODULE = 7;
	ApplicationContext app;
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		ForumServer.start();
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Runs the main thread (and the clock) until cond holds; background tasks run meanwhile. */
	void await(BooleanSupplier cond) throws InterruptedException {
		// Allows at most 1000 rounds of 20 ms looper time plus 10 ms of real sleep, about ten real
		// seconds, before the final assert fails.
		for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		// One more idle after the loop lets callbacks posted by the last finished task run before
		// the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertTrue("condition not reached", cond.getAsBoolean());
	}

	void signIn(String user) throws Exception {
		// The password is the user name with -pw appended.
		assertTrue(app.forumService.signIn(MODULE, user, user + "-pw").success);
	}

	Fragment show(Fragment fragment) {
		// Because of commitNow, the fragment is attached by the time this returns.
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment).commitNow();
		return fragment;
	}

	/** A topic list as the navigation opens it (forumId for Browse), once its first page is in. */
	ForumTopicFragment topics(DisplayMode mode, String forumId) throws InterruptedException {
		ForumTopicRootFragment root = ForumTopicRootFragment.newInstance(MODULE, mode);
		// The forum id goes into the same arguments bundle after newInstance and before the
		// fragment is shown.
		root.getArguments().putString("ARG_FORUM_ID", forumId);
		show(root);
		return loaded((ForumTopicFragment) root.getChildFragmentManager().findFragmentByTag("ForumTopicFragment"));
	}

	ForumTopicFragment loaded(ForumTopicFragment f) throws InterruptedException {
		await(() -> f.loadTask != null && f.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
		return f;
	}

	/** Scrolls the loading footer into view and taps it while the stand-in holds back the page it asks for. */
	void tapFooter(ListView list, View footer) {
		synchronized (ForumServer.class) {
			// Selecting the second-last position scrolls the footer, which is the last position,
			// into view.
			list.setSelection(list.getCount() - 2);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(footer.isShown());
			// A DOWN and an UP at the footer's centre make a tap, and the check afterwards
			// requires that no activity was started by it.
			float x = footer.getWidth() / 2f, y = footer.getTop() + footer.getHeight() / 2f;
			long now = SystemClock.uptimeMillis();
			list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
