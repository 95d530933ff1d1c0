/*
 * Shows a scrolling list of feed articles for one module, a feed group, a saved query, a search,
 * the downloads, all articles, or a live preview of a feed link, and lets the user open, star,
 * mark read, mark played, delete, download, sort and relayout them. Background tasks read rows
 * from the database (or fetch and parse the preview feed), put a null header row at index 0 and,
 * when ads are on, null placeholder rows between articles, and hand the list to FeedItemAdapter.
 * applyLayout then picks the item layouts and a GridLayoutManager span count from the module's
 * layout name and the screen width. Paging state (pageOffset, mPageSize, endReached) is shared:
 * LoadItemsTask resets it and LoadMoreTask, started by the endless scroll listener, advances it.
 * onResume registers a sync receiver, a bottom sheet callback and a one-second poll that repaints
 * visible rows whose download or playback state changed, and onPause removes them again.
 */
package app.home;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.apostle.joshua.selman.messages.R;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.AppSettings;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.provider.SuggestionProvider;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import app.ui.ThemedBottomSheetDialog;
import app.ui.OnFeedStateListener;
import app.core.enums.DisplayType;
import app.core.enums.Screen;
import app.json.FeedGroupJson;
import app.sync.parser.AtomFetcher;
import app.sync.parser.FetchResult;
import app.sync.parser.RdfFetcher;
import app.sync.parser.RssFetcher;
import app.home.adapter.FeedItemAdapter;
import app.core.util.ColorUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;
import app.storage.ThemeUtils;
import app.receiver.FeedListCallback;
import app.receiver.SyncBroadcastReceiver;
import app.core.common.BackgroundTask;
import app.core.common.MenuIconTinter;
import app.common.TitleFormatter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FeedArticleListFragment extends Fragment
        implements FeedListCallback, SearchView.OnQueryTextListener
        , SearchView.OnSuggestionListener
        , SearchView.OnCloseListener
        , SwipeRefreshLayout.OnRefreshListener
        , ObservableScrollViewCallbacks
        , OnFeedStateListener
        , PlaybackSpeedDialog.LayoutListener {
    public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");
    // Objects
    public final Handler handler = new Handler();
    // Fields
    public int orientation = -1;
    /**
     * Application-wide context that holds settings, the database, the feed repository, the theme
     * manager and the media manager. onCreate sets it before any other lifecycle method here reads
     * it.
     */
    public ApplicationContext appContext;
    /**
     * Host activity, cast from getActivity in onCreate. The toolbar, the bottom bar, ads, unread
     * counts and module navigation are all reached through it.
     */
    public MainActivity mainActivity;
    /**
     * Host activity cast to the selection callback in onAttach. onItemClicked passes it the whole
     * adapter list together with the paging state, so the article screen can keep paging from the
     * same position.
     */
    public OnArticleSelectedListener articleListener;
    /**
     * Current list adapter. applyLayout replaces it only when called with applyAdapter true. When
     * it is null, the next LoadItemsTask builds a fresh one through applyLayout; showSortDialog
     * relies on this to force a rebuild.
     */
    public FeedItemAdapter adapter;
    /**
     * Running or last load-more task. onLoadMore starts a new one only when this is null, still
     * pending or finished, so at most one page fetch runs at a time.
     */
    public LoadMoreTask loadMoreTask = null;
    /**
     * Id of an article to bring back into view after a relayout. onConfigurationChanged sets it,
     * and scrollToSavedItem clears it whether or not a matching row was found.
     */
    public Long scrollTargetId;
    /**
     * Layout manager state saved on pause, on rotation and when instance state is saved or
     * restored. The next manager that applyLayout creates restores it and then sets it back to
     * null, so each saved state is applied once.
     */
    public Parcelable savedLayoutState;
    /**
     * Module whose articles are listed. It is null for the all-articles view, which has no
     * arguments. onActivityCreated fills it from the ModuleId argument.
     */
    public Long moduleId = null;
    /**
     * Chooses which query the load, load-more and delete-all tasks run. It also switches off
     * editing menus in Preview mode.
     */
    public DisplayType displayMode;
    public String searchTerm;
    public com.appyet.data.Module mModule;
    /**
     * The task currently loading the first page. reloadItems starts a new one only when this is
     * null or finished, and the task sets it back to null in onPostExecute.
     */
    public LoadItemsTask loadItemsTask;
    /**
     * The task currently re-reading the loaded rows. refreshItems starts a new one only when this
     * is null or finished, and the task clears it when done.
     */
    public RefreshItemsTask refreshTask;
    public MenuItem menuSearch = null;
    /**
     * This flag and pauseOnFling are written to the saved instance state and read back in
     * onActivityCreated.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Feed id to Feed, filled by LoadItemsTask. The same table object is also stored as
     * appContext.feedRepository.feedsById, so changes through either name are seen by both.
     */
    public Hashtable<Long, Feed> FeedsById;
    /**
     * Module id to Module, filled by LoadItemsTask. It is handed to each new adapter.
     */
    public Hashtable<Long, com.appyet.data.Module> ModulesById;
    /**
     * True unless the HideTabStrip argument says otherwise. When true, onActivityCreated hides the
     * activity's tab strip.
     */
    public boolean hideTabStrip = true;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    /**
     * Number of load-more pages fetched since the last full load. LoadItemsTask resets it to 0,
     * and LoadMoreTask increments it before it computes its database offset.
     */
    public int pageOffset = 0;
    /**
     * Row count noted after a full load and after each load-more page.
     */
    public int itemCount;
    /**
     * Count of startRefreshing calls since the last stopRefreshing. The spinner is only shown if
     * it is still above zero half a second after a start.
     */
    public int pendingRequests = 0;
    /**
     * Size of the first page: 50, or the current adapter row count when that is larger. This lets
     * a reload bring back everything already scrolled in. Load-more offsets start from this value.
     */
    public long mPageSize;
    /**
     * Becomes true once a load-more page comes back empty or with fewer than 50 rows, and then
     * stops further queries. onCreate and LoadItemsTask set it back to false.
     */
    public boolean endReached = true;
    /**
     * Link and title of the feed shown in Preview mode, taken from the arguments. The title also
     * becomes the toolbar title.
     */
    public String previewLink, previewTitle;
    /**
     * Image links from the Preview arguments. The first one becomes the preview feed's image.
     */
    public List<String> previewImages;
    public MultiSwipeRefreshLayout swipeRefresh;
    public SyncBroadcastReceiver syncReceiver;
    public EndlessScrollListener scrollListener;
    /**
     * Margin in pixels that is added twice to the width thresholds in applyLayout and
     * insertPlaceholders. It is set in onCreate.
     */
    public int basePixels;
    public TextView emptyView;
    public ObservableRecyclerView recyclerView;
    public SearchView searchView;
    public AppBarLayout appBarLayout;
    public TextView searchBarView;
    /**
     * Set by onPause so the next onResume runs refreshItems once. onActivityCreated clears it, so
     * the first resume does not refresh on top of the initial load.
     */
    public boolean resumePending = false;
    /**
     * Handler that onResume uses to start the visible-row poll. onPause clears all of its
     * callbacks.
     */
    public Handler visibleUpdateHandler = new Handler();
    /**
     * Runs one pass of updateVisibleItems. That method then re-posts this same runnable on the
     * fragment's view.
     */
    public final Runnable visibleUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibleItems();
        }
    };
    /**
     * Registered on the activity's bottom_sheet_frame in onResume and removed in onPause. When the
     * sheet is hidden or collapsed, the list reloads so that changes made while the sheet was open
     * are shown. Sliding is ignored.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback =
            new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {

                    try {
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            reloadItems();
                        } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                            reloadItems();
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }


                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {

                }
            };

    /**
     * Compares each visible row with the download tracker and with the app's playing item, and
     * repaints only rows whose state changed. The repaint uses notifyItemChanged with the item as
     * payload, so the adapter can rebind that row alone. Any exception is logged and the poll goes
     * on.
     */
    public final void updateVisibleItems() {
        try {
            // The tracker may be null, and then the download checks below are skipped.
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // No manager yet (before the first layout or after a relayout detached it) means there
            // are no rows to check; this pass returns without re-posting.
            if (layoutManager == null) {
                return;
            }
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            for (int i = first; i <= last; i++) {
                FeedItem item = adapter.getItem(i);
                // Null rows are the header and ad placeholders. Negative ids belong to unsaved
                // preview items, so both are skipped.
                if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                    //如果是支持播放的资源
                    if (item.getEnclosureLink() != null && downloadTracker != null) {
                        Download download = downloadTracker.getDownload(item.getMediaUrl());
                        if (download != null) {
                            // The row is repainted only when the state or the percentage differs
                            // from the values cached on the item, and both cached values are
                            // updated first. Example: a download moving from 40% to 41% repaints
                            // once, and the next poll at 41% does nothing.
                            if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
                                item.DownloadState = download.state;
                                item.PercentDownloaded = download.getPercentDownloaded();
                                adapter.notifyItemChanged(i, item);
                                ErrorLogger.debug("mAdapter: " + i);
                            }
                        } else {
                            // With no tracker entry for the media URL, any cached state other than
                            // -2 or -1 is set to -1 and the row is repainted. A row already at
                            // either value is left alone.
                            if (item.DownloadState != -2 && item.DownloadState != -1) {
                                item.DownloadState = -1;
                                adapter.notifyItemChanged(i, item);
                                ErrorLogger.debug("mAdapter: " + i);
                            }
                        }
                    }
                    // The row is repainted when its isPlaying flag disagrees with
                    // appContext.playingItemId. Example: if item 42 is playing, row 42 with
                    // isPlaying false is repainted, and so is row 17 if it still has isPlaying
                    // true.
                    if (!item.isPlaying && item.getFeedItemId().equals(appContext.playingItemId) ||
                            item.isPlaying && !item.getFeedItemId().equals(appContext.playingItemId)) {
                        adapter.notifyItemChanged(i, item);
                        ErrorLogger.debug("mAdapter: " + i);
                    }
                    // The playing row is also repainted when its cached playState differs from the
                    // app's, for example after a pause.
                    if (item.isPlaying && item.getFeedItemId().equals(appContext.playingItemId) && item.playState != appContext.playState) {
                        adapter.notifyItemChanged(i, item);
                        ErrorLogger.debug("mAdapter: " + i);
                    }
                }
            }
        } catch (Exception exception) {
            ErrorLogger.log(exception);
        }
        // Self-rescheduling. onResume starts the first run through visibleUpdateHandler.
        if (getView() != null) {
            // Once the view is destroyed getView returns null and the chain stops by itself.
            getView().postDelayed(visibleUpdateRunnable, 1000);
        }
    }

    /**
     * Builds a fresh EndlessScrollListener bound to the current layout manager each time. It must
     * be called after setLayoutManager, because the listener keeps the manager it was given.
     * applyLayout calls it right after installing a manager.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // A new page is requested only when no load-more is running, so quick
                        // scrolling near the end does not run overlapping queries.
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING
                                || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING
                                || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
                // mPageSize and pageOffset are kept when an existing listener is replaced, so the
                // next load-more page starts after the rows already loaded.
            }
        }
        // Removing every scroll listener first keeps repeated calls from stacking several
        // load-more listeners on the same view.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Removes from index 0 until none are left, because each removal shifts the remaining
     * decorations down.
     */
    public final void removeItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Chooses item layouts and a span count from mModule's layout name and the screen width. It
     * optionally builds a new adapter over pItems and, when the view has no manager or
     * recreateLayoutManager is set, installs a new GridLayoutManager together with the scroll
     * listener and click listeners. Callers that pass applyAdapter false keep the current adapter
     * and ignore pItems. The view background is set on every call.
     */
    public final void applyLayout(boolean applyAdapter, List<FeedItem> pItems, boolean scrollToSavedItem, boolean recreateLayoutManager) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // Screen width in dp. Example: 1080 pixels at density 3 gives 360 dp.
        float dpWidth = outMetrics.widthPixels / density;
        int columns = 1;
        if (getActivity() != null) {
            // Both width tests assign 2, so the base count is 1 below 2×basePixels+660 dp and 2 at
            // or above it. At 360 dp the base is 1; at 800 dp with basePixels 0 it is 2.
            if (dpWidth >= (basePixels * 2) + 640 + 20) {
                columns = 2;
            }
            if (dpWidth >= (basePixels * 2) + 960 + 20) {
                columns = 2;
            }
        }
        if (mModule != null) {
            // An empty layout name is replaced by the app's default layout, and the module object
            // keeps that value.
            if (TextUtils.isEmpty(mModule.getLayout()))
                mModule.setLayout(appContext.settings.getDefaultLayout());
            if (mModule.getLayout().equals("GRID") || mModule.getLayout().equals("GRID_COMPACT") || mModule.getLayout().equals("TILE")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                // Grid layouts triple the base count: 3 spans on a narrow screen and 6 on a wide
                // one.
                columns *= 3;
                int layout = R.layout.feeditem_grid_item_classic_simple;
                if (mModule.getLayout().equals("GRID_COMPACT")) {
                    layout = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (mModule.getLayout().equals("TILE")) {
                    layout = R.layout.feeditem_tile_item_classic_simple;
                    // Tile divides by 3 and multiplies by 2, so 3 becomes 2 and 6 becomes 4.
                    columns = columns / 3 * 2;
                }
                if (applyAdapter) {
                    // Every adapter built here gets the current span count plus one as its last
                    // argument.
                    adapter = new FeedItemAdapter(appContext,
                            pItems,
                            mModule,
                            FeedsById,
                            ModulesById,
                            layout,
                            -1,
                            DisplayUtils.dpToPx(appContext, 6),
                            true,
                            false,
                            mModule.getLayout(),
                            mainActivity.getAdLoader(),
                            columns + 1);
                    // Stable ids are turned off for every adapter built here.
                    adapter.setHasStableIds(false);
                }
                // The manager is only rebuilt when missing or forced. Otherwise the old manager
                // and its span count stay, so a new width takes effect only after the manager has
                // been cleared, as onConfigurationChanged does on rotation.
                if (recyclerView.getLayoutManager() == null || recreateLayoutManager) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                    int spanCount = columns;
                    // Header rows, ad rows and view type -2 take the full row, and every other row
                    // takes one span. Example with 3 spans: the header fills row one, then
                    // articles fill rows three at a time.
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // The lookup reads the adapter field each time it is asked, so it
                            // follows any adapter that applyLayout installs later.
                            if (adapter == null) return 1;
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case FeedItemAdapter.TYPE_AD:
                                case FeedItemAdapter.TYPE_HEADER:
                                    return spanCount;
                            }
                            return 1;
                        }
                    });
                    // The saved state goes into the new manager before it is attached, so the
                    // first layout pass lands at the restored scroll position.
                    if (savedLayoutState != null) {
                        layoutManager.onRestoreInstanceState(savedLayoutState);
                        savedLayoutState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    setItemListeners();
                    // For grid layouts the target row is moved up by the column count. Example: a
                    // target at position 10 with 3 columns scrolls to 7.
                    if (scrollToSavedItem) {
                        scrollToSavedItem(columns);
                    }
                }
            } else if (mModule.getLayout().equals("LIST") || mModule.getLayout().equals("LIST_RICH")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }
                if (applyAdapter) {
                    // LIST_RICH gets the rich_ex item layout and plain LIST gets classic_rich;
                    // both share the three-thumbnail layout.
                    adapter = new FeedItemAdapter(appContext, pItems, mModule, FeedsById, ModulesById,
                            (mModule.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich),
                            (R.layout.feeditem_list_item_classic_rich_3thumb),
                            DisplayUtils.dpToPx(appContext, 4),
                            false,
                            true,
                            mModule.getLayout(),
                            mainActivity.getAdLoader(),
                            columns + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || recreateLayoutManager) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                    int spanCount = columns;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) return 1;
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case FeedItemAdapter.TYPE_AD:
                                case FeedItemAdapter.TYPE_HEADER:
                                    return spanCount;
                            }
                            return 1;
                        }
                    });
                    if (savedLayoutState != null) {
                        layoutManager.onRestoreInstanceState(savedLayoutState);
                        savedLayoutState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    setItemListeners();
                    if (scrollToSavedItem) {
                        // List layouts scroll straight to the target row.
                        scrollToSavedItem(0);
                    }
                }
            } else if (mModule.getLayout().equals("CARD_MAGAZINE") || mModule.getLayout().equals("CARD_MAGAZINE_X2") || mModule.getLayout().equals("CARD_MAGAZINE_X3")
                    || mModule.getLayout().equals("CARD_MAGAZINE_FLAT") || mModule.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || mModule.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                // Card magazine family: FLAT variants pick the flat card layouts, and only the X3
                // variants switch to their x3 item layouts.
                int layout = R.layout.feeditem_list_item_classic_mg_card_light;
                // magazineColumns is the span count for magazine layouts: X2 doubles the base count and
                // X3 triples it. It is used both for the manager and for the adapter.
                int magazineColumns = columns;
                int layoutThumb = R.layout.feeditem_list_item_classic_mg_card_light;
                if (mModule.getLayout().contains("FLAT")) {
                    layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    layoutThumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    if (mModule.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        // Example: on a wide screen the base is 2, so FLAT_X2 gets 4 spans and
                        // FLAT_X3 gets 6.
                        magazineColumns = 2 * columns;
                        layoutThumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (mModule.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        magazineColumns = 3 * columns;
                        layoutThumb = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    }
                } else if (mModule.getLayout().equals("CARD_MAGAZINE_X2")) {
                    magazineColumns = 2 * columns;
                    layoutThumb = R.layout.feeditem_list_item_classic_mg_card_light;
                    layout = R.layout.feeditem_list_item_classic_mg_card_light;
                } else if (mModule.getLayout().equals("CARD_MAGAZINE_X3")) {
                    magazineColumns = 3 * columns;
                    layoutThumb = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    layout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                }
                if (applyAdapter) {
                    adapter = new FeedItemAdapter(appContext, pItems, mModule, FeedsById, ModulesById, layout,
                            layoutThumb,
                            DisplayUtils.dpToPx(appContext, 4),
                            false,
                            false,
                            mModule.getLayout(),
                            mainActivity.getAdLoader(),
                            magazineColumns + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || recreateLayoutManager) {
                    // The span count here is magazineColumns, not columns, so X2 and X3 layouts get their
                    // extra spans.
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, magazineColumns);
                    int spanCount = magazineColumns;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) return 1;
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case FeedItemAdapter.TYPE_AD:
                                case FeedItemAdapter.TYPE_HEADER:
                                    return spanCount;
                            }
                            return 1;
                        }
                    });
                    if (savedLayoutState != null) {
                        layoutManager.onRestoreInstanceState(savedLayoutState);
                        savedLayoutState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    setItemListeners();
                    if (scrollToSavedItem) {
                        scrollToSavedItem(1);
                    }
                }
            } else if (mModule.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                if (applyAdapter) {
                    adapter = new FeedItemAdapter(appContext, pItems, mModule, FeedsById, ModulesById,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke,
                            (R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb),
                            DisplayUtils.dpToPx(appContext, 4),
                            false,
                            false,
                            mModule.getLayout(),
                            mainActivity.getAdLoader(),
                            columns + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || recreateLayoutManager) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                    int spanCount = columns;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) return 1;
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case FeedItemAdapter.TYPE_AD:
                                case FeedItemAdapter.TYPE_HEADER:
                                    return spanCount;
                            }
                            return 1;
                        }
                    });
                    if (savedLayoutState != null) {
                        layoutManager.onRestoreInstanceState(savedLayoutState);
                        savedLayoutState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    setItemListeners();
                    if (scrollToSavedItem) {
                        scrollToSavedItem(1);
                    }
                }
            } else {
                // Any layout name not matched above falls back to the classic nice card layouts.
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                if (applyAdapter) {
                    adapter = new FeedItemAdapter(appContext, pItems, mModule, FeedsById, ModulesById,
                            (R.layout.feeditem_list_item_classic_nice),
                            (R.layout.feeditem_list_item_classic_nice_3thumb),
                            DisplayUtils.dpToPx(appContext, 4),
                            false,
                            true,
                            mModule != null ? mModule.getLayout() : "LIST",
                            mainActivity.getAdLoader(),
                            columns + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || recreateLayoutManager) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                    int spanCount = columns;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) return 1;
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case FeedItemAdapter.TYPE_AD:
                                case FeedItemAdapter.TYPE_HEADER:
                                    return spanCount;
                            }
                            return 1;
                        }
                    });
                    if (savedLayoutState != null) {
                        layoutManager.onRestoreInstanceState(savedLayoutState);
                        savedLayoutState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    setItemListeners();
                    if (scrollToSavedItem) {
                        scrollToSavedItem(1);
                    }
                }
            }
        } else {
            // Default
            if (appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }
            if (applyAdapter) {
                adapter = new FeedItemAdapter(appContext, pItems, mModule, FeedsById, ModulesById,
                        R.layout.feeditem_list_item_classic_nice, (R.layout.feeditem_list_item_classic_nice_3thumb),
                        DisplayUtils.dpToPx(appContext, 4),
                        false,
                        true,
                        mModule != null ? mModule.getLayout() : "LIST",
                        mainActivity.getAdLoader(),
                        columns + 1);
                adapter.setHasStableIds(false);
            }
            if (recyclerView.getLayoutManager() == null || recreateLayoutManager) {
                GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                int spanCount = columns;
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (adapter == null) return 1;
                        switch (adapter.getItemViewType(position)) {
                            case -2:
                            case FeedItemAdapter.TYPE_AD:
                            case FeedItemAdapter.TYPE_HEADER:
                                return spanCount;
                        }
                        return 1;
                    }
                });
                if (savedLayoutState != null) {
                    layoutManager.onRestoreInstanceState(savedLayoutState);
                    savedLayoutState = null;
                }
                recyclerView.setLayoutManager(layoutManager);
                setupScrollListener();
                removeItemDecorations();
                setItemListeners();
                if (scrollToSavedItem) {
                    scrollToSavedItem(1);
                }
            }
        }
    }

    /**
     * Marking actions pass only a position. Each task looks up the item on the main thread in
     * onPreExecute, then writes to the database off the main thread. Exceptions thrown while
     * starting the task are logged.
     */
    public final void toggleStar(final int parentPosition) {
        try {
            new ToggleStarTask(parentPosition).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void toggleRead(int parentPosition) {
        try {
            new ToggleReadTask(parentPosition).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void togglePlayed(int pPosition) {
        try {
            new TogglePlayedTask(pPosition).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Opens the module that owns the tapped article's feed, looked up in the background.
     */
    public final void openChannel(int index) {
        new OpenChannelTask(index).execute();
    }

    /**
     * Pairs with registerSyncReceiver in onResume; every resume registers a new receiver object.
     */
    public final void unregisterSyncReceiver() {
        getActivity().unregisterReceiver(syncReceiver);
    }

    /**
     * A tap opens the article through the host activity. A long press opens the bottom-sheet item
     * menu and consumes the event.
     */
    public final void setItemListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView, position, v) -> {
            onItemClicked(position);
        });
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((parent, position, v) -> {
            showItemMenu(position);
            return true;
        });
    }

    /**
     * Scans every adapter row for scrollTargetId, skipping null rows, and scrolls to the match
     * minus extraPos. If the id occurs more than once, the last match wins. The finally block
     * clears the target even after an error, so each saved target is tried once.
     */
    public final void scrollToSavedItem(int extraPos) {
        try {
            if (scrollTargetId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item != null && item.getFeedItemId().equals(scrollTargetId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - extraPos);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } finally {
            scrollTargetId = null;
        }
    }

    /**
     * Sets the deleted flag in memory before the task runs, so a second request for the same row
     * does nothing. The task then removes the row and offers an undo.
     */
    public void deleteItem(int parentPosition) {
        FeedItem item = getItem(parentPosition);
        if (item == null) return;
        if (!item.getIsDeleted()) {
            item.setIsDeleted(true);
            new DeleteItemTask(item, true).execute();
        }
    }

    /**
     * Starts a download only when the tracker has none for this media URL. The request id is the
     * feed item id as text, which getDownloadIds later reads back. A snackbar confirms the start.
     * Nothing happens if the download manager singleton is missing.
     */
    public void downloadItem(int pPosition) {
        FeedItem item = getItem(pPosition);
        if (item == null) return;
        if (ExoDownLoadManger.getSingle() == null) return;
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download download = downloadTracker.getDownload(item.getMediaUrl());
        if (download == null) {
            downloadTracker.download(getFragmentManager(),
                    item.getFeedItemId().toString(),
                    item.getTitle(),
                    item.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + item.getTitle(), 6000);
            appContext.themeManager.styleSnackbar(snackbar);
            snackbar.show();
            mainActivity.refreshAds();
        }
    }

    /**
     * Asks for confirmation, then runs DeleteAllTask with no list, so the task queries the rows
     * itself. readOnly limits it to articles already read, and showUndo true makes it offer an
     * undo snackbar.
     */
    public void showDeleteAllDialog(boolean readOnly) {
        try {
            SweetAlertDialog sweet = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sweet.setContentText(getResources().getString(R.string.confirm_message));
            sweet.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sweet.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sweet.setCancelable(true);
            sweet.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    new DeleteAllTask(null, true, readOnly).execute();
                    sDialog.dismiss();
                }
            });
            sweet.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });
            sweet.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Called with the layout chosen in the dialog opened by showLayoutPicker. Placeholders are
     * respaced for the new layout and the header is put back. Adapter and manager are detached, so
     * applyLayout builds both from scratch.
     */
    @Override
    public void changeLayout(String pLayout) {
        // A search or preview opened without a module has no layout to change.
        if (mModule == null) return;
        mModule.setLayout(pLayout);
        // The current adapter list is reused. With ads on, every null is stripped (the header
        // too), the placeholders are re-spaced for the new layout, and the header goes back at
        // index 0. With ads off, the list keeps the header it got when it was loaded.
        List<FeedItem> items = adapter.getItems();
        if (!appContext.adsDisabled) {
            insertPlaceholders(items, true, false);
            items.add(0, null);
        }
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        applyLayout(true, items, false, true);
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public final void showLayoutPicker() {
        // The dialog receives the module id, the module and this fragment as its listener, and the
        // layout picked in it comes back through changeLayout. The dismiss listener set below does
        // nothing.
        final PlaybackSpeedDialog layoutDialog = PlaybackSpeedDialog.newInstance();
        layoutDialog.moduleId = this.moduleId;
        layoutDialog.module = this.mModule;
        layoutDialog.listener = this;
        layoutDialog.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        //on dismiss
        layoutDialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * Binds the toolbar SearchView to the activity's searchable configuration, when the search
     * service is there, and routes submit, close and suggestion events to this fragment.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(searchableInfo);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Counts a pending request and shows the spinner only if the count is still above zero 500 ms
     * later. Tasks that finish within that time never flash the spinner.
     */
    public final void startRefreshing() {
        pendingRequests++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingRequests > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500);
    }

    public final void stopRefreshing() {
        // Sets the counter to zero instead of decrementing it, so the first task to finish lets
        // the spinner go off even if other tasks are still running. The spinner is hidden after a
        // 500 ms delay.
        pendingRequests = 0;
        swipeRefresh.postDelayed(() -> {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }, 500);
    }

    /**
     * Reads the first text column from the suggestion cursor row at that position.
     */
    public final String getSuggestionText(int position) {
        Cursor c = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    /**
     * Returns the position unchanged; every menu path sends its position through here.
     */
    public final int validatePosition(final int parentPosition) {
        return parentPosition;
    }

    /**
     * Builds the bottom-sheet menu for one article. The menu is not shown in Preview mode, without
     * a module, or for a null row. Entries are hidden according to metadata permissions, the
     * module type, whether the article has an enclosure, its download state and the site download
     * switch. Each chosen entry first dismisses the sheet and then runs the matching action.
     */
    public final void showItemMenu(final int parentPosition) {
        if (mModule == null) return;
        if (displayMode == DisplayType.Preview) {
            return;
        }
        int position = validatePosition(parentPosition);
        FeedItem item = getItem(position);
        if (item == null) return;
        // Feed metadata decides whether delete is allowed; it can be null for feeds with no
        // metadata entry.
        final MetadataModuleFeed metadataModuleFeed = appContext.feedRepository.metadataFeedsById.get(item.getFeed().getFeedId());
        int themeResId = appContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
        final ThemedBottomSheetDialog sheetDialog = new ThemedBottomSheetDialog(getActivity(), themeResId);
        final app.ui.menu.BottomSheetMenuView bottomSheetMenuView =
                new app.ui.menu.BottomSheetMenuView(getActivity(), app.ui.menu.BottomSheetMenuView.Type.LIST,
                        null, new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (sheetDialog.isShowing()) {
                            sheetDialog.dismiss();
                        }
                        if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                            toggleStar(position);
                            return true;
                        } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                            toggleRead(position);
                            return true;
                        } else if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                            openChannel(position);
                            return true;
                        } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                            // Toggling played falls through to the final return, like the pause
                            // entry.
                            togglePlayed(position);
                        } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                            deleteItem(position);
                            return true;
                        } else if (menuItem.getItemId() == R.id.menu_media_download) {
                            downloadItem(position);
                            return true;
                        } else if (menuItem.getItemId() == R.id.menu_delete) {
                            // Remove, resume and pause go through the media manager. Then
                            // refreshItem repaints just that article.
                            appContext.mediaManager.removeDownload(item);
                            adapter.refreshItem(item);
                            return true;
                        } else if (menuItem.getItemId() == R.id.menu_resume) {
                            appContext.mediaManager.resumeDownload(item);
                            adapter.refreshItem(item);
                            return true;
                        } else if (menuItem.getItemId() == R.id.menu_pause) {
                            appContext.mediaManager.pauseDownload(item);
                            adapter.refreshItem(item);
                        }
                        return true;
                    }
                }, appContext.themeManager.isDarkTheme());

        List<Integer> hideIds = new ArrayList<>();
        // Delete is hidden when the feed's metadata or the site setting forbids it. A feed with no
        // metadata entry keeps the delete entry whatever the site flag says.
        if (metadataModuleFeed != null) {
            if (!metadataModuleFeed.IsAllowDelete //订阅源不允许删除情况
                    || !appContext.metadata.MetadataSetting.IsAllowDelete) {//站点不允许删除情况
                hideIds.add(R.id.feeditem_context_menu_delete);
            }
        }
        // Going to the channel is offered only in FeedQuery and FeedGroup modules.
        if (!mModule.getType().equals("FeedQuery") && !mModule.getType().equals("FeedGroup")) {
            hideIds.add(R.id.feeditem_context_menu_goto_channel);
        }
        // Enclosure entries follow the tracker. No download shows only the download entry.
        // Downloading shows pause and delete. Failed, stopped or queued shows resume and delete.
        // Completed shows delete only.
        if (item.getEnclosureLink() != null) {
            // Without a download manager singleton, the menu is not shown at all for articles with
            // an enclosure.
            if (ExoDownLoadManger.getSingle() == null) return;
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(item.getMediaUrl());
            if (download == null) {
                hideIds.add(R.id.menu_resume);
                hideIds.add(R.id.menu_pause);
                hideIds.add(R.id.menu_delete);
            } else {
                hideIds.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    hideIds.add(R.id.menu_resume);
                }
                if (download.state == Download.STATE_FAILED ||
                        download.state == Download.STATE_STOPPED ||
                        download.state == Download.STATE_QUEUED) {
                    hideIds.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    hideIds.add(R.id.menu_resume);
                    hideIds.add(R.id.menu_pause);
                }
            }
        } else {
            hideIds.add(R.id.menu_resume);
            hideIds.add(R.id.menu_pause);
            hideIds.add(R.id.menu_delete);
            hideIds.add(R.id.menu_media_download);
            hideIds.add(R.id.feeditem_context_menu_toggle_played);
        }
        // hasCache is false only for an enclosure article with no download, so menu_download stays
        // visible only in that case.
        boolean hasCache = true;
        if (item.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) return;
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(item.getMediaUrl());
            if (download == null) {
                hasCache = false;
            }
        }

        if (hasCache) {
            hideIds.add(R.id.menu_download);
        }
        // When the site forbids podcast downloads, every download entry is hidden whatever the
        // state.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            hideIds.add(R.id.menu_resume);
            hideIds.add(R.id.menu_pause);
            hideIds.add(R.id.menu_delete);
            hideIds.add(R.id.menu_media_download);
        }
        bottomSheetMenuView.inflateMenu(R.menu.feeditem_context_menu, hideIds);
        if (appContext.themeManager.isDarkTheme()) {
            bottomSheetMenuView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            bottomSheetMenuView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }
        sheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Once shown, the sheet opens fully expanded and skips the collapsed step.
                FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

            }
        });
        sheetDialog.setContentView(bottomSheetMenuView);
        sheetDialog.setCanceledOnTouchOutside(true);
        sheetDialog.setCancelable(true);
        sheetDialog.show();
    }

    /**
     * The chosen index is saved as the sort order. The adapter is then dropped and detached, so
     * the reload rebuilds it through applyLayout with rows in the new order.
     */
    public final void showSortDialog() {
        try {
            final CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);
            new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(items, appContext.settings.getSortOrder(),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    appContext.settings.setSortOrder(which);
                                    adapter = null;
                                    recyclerView.setAdapter(null);
                                    reloadItems();
                                    dialog.dismiss();
                                }
                            }).show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Saves the query to recent suggestions and opens a new retained search instance of this
     * fragment in place of the current content, on the back stack. The current module id is
     * carried over when there is one.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SuggestionProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        FeedArticleListFragment fragment = new FeedArticleListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        // All articles has no module; its search lists matches from every module.
        if (moduleId != null) args.putLong("ModuleId", moduleId);
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);
        fragment.setArguments(args);
        fragment.setRetainInstance(true);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        ft.addToBackStack(null);
        ft.commit();

        // The search action view is collapsed so the toolbar is back to normal when the user
        // returns.
        if (menuSearch != null && menuSearch.isActionViewExpanded()) {
            menuSearch.collapseActionView();
        }
        return true;
    }

    @Override
    public void onFeedStateChanged() {
        mainActivity.refreshFeedState();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * setQuery with submit true sends the picked suggestion through onQueryTextSubmit.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String suggestion = getSuggestionText(position);
        searchView.setQuery(suggestion, true);
        return true;
    }

    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        reloadItems();
        if (displayMode != DisplayType.Preview) {
            // A Feed module syncs just itself. Other views start a full sync only when the sync
            // state is 0; otherwise only the toast is shown.
            if (mModule != null && mModule.getType().equals("Feed")) {
                syncModule();
            } else {
                if (appContext.getSyncState() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.syncManager.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onSyncReceived(Intent intent) {
        try {
            if (isVisible())
                reloadItems();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean canLoadMore() {
        return false;
    }

    public void showMarkAllReadDialog() {
        // Runs MarkAllReadTask at once, or after an OK in a confirmation dialog when the setting
        // asks for one. Cancel does nothing.
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            MarkAllReadTask task = new MarkAllReadTask();
                            task.execute();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };
            if (appContext.settings.isConfirmMarkAllRead()) {
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            } else {
                MarkAllReadTask task = new MarkAllReadTask();
                task.execute();
            }
        } catch (
                Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View view = getView();

            appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appBarLayout);
            tabLayout = (TabLayout) getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = (RelativeLayout) getActivity().findViewById(R.id.home_tab_frame);

            emptyView = (TextView) view.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }
            recyclerView = (ObservableRecyclerView) view.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // The recycler shares the app-wide view pool, so item views can be reused across list
            // fragments.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                    android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light);
            // Pull-to-refresh works from the list, the empty container and the empty text.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            // Args
            Bundle args = getArguments();
            // Without arguments the view lists all articles and moduleId stays null.
            if (args != null && args.containsKey("DisplayType")) {
                String displayType = args.getString("DisplayType");
                // Bundle.getLong gives 0 when the key is missing, so a search started from the
                // all-articles view gets moduleId 0 rather than null.
                moduleId = args.getLong("ModuleId");
                if (displayType.equals("Module")) {
                    displayMode = DisplayType.Module;
                } else if (displayType.equals("Search")) {
                    displayMode = DisplayType.Search;
                    searchTerm = args.getString("SearchTerm");
                } else if (displayType.equals("FeedQuery")) {
                    displayMode = DisplayType.FeedQuery;
                } else if (displayType.equals("Feed")) {
                    // A Feed argument shows as an ordinary module view.
                    displayMode = DisplayType.Module;
                } else if (displayType.equals("FeedGroup")) {
                    displayMode = DisplayType.FeedGroup;
                } else if (displayType.equals("Preview")) {
                    displayMode = DisplayType.Preview;
                    previewLink = args.getString("PreviewLink");
                    previewTitle = args.getString("PreviewTitle");
                    previewImages = args.getStringArrayList("PreviewImages");
                } else if (displayType.equals("Download")) {
                    displayMode = DisplayType.Download;
                } else if (displayType.equals("Media")) {
                    displayMode = DisplayType.Media;
                }
            } else {
                displayMode = DisplayType.All;
            }


            if (args != null && args.containsKey("HideTabStrip")) {
                hideTabStrip = args.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // The toolbar is reset only when this fragment is not hosted inside a
            // ModuleHostFragment.
            if (!(getParentFragment() instanceof ModuleHostFragment)) {
                mainActivity.resetToolbar();
            }

            // Pause on scroll/fling
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }
            appContext.analytics.trackPage("FeedArticleList");
            orientation = getActivity().getResources().getConfiguration().orientation;
            // With no adapter the first page is loaded in the background; the list and the empty
            // view appear when that task finishes.
            if (adapter == null) {
                reloadItems();
            } else {
                applyLayout(false, null, false, false);
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            // Cleared so the onResume that follows creation does not also refresh.
            resumePending = false;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            articleListener = (OnArticleSelectedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ThemeUtils.apply(getActivity());

            // This runs on every configuration change, not only on rotation.
            if (recyclerView.getLayoutManager() != null && adapter != null) {
                int firstVisiblePosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                FeedItem item = adapter.getItem(firstVisiblePosition);
                if (item != null) scrollTargetId = item.getFeedItemId();
            }

            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);
                if (adapter != null && adapter.getItems() != null && !appContext.adsDisabled) {
                    // Old placeholders are stripped with the header and re-spaced for the new
                    // width, then the header goes back at index 0.
                    insertPlaceholders(adapter.getItems(), true, false);
                    adapter.getItems().add(0, null);
                }
            }

            applyLayout(false, null, false, false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int parentPosition = info.position;
            int position = validatePosition(parentPosition);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        pageOffset = 0;
        endReached = false;
        scrollTargetId = null;
        setHasOptionsMenu(true);
        appContext.settings.load();
        basePixels = DisplayUtils.dpToPx(appContext, 0);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = validatePosition(info.position);
            FeedItem item = getItem(position);
            if (item == null) return;
            if (item.getTitle() != null) {
                menu.setHeaderTitle(item.getTitle());
            }
            MetadataModuleFeed metadataModuleFeed = appContext.feedRepository.metadataFeedsById.get(item.getFeed().getFeedId());
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);
            MenuItem menuDelete = menu.findItem(R.id.feeditem_context_menu_delete);
            if (metadataModuleFeed != null) {
                menuDelete.setVisible(metadataModuleFeed.IsAllowDelete);
            } else {
                menuDelete.setVisible(true);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            // Setup search menu
            menuSearch = menu.findItem(R.id.menu_search);
            // Search bar mode 1 makes the toolbar search item visible.
            if (appContext.appSettings.getSearchBarMode() == 1) {
                menuSearch.setVisible(true);
            }
            searchView = (SearchView) menuSearch.getActionView();
            setupSearchView();
            // The search icon is tinted white when white contrasts best with the action bar color,
            // and grey otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeColors().ActionBarBgColor) == Color.WHITE) {
                menuSearch.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, menuSearch, R.color.white);
            } else {
                menuSearch.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, menuSearch, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feeditem, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onLowMemory() {
        appContext.clearCache();
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_mark_all_read:
                showMarkAllReadDialog();
                break;
            case R.id.menu_unsubscribe:
                showUnsubscribeDialog();
                break;
            case R.id.menu_delete_all:
                showDeleteAllDialog(false);
                break;
            case R.id.menu_deleteallread:
                showDeleteAllDialog(true);
                break;
            case R.id.menu_search:
                // Search from the menu goes through the activity's search request.
                getActivity().onSearchRequested();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_show_read:
                appContext.settings.setHideRead(false);
                reloadItems();
                break;
            case R.id.menu_hide_read:
                appContext.settings.setHideRead(true);
                reloadItems();
                break;
            // Opens the layout picker with this fragment as its listener; the layout
            // picked there comes back through changeLayout.
            case R.id.menu_layout: {
                showLayoutPicker();
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause undoes each thing onResume set up: the sync receiver, the bottom sheet callback
        // and the visibleUpdateHandler callbacks. It also saves the scroll position and marks that a refresh
        // is due on return.
        if (adapter != null)
            adapter.setActive(false);
        // Unregister sync receiver
        unregisterSyncReceiver();
        //Collapse action view
        if (menuSearch != null && menuSearch.isActionViewExpanded()) {
            menuSearch.collapseActionView();
        }
        // This state is restored by the next manager that applyLayout creates.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        resumePending = true;
        visibleUpdateHandler.removeCallbacksAndMessages(null);
        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehaviorEx.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem showItem = menu.findItem(R.id.menu_show_read);
        MenuItem hideItem = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubsItem = menu.findItem(R.id.menu_unsubscribe);
        MenuItem menuSearch = menu.findItem(R.id.menu_search);
        MenuItem markAllItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllItem = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllReadItem = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortMenu = menu.findItem(R.id.menu_sortby);
        MenuItem menuLayout = menu.findItem(R.id.menu_layout);
        if (displayMode == DisplayType.Preview) {
            showItem.setVisible(false);
            hideItem.setVisible(false);
            menuSearch.setVisible(false);
            markAllItem.setVisible(false);
            deleteAllItem.setVisible(false);
            deleteAllReadItem.setVisible(false);
            sortMenu.setVisible(false);
            unsubsItem.setVisible(false);
        } else {
            // Setup menu options
            showItem.setEnabled(true);
            hideItem.setEnabled(true);
            if (appContext.settings.isHideRead()) {
                showItem.setVisible(true);
                hideItem.setVisible(false);
            } else {
                showItem.setVisible(false);
                hideItem.setVisible(true);
            }
            //站点允许隐藏已读
            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showItem.setVisible(false);
                hideItem.setVisible(false);
            }
            //是否允许删除
            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAllItem.setVisible(false);
                deleteAllReadItem.setVisible(false);
            }
            //是否允许退订
            unsubsItem.setVisible(false);
            // The layout picker needs a module id and the site's permission to switch layouts.
            menuLayout.setVisible(moduleId != null);
            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                menuLayout.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.setActiveFragment(this);
        if (adapter != null)
            adapter.setActive(true);
        //Toast if hide read items
        if (appContext.settings.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }
        // Setup menu item
        setMenuVisibility(true);
        appBarLayout.setExpanded(true);
        if (mainActivity.isSheetExpanded()) {
            mainActivity.collapseSheet(null, false);
        }
        searchBarView = (TextView) getActivity().findViewById(R.id.app_bar_search);
        // Inside a TabHostFragment or in Preview mode the search bar is hidden. Otherwise a click
        // expands the toolbar search item, and the box is visible only in SEARCH_BAR_BOX mode.
        if (getParentFragment() instanceof TabHostFragment || displayMode == DisplayType.Preview) {
            searchBarView.setVisibility(View.GONE);
        } else if (searchBarView != null) {
            searchBarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuSearch.expandActionView();
                }
            });
            if (appContext.appSettings.getSearchBarMode() == AppSettings.SEARCH_BAR_BOX) {
                searchBarView.setVisibility(View.VISIBLE);
            } else {
                searchBarView.setVisibility(View.GONE);
            }
        }
        // Register sync receiver
        registerSyncReceiver();
        appContext.analytics.trackScreen(Screen.FeedArticleView);
        // Here applyLayout does not force a new manager, so the span count stays as it was.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            applyLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }
        updateTitle();
        if (resumePending) {
            refreshItems();
            resumePending = false;
        }

        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehaviorEx.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.addBottomSheetCallback(bottomSheetCallback);

        visibleUpdateHandler.postDelayed(visibleUpdateRunnable, 1000);
        int swipeRefreshStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeRefreshEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int toolbarOffset = getToolbarOffset();
        // Moves the pull-to-refresh spinner below the toolbar by getToolbarOffset.
        swipeRefresh.setProgressViewOffset(false, swipeRefreshStart + toolbarOffset, toolbarOffset + swipeRefreshEnd);
        if (!appContext.adsDisabled) {
            mainActivity.refreshAds();
        }
    }

    /**
     * Height the spinner must clear: 48 dp in landscape and 56 dp in portrait. When the fragment
     * is nested in a parent fragment, 46 dp more is added (94 and 102).
     */
    public int getToolbarOffset() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DisplayUtils.dpToPx(appContext, 94);
            } else {
                return DisplayUtils.dpToPx(appContext, 48);
            }
        } else {
            if (getParentFragment() != null) {
                return DisplayUtils.dpToPx(appContext, 102);
            } else {
                return DisplayUtils.dpToPx(appContext, 56);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", savedLayoutState);
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isBottomBarVisible()) {
                mainActivity.hideBottomBar(null);
                appContext.mediaManager.hidePlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isBottomBarVisible()) {
                mainActivity.showBottomBar(null);
                appContext.mediaManager.showPlayer();
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // Retrieve list state and list/item positions
            savedLayoutState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    // Inserts null placeholder slots between the items, spaced according to the current layout
    public final void insertPlaceholders(List<FeedItem> items, boolean removeExisting, boolean mergeWithExisting) {
        // removeExisting strips every null, the header included, so callers must put the header
        // back afterwards.
        if (removeExisting) {
            Iterator<FeedItem> iterator = items.iterator();
            FeedItem f;
            while (iterator.hasNext()) {
                f = iterator.next();
                if (f == null) {
                    iterator.remove();
                }
            }
        }
        // Uses the same width rule as applyLayout, giving base columns of 1 or 2.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        int columns = 1;
        if (getActivity() != null) {
            if (dpWidth >= (basePixels * 2) + 640 + 20) {
                columns = 2;
            }
            if (dpWidth >= (basePixels * 2) + 960 + 20) {
                columns = 2;
            }
        }
        // positions is the number of article rows between placeholders: 10 for list and card
        // layouts and 5 rows' worth for wider grids. Example: GRID on a phone has 3 columns and 15
        // positions; TILE has 2 and 10; CARD_MAGAZINE_X2 on a phone has 2 and 10.
        int positions = 10;
        int pivot = -1;
        if (mModule != null) {
            if (TextUtils.isEmpty(mModule.getLayout()))
                mModule.setLayout(appContext.settings.getDefaultLayout());
            if (mModule.getLayout().equals("GRID") || mModule.getLayout().equals("GRID_COMPACT") || mModule.getLayout().equals("TILE")) {
                columns *= 3;
                positions = columns * 5;
                if (mModule.getLayout().equals("TILE")) {
                    columns = columns / 3 * 2;
                    positions = columns * 5;
                }
            } else if (mModule.getLayout().equals("CARD_MAGAZINE") || mModule.getLayout().equals("CARD_MAGAZINE_X2") || mModule.getLayout().equals("CARD_MAGAZINE_X3")
                    || mModule.getLayout().equals("CARD_MAGAZINE_FLAT") || mModule.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || mModule.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (mModule.getLayout().contains("FLAT")) {
                    if (mModule.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columns *= 2;
                        positions = columns * 5;
                    } else if (mModule.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columns *= 3;
                        positions = columns * 5;
                    }
                } else if (mModule.getLayout().equals("CARD_MAGAZINE_X2")) {
                    columns *= 2;
                    positions = columns * 5;
                } else if (mModule.getLayout().equals("CARD_MAGAZINE_X3")) {
                    columns *= 3;
                    positions = columns * 5;
                }
            }
        }
        // The merge path continues the spacing of the list already in the adapter. Example with 1
        // column and 10 positions: 40 current rows give pivot (40-1-2)%11 = 4, so the first
        // placeholder in the new page goes at index 10-4 = 6.
        if (mergeWithExisting && !removeExisting) {
            int count = adapter.getItems().size();
            pivot = (count - columns - 2) % (positions + 1);
            if (items != null) {
                int index = positions - pivot;
                while (index <= items.size()) {
                    items.add(index, null);
                    index += positions + 1;
                }
            }
        } else {
            if (items != null) {
                // A fresh list gets its first placeholder at index columns and then one every
                // positions+1 rows. Example with 1 column and 25 articles: nulls go in at 1, 12
                // and 23, and 34 is past the end.
                int index = columns;
                while (index <= items.size()) {
                    items.add(index, null);
                    index += positions + 1;
                }
            }
        }
    }

    public void reloadItems() {
        // Starts a full load only when none is running. A request made during a load is dropped,
        // not queued.
        try {
            if (loadItemsTask == null || loadItemsTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadItemsTask = new LoadItemsTask();
                loadItemsTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void refreshItems() {
        // Starts an in-place refresh only when none is running.
        try {
            if (refreshTask == null || refreshTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                refreshTask = new RefreshItemsTask();
                refreshTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void updateTitle() {
        // Runs only after onResume has found the search bar. The title is the search term first,
        // then the preview title, then the module name. Exceptions without a message are not
        // logged.
        try {
            if (searchBarView != null) {
                if (!TextUtils.isEmpty(searchTerm))
                    mainActivity.setToolbarTitle(searchTerm);
                else if (!TextUtils.isEmpty(previewTitle))
                    mainActivity.setToolbarTitle(previewTitle);
                else if (mModule != null) {
                    String title = TitleFormatter.format(appContext, mModule.getName());
                    mainActivity.setToolbarTitle(title);
                }
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null)
                ErrorLogger.log(ex);
        }
    }

    public final void syncModule() {
        // Syncs just this module.
        appContext.syncManager.syncModule(moduleId, true);
    }

    public final void showUnsubscribeDialog() {
        // After confirmation, unsubscribes the module in the background and then leaves this
        // screen.
        try {
            SweetAlertDialog sweet = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sweet.setContentText(getResources().getString(R.string.confirm_message));
            sweet.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sweet.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sweet.setCancelable(true);
            sweet.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    UnsubscribeTask task = new UnsubscribeTask();
                    task.execute();
                    sDialog.dismiss();
                }
            });
            sweet.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });

            sweet.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void registerSyncReceiver() {
        // A new receiver is registered on each call for the app's sync action and reports back
        // through onSyncReceived.
        syncReceiver = new SyncBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter(appContext.syncAction);
        getActivity().registerReceiver(syncReceiver, filter);
    }

    public final void onItemClicked(int position) {
        // The listener gets the live adapter list with its header and placeholder nulls, plus
        // everything needed to keep paging.
        articleListener.onArticleSelected(adapter.getItems(), mModule, displayMode, searchTerm, pageOffset, endReached, position, moduleId);
    }

    public final FeedItem getItem(int index) {
        // Positions are adapter positions, so index 0 is the header row and gives null.
        return adapter.getItem(index);
    }

    public final List<Long> getDownloadIds() {
        // downloadItem uses the feed item id as the request id, so parsing the ids of those
        // requests back gives the ids of items that have downloads. Entries with no download or
        // request are skipped.
        ArrayList<Long> ids = new ArrayList<>();
        for (Map.Entry<Uri, Download> entry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
            Download download = entry.getValue();
            if (download != null) {
                DownloadRequest request = download.request;
                if (request != null) {
                    ids.add(Long.valueOf(request.id));
                }
            }
        }
        return ids;
    }

    /**
     * Implemented by the host activity, which onAttach checks.
     */
    public interface OnArticleSelectedListener {
        void onArticleSelected(List<FeedItem> items,
                     com.appyet.data.Module mModule,
                     DisplayType displayMode,
                     String searchTerm,
                     int pageOffset,
                     boolean endReached,
                     int index, Long moduleId);
    }

    /**
     * Re-reads the rows already loaded and copies changed fields into the existing item objects,
     * without changing rows or order. The adapter is fully repainted only if at least one item
     * changed.
     */
    public class RefreshItemsTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemMap;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            startRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The database gets the current adapter list and returns newer copies, which are
                // then indexed by id.
                items = appContext.database.getLatestItems(adapter.getItems());
                itemMap = new Hashtable<Long, FeedItem>();
                for (FeedItem item : items) {
                    itemMap.put(item.getFeedItemId(), item);
                }

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem curItem = adapter.getItem(i);
                    // Nulls and negative preview ids are skipped, since they have no stored row.
                    if (curItem != null && curItem.getFeedItemId() != null && curItem.getFeedItemId() >= 0) {
                        FeedItem newItem = itemMap.get(curItem.getFeedItemId());
                        if (newItem != null) {
                            if (!newItem.compare(curItem, appContext)) {
                                curItem.applyChange(newItem);
                                changed = true;
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                stopRefreshing();
                if (!(getParentFragment() instanceof ModuleHostFragment)) {
                    updateTitle();
                }
                if (adapter != null && recyclerView.getAdapter() != null) {
                    if (changed) {
                        adapter.notifyDataSetChanged();
                    }

                }
                // A count of 1 means only the header row is left, so the empty text is shown
                // instead of the list.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // Reapplies backgrounds and builds a manager only if there is none.
                applyLayout(false, null, false, false);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            refreshTask = null;
        }
    }

    /**
     * Loads the first page from scratch: modules, feeds, feed metadata, then the articles for the
     * display mode. It adds ad placeholders and the header row and installs them in the current
     * adapter or a new one. onPreExecute resets the paging state, so load-more continues from this
     * page.
     */
    public class LoadItemsTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            startRefreshing();
            pageOffset = 0;
            endReached = false;
            if (scrollListener != null) {
                scrollListener.resetState();
            }
            // mPageSize counts adapter rows, the header and placeholders included. Example: after
            // scrolling to 120 rows, a reload fetches 120 rows instead of 50.
            if (adapter != null && adapter.getItemCount() > 50) {
                mPageSize = adapter.getItemCount();
            } else {
                mPageSize = 50;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Load modules
                List<com.appyet.data.Module> modules = appContext.database.getModules();
                // The module table is kept between loads and entries are overwritten. It is only
                // emptied when the database returns no list.
                if (ModulesById == null) ModulesById = new Hashtable<Long, com.appyet.data.Module>();
                if (modules != null) {
                    for (com.appyet.data.Module m : modules) {
                        ModulesById.put(m.getModuleId(), m);
                    }
                } else {
                    ModulesById.clear();
                }
                if (moduleId != null) {
                    mModule = ModulesById.get(moduleId);
                } else {
                    mModule = null;
                }


                // Load feeds
                List<Feed> feeds = appContext.database.getFeeds();
                appContext.feedRepository.feeds = feeds;
                if (FeedsById == null) FeedsById = new Hashtable<Long, Feed>();
                // The metadata table is rebuilt on every load, matching each feed to metadata by
                // Guid; only the first match is taken.
                if (appContext.feedRepository.metadataFeedsById == null) {
                    appContext.feedRepository.metadataFeedsById = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    appContext.feedRepository.metadataFeedsById.clear();
                }
                if (feeds != null) {
                    for (Feed f : feeds) {
                        FeedsById.put(f.getFeedId(), f);
                        for (MetadataModuleFeed moduleFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (moduleFeed.Guid.equals(f.getGuid())) {
                                appContext.feedRepository.metadataFeedsById.put(f.getFeedId(), moduleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    FeedsById.clear();
                }
                appContext.feedRepository.feedsById = FeedsById;

                // Load items
                switch (displayMode) {
                    case All:
                        // pageOffset was just reset to 0, so every limit in this switch equals
                        // mPageSize, read from offset 0.
                        items = appContext.database.getAllItems(mPageSize * (pageOffset + 1), 0);
                        break;
                    case Module:
                    case Media:
                        items = appContext.database.getModuleItems(moduleId, mPageSize * (pageOffset + 1), 0);
                        break;
                    case FeedGroup:
                        // A FeedGroup reads its feed list from the module's JSON data. An empty or
                        // missing group leaves items null, which becomes an empty list below.
                        FeedGroupJson group = new Gson().fromJson(mModule.getJsonData(), FeedGroupJson.class);
                        if (group != null && group.feeds != null && group.feeds.size() > 0) {
                            items = appContext.database.getFeedGroupItems(group, mPageSize * (pageOffset + 1), 0);
                        }
                        break;
                    case Search:
                        items = appContext.database.searchItems(searchTerm, mPageSize * (pageOffset + 1), 0);
                        break;
                    case FeedQuery:
                        items = appContext.feedRepository.queryItems(mModule, mPageSize * (pageOffset + 1), 0);
                        break;
                    case Download:
                        // The Download view lists undeleted articles with an enclosure, together
                        // with the ids of tracked downloads.
                        items = appContext.database.getItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), mPageSize * (pageOffset + 1), 0);
                        break;
                    // Preview tries the RSS, Atom and RDF parsers in that order. Each later one
                    // runs only when the earlier result is missing or Failed, and a success sets
                    // the feed type.
                    case Preview:
                        Feed feed = new Feed();
                        feed.setLink(previewLink);
                        try {
                            FetchResult fetchResult = null;
                            RssFetcher rssFetcher = new RssFetcher(appContext);
                            fetchResult = rssFetcher.fetch(feed);
                            if (fetchResult != null) {
                                if (fetchResult.getStatus() == FetchResult.FetchStatus.Success) {
                                    fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                                }
                            }
                            if (fetchResult == null || fetchResult.getStatus() == FetchResult.FetchStatus.Failed) {
                                AtomFetcher atomFetcher = new AtomFetcher(appContext);
                                fetchResult = atomFetcher.fetch(feed);
                                if (fetchResult != null && fetchResult.getStatus() == FetchResult.FetchStatus.Success) {
                                    fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }
                            if (fetchResult == null || fetchResult.getStatus() == FetchResult.FetchStatus.Failed) {
                                RdfFetcher rdfFetcher = new RdfFetcher(appContext);
                                fetchResult = rdfFetcher.fetch(feed);
                                if (fetchResult != null && fetchResult.getStatus() == FetchResult.FetchStatus.Success) {
                                    fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }
                            // Leaves the items empty (the empty view shows) when every parser
                            // failed or no feed or items came back.
                            if (fetchResult == null || fetchResult.getStatus() == FetchResult.FetchStatus.Failed || fetchResult.getFeed() == null || fetchResult.getFeed().getFeedItems() == null) {
                                break;
                            }

                            // A NoChange result returns at once, before the empty-list,
                            // placeholder and header steps below.
                            if (fetchResult.getStatus() == FetchResult.FetchStatus.NoChange) {
                                return null;
                            }

                            items = fetchResult.getFeed().getFeedItems();
                            // Preview items are not stored. They get a blank module, a feed with
                            // id -1, and item ids counting down from -1, which no stored item has,
                            // and that feed is registered in feedsById so lookups by feed id
                            // resolve.
                            mModule = new com.appyet.data.Module();
                            Feed previewFeed = new Feed();
                            previewFeed.setFeedId(-1L);
                            previewFeed.setLink(previewLink);
                            previewFeed.setTitle(previewTitle);
                            if (previewImages != null && previewImages.size() > 0) {
                                previewFeed.setImageLink(previewImages.get(0));
                            }
                            appContext.feedRepository.feedsById.put(previewFeed.getFeedId(), previewFeed);
                            Long index = -1L;
                            for (FeedItem item : items) {
                                item.setFeed(previewFeed);
                                item.setFeedItemId(index);
                                appContext.syncManager.prepareItem(previewFeed, item);
                                index--;
                            }

                            appContext.syncManager.prepareItems(items, false);
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }

                }

                // Every mode that found nothing ends with an empty list, so the header is still
                // added.
                if (items == null) {
                    items = new ArrayList<>();
                }

                itemCount = items.size();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // Every loaded article starts with FlagEnum.None.
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                if (!appContext.adsDisabled) {
                    // Placeholders are added before the header, so their spacing counts article
                    // rows only; the header then shifts every index up by one.
                    insertPlaceholders(items, false, false);
                }

                // The null at index 0 is the header row, which is why the empty checks test for a
                // count of 1.
                items.add(0, null);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                stopRefreshing();
                if (!(getParentFragment() instanceof ModuleHostFragment)) {
                    updateTitle();
                }
                // An attached adapter just gets the new list. Otherwise applyLayout builds an
                // adapter and a manager if one is missing.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.setItems(items);
                } else {
                    applyLayout(true, items, false, false);
                }
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            loadItemsTask = null;
        }

    }

    /**
     * Fetches the next 50 rows after the ones already loaded and appends them with placeholders
     * spaced to follow the existing list. The scroll listener starts it.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // pageOffset goes up on every run, including runs that query nothing because the
                // end was reached.
                pageOffset++;
                if (adapter != null && !endReached) {
                    switch (displayMode) {
                        case All:
                            // Offset is mPageSize plus 50 for each earlier load-more page. Example
                            // with mPageSize 50: page 1 reads from 50 and page 2 from 100.
                            items = appContext.database.getAllItems(50, mPageSize + ((pageOffset - 1) * 50));
                            break;
                        case Module:
                        case Media:
                            items = appContext.database.getModuleItems(moduleId, 50, mPageSize + ((pageOffset - 1) * 50));
                            break;
                        case FeedGroup:
                            FeedGroupJson group = new Gson().fromJson(mModule.getJsonData(), FeedGroupJson.class);
                            if (group != null && group.feeds != null && group.feeds.size() > 0) {
                                items = appContext.database.getFeedGroupItems(group, 50, mPageSize + ((pageOffset - 1) * 50));
                            }
                            break;
                        case Search:
                            items = appContext.database.searchItems(searchTerm, 50, mPageSize + ((pageOffset - 1) * 50));
                            break;
                        case FeedQuery:
                            items = appContext.feedRepository.queryItems(mModule, 50, mPageSize + ((pageOffset - 1) * 50));
                            break;
                        case Download:
                            items = appContext.database.getItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50, mPageSize + ((pageOffset - 1) * 50));
                            break;
                    }
                }
                if (!appContext.adsDisabled) {
                    // The merge mode keeps the placeholder spacing going across the page boundary.
                    // A null list is left alone.
                    insertPlaceholders(items, false, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                if (items != null && items.size() != 0) {
                    adapter.addItems(items);
                    itemCount = adapter.getItemCount();
                    // A page shorter than 50 rows, or an empty one, marks the end so no more pages
                    // are fetched.
                    if (items.size() < 50) {
                        endReached = true;
                    }
                } else {
                    endReached = true;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Flips the read flag on the item and in the database, then repaints the row and updates the
     * unread counters.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem item;

        public ToggleReadTask(int pPosition) {
            position = pPosition;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshing();
            try {
                item = getItem(position);
                if (item == null) return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.database.setRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.database.setRead(item, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;
            stopRefreshing();
            adapter.refreshItem(item);
            mainActivity.updateUnreadCounts();
        }
    }

    /**
     * Flips the star. Starring can also mark the article unread when the unread-on-star setting is
     * on.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem item;

        public ToggleStarTask(int pPosition) {
            position = pPosition;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshing();
            try {

                item = getItem(position);
                if (item == null) return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A row that was null when the task started does nothing here.
                if (item == null) return null;
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.database.setStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.database.setStar(item.getFeedItemId(), true);
                    if (appContext.settings.isUnreadOnStar()) {
                        item.setIsRead(false);
                        appContext.database.setRead(item, false);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;
            stopRefreshing();
            adapter.refreshItem(item);

        }
    }

    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.database.setModuleSubscribed(moduleId, false);
            appContext.database.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;

            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

    }

    /**
     * Toggles whether a media article counts as played, using the playback position and the read
     * flag. The new position is written to the database.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem item;

        public TogglePlayedTask(int pPosition) {
            position = pPosition;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshing();
            try {
                item = getItem(position);
                if (item == null) return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A finished track has position equal to a positive duration, and it goes back to
                // position 0 and unread. Example: duration 300 and position 300 becomes 0 and
                // unread; position 120 becomes 300 and read.
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null
                        && item.getEnclosureDuration() > 0 &&
                        item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.database.setRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.database.setEnclosurePosition(item.getFeedItemId(), 0);
                } else {
                    //UnRead to Read
                    if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.database.setRead(item, true);
                        }
                    } else {
                        // With no duration, a position above 0 resets to 0 and unread, and any
                        // other position becomes 1 and read.
                        if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                            item.setEnclosureCurrentPosition(0);
                            if (item.getIsRead()) {
                                item.setIsRead(false);
                                appContext.database.setRead(item, false);
                            }
                        } else {
                            item.setEnclosureCurrentPosition(1);
                            if (!item.getIsRead()) {
                                item.setIsRead(true);
                                appContext.database.setRead(item, true);
                            }
                        }
                    }
                    appContext.database.setEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;
            stopRefreshing();
            adapter.refreshItem(item);
            mainActivity.updateUnreadCounts();
        }
    }

    public class DeleteAllTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Soft-deletes many articles in one pass. With no list given it queries up to 50000 rows
         * of the current view and keeps read ones (when readOnly), unstarred ones and ones whose
         * feed allows deletion. The undo action reruns the task with the same list and showUndo
         * false.
         */
        public final boolean showUndo;
        public int affectedCount = 0;
        public List<FeedItem> items;
        public boolean readOnly, hasItems;
        public List<FeedItem> fetchedItems;

        public DeleteAllTask(List<FeedItem> pItems, boolean pShowUndo, boolean pReadOnly) {
            showUndo = pShowUndo;
            if (pItems == null) {
                items = new ArrayList<FeedItem>();
                readOnly = pReadOnly;
                hasItems = false;
            } else {
                items = pItems;
                readOnly = pReadOnly;
                hasItems = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefreshing();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                if (!hasItems) {
                    switch (displayMode) {
                        case All:
                            // Up to 50000 rows are read per view. Modes without a case here leave
                            // fetchedItems null.
                            fetchedItems = appContext.database.getAllItems(50000, 0);
                            break;
                        case Module:
                        case Media:
                            fetchedItems = appContext.database.getModuleItems(moduleId, 50000, 0);
                            break;
                        case FeedGroup:
                            FeedGroupJson group = new Gson().fromJson(mModule.getJsonData(), FeedGroupJson.class);
                            if (group != null && group.feeds != null && group.feeds.size() > 0) {
                                fetchedItems = appContext.database.getFeedGroupItems(group, 50000, 0);
                            }
                            break;
                        case Search:
                            fetchedItems = appContext.database.searchItems(searchTerm, 50000, 0);
                            break;
                        case FeedQuery:
                            fetchedItems = appContext.feedRepository.queryItems(mModule, 50000, 0);
                            break;
                        case Download:
                            fetchedItems = appContext.database.getItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50000, 0);
                            break;
                    }

                    for (FeedItem item : fetchedItems) {
                        // In read-only mode unread articles are skipped, starred articles are
                        // always kept, and feeds whose metadata forbids deletion are left out.
                        if (readOnly && !item.getIsRead()) {
                            continue;
                        }
                        if (!item.getIsStar()) {
                            MetadataModuleFeed metadataFeed = appContext.feedRepository.metadataFeedsById.get(item.getFeed().getFeedId());
                            if (metadataFeed == null || metadataFeed.IsAllowDelete) {
                                items.add(item);
                            }
                        }
                    }
                }

                if (items != null) {
                    // The database returns how many rows changed, and the snackbar shows that
                    // number.
                    affectedCount = appContext.database.setItemsDeleted(items, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                if (showUndo) {
                    reloadItems();
                    stopRefreshing();
                    mainActivity.updateUnreadCounts();
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), affectedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, v -> {
                        // Undo passes the same list back with showUndo false, and that run reloads
                        // without a snackbar.
                        new DeleteAllTask(items, false, readOnly).execute();
                    });
                    snackbar.show();
                    mainActivity.refreshAds();
                } else {
                    reloadItems();

                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Finds the module that owns the article's feed through FeedsById and the database, then asks
     * the activity to open it. If no module is found, nothing happens.
     */
    public class OpenChannelTask extends BackgroundTask<Void, Void, Void> {
        public com.appyet.data.Module module;
        public final int position;

        public OpenChannelTask(int pPosition) {
            position = pPosition;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefreshing();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                FeedItem item = adapter.getItem(position);
                if (item != null && item.getFeed() != null) {
                    Feed feed = FeedsById.get(item.getFeed().getFeedId());
                    if (feed != null) {
                        module = appContext.database.getModule(feed.getModuleId());
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                if (module != null) {
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * deleteLocal true deletes the article, takes it off the list and offers an undo. The undo
     * runs this task with false, which calls setDeleted with false and reloads the list after 500
     * ms.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        public final boolean deleteLocal;

        public FeedItem item;

        public DeleteItemTask(FeedItem pItem, boolean pDeleteLocal) {
            item = pItem;
            deleteLocal = pDeleteLocal;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed metadataModuleFeed = appContext.feedRepository.metadataFeedsById.get(item.getFeed().getFeedId());
                // The database is only changed when the feed's metadata allows deletion or when
                // the feed has no metadata.
                if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete) {
                    appContext.database.setDeleted(item, deleteLocal);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;
            if (deleteLocal) {
                // The row leaves the adapter and its backing list at once, without waiting for a
                // reload.
                adapter.removeItem(item);
                //remove from items
                List<FeedItem> items = adapter.getItems();
                if (appContext.feedRepository != null && items != null) {
                    items.remove(item);
                }
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1" + " " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, v -> {
                    new DeleteItemTask(item, false).execute();
                });
                snackbar.show();
                mainActivity.refreshAds();
            } else {
                // A short delay before the reload gives the undo write time to show.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadItems();
                    }
                }, 500);
            }
            stopRefreshing();
            mainActivity.updateUnreadCounts();
        }
    }

    /**
     * Marks the current view read. Feed, Media and FeedGroup modules use their module id,
     * FeedQuery modules use their query, and any other type, or a search, marks the loaded
     * adapter items.
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (mModule != null && displayMode != DisplayType.Search && (mModule.getType().equals("Feed") || mModule.getType().equals("Media") || mModule.getType().equals("FeedGroup"))) {
                    appContext.database.markModuleRead(moduleId);
                } else if (mModule != null && displayMode != DisplayType.Search && mModule.getType().equals("FeedQuery")) {
                    // Finds the metadata module with this module's Guid and runs the read query of
                    // the first SQL entry tied to it. If none matches, nothing is marked.
                    for (MetadataModuleFeedSql moduleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule module : appContext.metadata.MetadataModules) {
                            if (module.Id == moduleFeedSql.ModuleId && module.Guid.equals(mModule.getGuid())) {
                                appContext.database.markReadByQuery(moduleFeedSql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    // Other modules and search results mark only the loaded rows, header and
                    // placeholders included in the list passed.
                    List<FeedItem> items = adapter.getItems();
                    appContext.database.markItemsRead(items);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;

        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;
            // Reloading shows the new read state, and the counters are updated after the spinner
            // stops.
            reloadItems();
            stopRefreshing();
            mainActivity.updateUnreadCounts();
        }

    }
}
