/*
 * Builds the main screen and swaps whole screens into one content frame. The drawer rows come from
 * navEntries, kept in step with the adapter, so a clicked position picks the entry whose Runnable
 * opens its screen. Content screens call back in: lists register through setActiveFragment to hear
 * of syncs, and the forum topic screen installs a ForumBrowseCallback that Back consults first.
 * Selected articles, topics and conversations open their URL, and screens drive the toolbar, tab
 * strip, bottom bar and sheet through the public methods.
 */
package com.appyet.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.apostle.joshua.selman.messages.R;
import com.appyet.ads.AdLoader;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.view.BottomSheetBehaviorEx;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;

import app.core.callback.ForumBrowseCallback;
import app.core.constant.types.DisplayMode;
import app.core.enums.DisplayType;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumBrowseRootFragment;
import app.forum.browse.ForumConversationBoxFragment;
import app.forum.browse.ForumTopicFragment;
import app.forum.browse.ForumTopicRootFragment;
import app.home.FeedArticleListFragment;
import app.ui.OnFeedStateListener;

/**
 * The main screen: toolbar with the app-bar search box, tab strip, content frame, bottom bar and
 * the bottom sheet; a drawer lists the shipped modules and opens them. It is the host that the
 * screens hand their selections to.
 */
public class MainActivity extends AppCompatActivity implements
		FeedArticleListFragment.OnArticleSelectedListener,
		ForumTopicFragment.OnForumSelectedListener,
		ForumConversationBoxFragment.OnConversationSelectedListener,
		ForumBrowseFragment.BrowseListener {

	/**
	 * Every content screen goes under this tag in main_content_frame, replacing the one before.
	 */
	private static final String CONTENT_TAG = "ContentFrameFragment";

	public ApplicationContext appContext;
	private final AdLoader adLoader = new AdLoader();
	/**
	 * The drawer rows in display order; navAdapter is rebuilt from this list, so its positions
	 * match.
	 */
	private final List<NavEntry> navEntries = new ArrayList<>();
	private ArrayAdapter<String> navAdapter;
	private ListView navList;
	private DrawerLayout drawerLayout;
	private Toolbar toolbar;
	private View tabFrame;
	/**
	 * The Back handler of the forum screen on show. That screen sets it on resume, and it is
	 * cleared whenever the content is swapped.
	 */
	private ForumBrowseCallback forumCallback;
	/**
	 * The list on screen, as last reported through setActiveFragment; it is null until a list
	 * reports.
	 */
	private OnFeedStateListener activeList;
	/** A finished sync tells the list on screen, which refreshes the unread counts. */
	private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (activeList != null) activeList.onFeedStateChanged();
		}
	};

	/** One row of the navigation drawer. */
	private static class NavEntry {
		final Module module;
		final String title;
		final Runnable open;

		NavEntry(Module module, String title, Runnable open) {
			this.module = module;
			this.title = title;
			this.open = open;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		appContext = (ApplicationContext) getApplicationContext();
		// The theme is set before super.onCreate and setContentView, so the layout inflates in the
		// light or dark theme.
		setTheme(appContext.themeManager.getThemeResId());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		tabFrame = findViewById(R.id.home_tab_frame);
		appContext.bottomBar.attach(findViewById(R.id.bottom_bar));
		appContext.mediaManager.playerView = findViewById(R.id.bottom_sheet_frame);
		drawerLayout = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.navigation, R.string.navigation);
		drawerLayout.addDrawerListener(toggle);
		toggle.syncState();

		navList = findViewById(R.id.nav_list);
		navAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1);
		navList.setAdapter(navAdapter);
		navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes navEntries directly, because updateUnreadCounts adds one
				// adapter row per entry, in order.
				navEntries.get(position).open.run();
				drawerLayout.closeDrawer(Gravity.START);
			}
		});
		sheetBehavior().setState(BottomSheetBehavior.STATE_HIDDEN);
		buildNavigation();
		// The receiver stays registered while the activity lives; onDestroy unregisters it.
		registerReceiver(syncReceiver, new IntentFilter(appContext.syncAction));

		List<Module> modules = appContext.database.getModules();
		// Content is chosen only on a fresh start, since after recreation the fragment manager
		// restores the screen. A view or search intent wins. Otherwise the first module opens off
		// the back stack, so Back from it finishes the activity. With no modules the frame stays
		// empty.
		if (savedInstanceState == null && !handleIntent(getIntent()) && !modules.isEmpty()) {
			Module first = modules.get(0);
			openModule(first.getType(), first.getModuleId(), first.getGuid(), false, false);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(syncReceiver);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that a later getIntent sees this intent rather than the launch one.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * A feed link to view opens the list in Preview mode; a search (typed or a recent suggestion)
	 * opens the list in Search mode. Returns false for any other intent.
	 */
	private boolean handleIntent(Intent intent) {
		Bundle args = new Bundle();
		// Only http and https view links open a preview. A view intent of another scheme falls
		// through to the search test and then returns false.
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
				&& ("http".equals(intent.getData().getScheme()) || "https".equals(intent.getData().getScheme()))) {
			args.putString("DisplayType", "Preview");
			args.putString("PreviewLink", intent.getDataString());
			args.putString("PreviewTitle", intent.getData().getHost());
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			args.putString("DisplayType", "Search");
			args.putString("SearchTerm", intent.getStringExtra(SearchManager.QUERY));
		} else {
			return false;
		}
		FeedArticleListFragment fragment = new FeedArticleListFragment();
		fragment.setArguments(args);
		// The screen is added to the back stack, so Back returns to the one shown before.
		showContent(fragment, true);
		return true;
	}

	/** Lists the modules (with unread counts) and, under a Forum module, its topic lists. */
	private void buildNavigation() {
		navEntries.clear();
		// This row has no module, so it shows no count and is never marked.
		navEntries.add(new NavEntry(null, getString(R.string.all_articles), new Runnable() {
			public void run() {
				showContent(new FeedArticleListFragment(), true);
			}
		}));
		for (final Module module : appContext.database.getModules()) {
			navEntries.add(new NavEntry(module, module.getName(), new Runnable() {
				public void run() {
					openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
				}
			}));
			// A Forum module's row is followed by seven rows of its own: the six topic lists, then
			// the conversation box.
			if ("Forum".equals(module.getType())) {
				addForumEntries(module);
			}
		}
		updateUnreadCounts();
	}

	private void addForumEntries(final Module module) {
		DisplayMode[] modes = {DisplayMode.Subscribed, DisplayMode.Unread, DisplayMode.Participated,
				DisplayMode.Timeline, DisplayMode.StartedBy, DisplayMode.RepliedBy};
		// The labels are taken by index: 0 to 5 for the modes in this order and 6 for the
		// conversation box. An array of fewer than seven throws ArrayIndexOutOfBoundsException.
		String[] titles = getResources().getStringArray(R.array.forum_nav_entries);
		for (int i = 0; i < modes.length; i++) {
			final DisplayMode mode = modes[i];
			navEntries.add(new NavEntry(null, module.getName() + " · " + titles[i], new Runnable() {
				public void run() {
					Fragment fragment = ForumTopicRootFragment.newInstance(module.getModuleId(), mode);
					showContent(fragment, true);
				}
			}));
		}
		navEntries.add(new NavEntry(null, module.getName() + " · " + titles[modes.length], new Runnable() {
			public void run() {
				Bundle args = new Bundle();
				args.putLong("ARG_MODULE_ID", module.getModuleId());
				Fragment fragment = new ForumConversationBoxFragment();
				fragment.setArguments(args);
				showContent(fragment, true);
			}
		}));
	}

	/**
	 * Opens a module: Feed and Media modules list their items, FeedGroup, FeedQuery and Download
	 * modules list theirs with that display type, Forum modules open the forum tree.
	 */
	public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean closeDrawer) {
		// The current module is set before marking, so the drawer checks the row being opened.
		appContext.moduleManager.setCurrentModule(moduleId);
		markCurrentModule();
		Fragment fragment;
		Bundle args = new Bundle();
		args.putLong("ModuleId", moduleId);
		if ("Forum".equals(type)) {
			fragment = new ForumBrowseRootFragment();
		} else {
			fragment = new FeedArticleListFragment();
			// Feed maps to the Module display type; any other non-Forum type passes as it is, so
			// Download stays Download.
			args.putString("DisplayType", "Feed".equals(type) ? "Module" : type);
		}
		fragment.setArguments(args);
		showContent(fragment, addToBackStack);
		if (closeDrawer) {
			drawerLayout.closeDrawer(Gravity.START);
		}
	}

	private void showContent(Fragment fragment, boolean addToBackStack) {
		// The old screen's callback must not handle Back for the new screen; a forum topic screen
		// sets its own again on resume.
		forumCallback = null;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.main_content_frame, fragment, CONTENT_TAG);
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}

	@Override
	public void onBackPressed() {
		// Back closes the drawer first, then lets the forum callback go up a level. Only when
		// there is no callback, or it returns false, does the default pop the back stack or
		// finish.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else if (forumCallback == null || !forumCallback.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onArticleSelected(List<FeedItem> items, Module mModule, DisplayType displayMode,
			String searchTerm, int pageOffset, boolean endReached, int index, Long moduleId) {
		// An entry can be null (a header or ad slot), and then nothing opens.
		FeedItem item = items.get(index);
		if (item != null) {
			appContext.openUrl(item.getLink());
		}
	}

	@Override
	public void onForumSelected(Long moduleId, String forumId, String topicId) {
		// The URL comes from the shared forum state's selected item, not from forumId or topicId.
		appContext.openUrl(appContext.forumService.buildTopicUrl(moduleId, appContext.forumState.selectedItem));
	}

	@Override
	public void onConversationSelected(Long moduleId, String conversationId) {
		appContext.openUrl(appContext.forumService.buildConversationUrl(moduleId, appContext.forumState.currentConversation));
	}

	/** Shows each module's unread count in the navigation. */
	public void updateUnreadCounts() {
		navAdapter.clear();
		for (NavEntry entry : navEntries) {
			// Rows without a module, and Forum rows, show no count. A module row titled News with
			// 3 unread reads "News (3)", and with 0 just "News".
			int unread = entry.module == null || "Forum".equals(entry.module.getType()) ? 0
					: appContext.database.getUnreadCount(entry.module.getModuleId());
			navAdapter.add(unread > 0 ? entry.title + " (" + unread + ")" : entry.title);
		}
		// The rows were rebuilt, so the current module's row is checked again.
		markCurrentModule();
	}

	/** Marks the open module's row in the navigation. */
	private void markCurrentModule() {
		for (int i = 0; i < navEntries.size(); i++) {
			Module module = navEntries.get(i).module;
			// Rows without a module are skipped. A matching row is checked, and other rows are
			// left as they are.
			if (module != null && module.getModuleId() == appContext.moduleManager.getCurrentModuleId()) {
				navList.setItemChecked(i, true);
			}
		}
	}

	public void refreshFeedState() {
		updateUnreadCounts();
	}

	public AdLoader getAdLoader() {
		return adLoader;
	}

	public void refreshAds() {
		adLoader.refresh();
	}

	public void setCallback(ForumBrowseCallback callback) {
		forumCallback = callback;
	}

	/** The lists report themselves on resume; the host tells the one on screen of each sync. */
	public void setActiveFragment(Fragment fragment) {
		// The cast throws ClassCastException for a fragment that does not implement
		// OnFeedStateListener; passing null clears the listener.
		activeList = (OnFeedStateListener) fragment;
	}

	public void setToolbarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	public void resetToolbar() {
		// Makes the toolbar visible again and restores the app name as the title.
		showToolbar(null);
		getSupportActionBar().setTitle(R.string.app_name);
	}

	public void setTabStripVisibility(int visibility) {
		tabFrame.setVisibility(visibility);
	}

	public boolean isToolbarVisible() {
		return toolbar.getVisibility() == View.VISIBLE;
	}

	public void hideToolbar(Runnable onDone) {
		// There is no animation: the toolbar hides at once and onDone runs right after, within the
		// same call.
		toolbar.setVisibility(View.GONE);
		if (onDone != null) {
			onDone.run();
		}
	}

	public void showToolbar(Runnable onDone) {
		toolbar.setVisibility(View.VISIBLE);
		if (onDone != null) {
			onDone.run();
		}
	}

	public boolean isBottomBarVisible() {
		return appContext.bottomBar.isVisible();
	}

	public void hideBottomBar(Runnable onDone) {
		appContext.bottomBar.hide();
		if (onDone != null) {
			onDone.run();
		}
	}

	public void showBottomBar(Runnable onDone) {
		appContext.bottomBar.show();
		if (onDone != null) {
			onDone.run();
		}
	}

	private BottomSheetBehavior<View> sheetBehavior() {
		// The behavior is looked up from the frame on every call rather than kept in a field.
		return BottomSheetBehaviorEx.from(findViewById(R.id.bottom_sheet_frame));
	}

	public boolean isSheetExpanded() {
		return sheetBehavior().getState() == BottomSheetBehavior.STATE_EXPANDED;
	}

	public void collapseSheet(Runnable onDone, boolean animate) {
		// onDone runs as soon as the state is requested, not when the sheet has settled.
		sheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
		if (onDone != null) {
			onDone.run();
		}
	}
}
