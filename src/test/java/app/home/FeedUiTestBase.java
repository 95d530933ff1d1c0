package app.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.apostle.joshua.selman.messages.R;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import feeds.FeedSiteServer;

/** The app started with its modules synced from the feed-site stand-in; lists opened as MainActivity opens them. */
@RunWith(RobolectricTestRunner.class)
public abstract class FeedUiTestBase {
	ApplicationContext app;
	MainActivity activity;

	@Before
	public void startApp() throws Exception {
		FeedSiteServer.start();
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		app.syncManager.syncAll(true);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> !app.syncManager.isRunning());
	}

	@After
	public void stopServer() {
		FeedSiteServer.stop();
	}

	/** Runs the main thread (and its clock) until cond holds; background work runs meanwhile. */
	void await(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("condition not reached", cond.getAsBoolean());
	}

	FeedArticleListFragment open(String type, long moduleId, String guid) throws InterruptedException {
		activity.openModule(type, moduleId, guid, false, false);
		return shown();
	}

	/** The All list, as the navigation's first entry opens it. */
	FeedArticleListFragment openAll() throws InterruptedException {
		activity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_content_frame, new FeedArticleListFragment(), "ContentFrameFragment").commit();
		return shown();
	}

	FeedArticleListFragment shown() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		FeedArticleListFragment list = (FeedArticleListFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("ContentFrameFragment");
		await(() -> list.adapter != null && list.loadItemsTask == null);
		return list;
	}

	/** Waits until the list's tasks ran: a task queued now runs after them. */
	void settle(FeedArticleListFragment list) throws InterruptedException {
		boolean[] done = {false};
		new app.core.common.BackgroundTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				return null;
			}

			protected void onPostExecute(Void v) {
				done[0] = true;
			}
		}.execute();
		await(() -> done[0] && list.loadItemsTask == null);
	}

	/** The stored copy of the item. */
	FeedItem stored(FeedItem item) {
		return app.database.getLatestItems(Collections.singletonList(item)).get(0);
	}

	/** The menu entries the item menu shows for that row. */
	List<Integer> menuIds(FeedArticleListFragment list, int position, int... ids) {
		ShadowDialog.reset();
		list.showItemMenu(position);
		List<Integer> shown = new ArrayList<>();
		if (ShadowDialog.getLatestDialog() == null) {
			return shown;
		}
		for (int id : ids) {
			View row = ShadowDialog.getLatestDialog().findViewById(id);
			if (row != null) {
				shown.add(id);
			}
		}
		ShadowDialog.getLatestDialog().dismiss();
		return shown;
	}
}
