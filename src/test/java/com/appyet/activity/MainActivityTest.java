/*
 * Checks how MainActivity builds its screens under Robolectric. It covers the launcher intent
 * opening the first module's list, openModule choosing the fragment and display mode by module
 * type, the forum rows in the navigation list, the dark theme setting, and a rotation that keeps
 * the list fragment. Each test starts the activity through start or an ActivityController and
 * idles the main looper so posted fragment transactions run before the content frame is read.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import com.apostle.joshua.selman.messages.R;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.forum.browse.ForumBrowseRootFragment;
import app.forum.browse.ForumConversationBoxFragment;
import app.forum.browse.ForumTopicRootFragment;
import app.home.FeedArticleListFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Idling after setup lets fragment commits and other posted work finish before the caller
	 * inspects the activity.
	 */
	private MainActivity start(Intent intent) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Every module screen is placed in this frame, so this is the screen currently shown.
	 */
	private Fragment content(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
	}

	@Test
	public void launcherOpensFirstModuleList() {
		Context context = RuntimeEnvironment.getApplication();
		MainActivity activity = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		Module first = ((ApplicationContext) context).database.getModules().get(0);
		FeedArticleListFragment list = (FeedArticleListFragment) content(activity);
		assertEquals(first.getModuleId(), list.moduleId);
		assertEquals(first.getName(), activity.getSupportActionBar().getTitle().toString());
		// No sync has run, so the first list shows its empty container.
		assertEquals(View.VISIBLE, list.getView().findViewById(R.id.feeditem_empty_container).getVisibility());
	}

	@Test
	public void openModuleChoosesScreenByType() {
		MainActivity activity = start(null);
		ApplicationContext app = activity.appContext;
		ListView nav = activity.findViewById(R.id.nav_list);
		for (Module module : app.database.getModules()) {
			// Opens every module in turn; the checked navigation row only has to begin with the
			// module name, since rows can carry a count such as News (8).
			activity.openModule(module.getType(), module.getModuleId(), module.getGuid(), false, false);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(String.valueOf(nav.getItemAtPosition(nav.getCheckedItemPosition())).startsWith(module.getName()));
			Fragment shown = content(activity);
			if ("Forum".equals(module.getType())) {
				assertTrue(shown instanceof ForumBrowseRootFragment);
			} else {
				FeedArticleListFragment list = (FeedArticleListFragment) shown;
				assertEquals(module.getModuleId(), list.moduleId);
				// Feed modules use the Module display mode, and other non-forum types use their
				// type name, for example Media.
				assertEquals("Feed".equals(module.getType()) ? "Module" : module.getType(), String.valueOf(list.displayMode));
			}
		}
	}

	@Test
	public void navigationListsModulesAndForumLists() {
		MainActivity activity = start(null);
		ListView nav = activity.findViewById(R.id.nav_list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < nav.getAdapter().getCount(); i++) {
			rows.add(String.valueOf(nav.getAdapter().getItem(i)));
		}
		// The seven rows after Community are forum lists: the first six open topic lists and the
		// seventh opens the conversation box.
		int forum = rows.indexOf("Community");
		assertTrue(rows.size() > forum + 7);
		for (int i = 1; i <= 7; i++) {
			nav.performItemClick(null, forum + i, 0);
			shadowOf(Looper.getMainLooper()).idle();
			Fragment shown = content(activity);
			assertTrue(i < 7 ? shown instanceof ForumTopicRootFragment : shown instanceof ForumConversationBoxFragment);
		}
	}

	@Test
	public void themeComesFromConfiguration() {
		((ApplicationContext) RuntimeEnvironment.getApplication()).metadata.MetadataSetting.IsDarkTheme = true;
		MainActivity activity = start(null);
		TypedValue background = new TypedValue();
		activity.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
		assertEquals(activity.getColor(R.color.main_background_dark), background.data);
	}

	@Test
	public void rotationLaysTheListOutAgainInPlace() {
		// Portrait at 400dp wide gives the grid 3 spans and landscape at 1000dp gives 6;
		// assertSame shows the same fragment is kept and laid out again rather than recreated.
		RuntimeEnvironment.setQualifiers("w400dp-h800dp-port");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		FeedArticleListFragment list = (FeedArticleListFragment) content(controller.get());
		list.changeLayout("GRID");
		assertEquals(3, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
		RuntimeEnvironment.setQualifiers("w1000dp-h400dp-land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(list, content(controller.get()));
		assertEquals(6, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
	}
}
