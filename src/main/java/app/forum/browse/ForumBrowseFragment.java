/*
 * Shows one level of a forum module's sub-forum tree as a list, loads the forum data on a
 * background task, and opens deeper levels or topic lists when a row is tapped. onCreate caches
 * the host activity and application context, and onActivityCreated reads the module id and
 * optional forum id from the arguments, builds the list with a spacer header and starts
 * ForumLoadTask once. The task fills forumStore.subForums through forumService only when that list
 * is empty; onPostExecute then copies the children of forumId into forums and binds a new adapter.
 * Taps either open a URL or push a new ForumBrowseFragment or ForumTopicFragment into the parent
 * fragment's frame. The refresh menu item and swipe-to-refresh clear the service caches, null
 * subForums and run a new task; forumId "-1" stands for the top level.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.apostle.joshua.selman.messages.R;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.manager.AppSettings;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;

import app.core.constant.types.DisplayMode;
import app.core.data.forum.Forum;
import app.core.data.forum.SubForum;
import app.core.common.BackgroundTask;
import app.core.common.MenuIconTinter;
import app.common.TitleFormatter;
import app.core.util.ColorUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the SearchView query and close listener, the swipe refresh listener and the
 * list's scroll callbacks, so all of those events arrive in the methods below.
 */
public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks
{
    public ObservableListView listView;
    public com.appyet.data.Module module;
    public Forum forumStore;
    public MainActivity activity;
    public ApplicationContext app;
    /**
     * Non-null once a load has been started; onActivityCreated uses it to rebind an existing
     * result instead of loading again, and both refresh paths check its status before starting
     * another.
     */
    public ForumLoadTask loadTask;
    public TextView emptyView;
    /**
     * Holds the tapped list position already shifted by one for the header row.
     */
    public int selectedPosition;
    /**
     * The rows list handed to the adapter; onPostExecute clears and refills the same instance
     * rather than replacing it, once it exists.
     */
    public List<SubForum> forums;
    public ForumBrowseAdapter adapter;
    /**
     * Bound to the looper of the thread that constructs the fragment; onRefresh posts the delayed
     * spinner stop through it.
     */
    public final Handler handler = new Handler();
    public long moduleId;
    public View headerView;
    public MultiSwipeRefreshLayout refreshLayout;
    /**
     * Stays null until onCreateOptionsMenu runs; onQueryTextSubmit and the search box click
     * handler read it.
     */
    public MenuItem searchItem = null;
    public SearchView searchView;

    /**
     * The parent id whose children are listed; onPostExecute may overwrite it when nothing sits
     * under "-1".
     */
    public String forumId = "-1";
    /**
     * Null at the top level; a non-root selected forum is shown as the first row of its own list.
     */
    public SubForum selectedForum = null;

    /**
     * Resolves the theme's actionBarSize attribute to pixels; getDimensionPixelSize yields -1 when
     * the attribute does not resolve, which then flows into the header and spinner offsets.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] attrs = {R.attr.actionBarSize};

        final TypedArray styledAttributes =
                getActivity().obtainStyledAttributes(tv.data, attrs);
        final int value = styledAttributes.getDimensionPixelSize(0, -1);
        // The TypedArray is pooled, so it is recycled after the single value is read and before
        // returning.
        styledAttributes.recycle();
        return value;
    }

    /**
     * Fades the progress bar out rather than hiding it at once; the bar only becomes GONE when
     * FadeOutListener sees the animation end. Does nothing once the fragment's view is gone.
     */
    public final void hideProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);

                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new FadeOutListener(progress));
                progress.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Chooses between a topic list and another browse level for the target forum. An unknown forum
     * id returns without navigating.
     */
    public void openForum(Long moduleId, String forumId, String oldForumId)
    {
        boolean isChild = false;
        // The module's forum is only needed to scan for children when the target is not a root
        // forum.
        Forum forum = app.forumService.getForum(moduleId);
        SubForum subForum = app.forumService.getSubForum(moduleId, forumId);
        if (subForum == null) {
            return;
        }

        // look for forums below this one
        if (!subForum.isRootForum) {
            for (SubForum child : forum.subForums) {
                if (child.parentId.equals(forumId)) {
                    isChild = true;
                    break;
                }
            }
        }

        // Topics open when the target is a non-root forum with no children, or when the target is
        // the forum this list already shows. Example: with forumId "7", the first row is forum 7
        // itself; tapping it passes "7" as both ids, so its topics open instead of a second copy
        // of the same level. A root forum otherwise always opens another browse level.
        if ((!subForum.isRootForum && !isChild) || TextUtils.equals(oldForumId, forumId)) {
            ForumTopicFragment fragment = new ForumTopicFragment();
            Bundle bundle = new Bundle();

            // The topic fragment reads ARG_-prefixed keys, while a browse fragment reads "ForumId"
            // and "ModuleId" in onActivityCreated; the two bundles are not interchangeable.
            bundle.putString("ARG_FORUM_ID", forumId);
            bundle.putLong("ARG_MODULE_ID", moduleId);
            bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            fragment.setArguments(bundle);

            // Replaces content in a frame owned by the parent fragment's child manager, so this
            // fragment must be hosted inside a parent fragment; the back stack entry lets Back
            // return to this list.
            FragmentTransaction transaction = this.getParentFragment().getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumTopicFragment");
            transaction.addToBackStack("ForumTopicFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        } else {
            ForumBrowseFragment fragment = new ForumBrowseFragment();
            Bundle bundle = new Bundle();

            bundle.putString("ForumId", forumId);
            bundle.putLong("ModuleId", moduleId);
            fragment.setArguments(bundle);

            FragmentTransaction transaction = this.getParentFragment().getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
            transaction.addToBackStack("ForumBrowseFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        }
    }

    /**
     * Expects a position that already excludes the header. Rows with a non-empty valid URL are
     * handed to app.openUrl and never navigate; others go to openForum with the current forumId as
     * the old id so the self row can be detected.
     */
    public final void openItem(int position) {
        SubForum subForum = adapter.getItem(position);

        try {
            if (subForum.url != null && subForum.url.length() > 0 && URLUtil.isValidUrl(subForum.url)) {
                app.openUrl(subForum.url);
                return;
            }

            openForum(moduleId, subForum.id, forumId);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Uses the module name at the top level and the selected forum's title below it, then colours
     * the whole title with the contrast colour of the action bar background, which is parsed from
     * its colour string first.
     */
    public void updateTitle() {
        try {
            SpannableString title;

            if (selectedForum == null) {
                title = new SpannableString(TitleFormatter.format(app, module.getName()));
            } else {
                title = new SpannableString(TitleFormatter.format(app, selectedForum.title));
            }

            title.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(app.themeManager.getThemeColors().ActionBarBgColor))), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);

        } catch (Exception ex) {
            // Exceptions that carry no message are swallowed without logging.
            if (ex.getMessage() != null)
                ErrorLogger.log(ex);
        }
    }

    /**
     * Must run only after searchView has been taken from the menu item in onCreateOptionsMenu.
     * Attaches the host activity's searchable configuration when the search service is available,
     * and routes submit and close events to this fragment.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager =
                    (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Shows the bar immediately, without the fade used for hiding; a missing view throws inside
     * the try and is only logged.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Returning false leaves the SearchView's own close handling in place.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * No filtering while typing; returning false lets the SearchView apply its default behaviour.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Hands the query and module id to ForumSearchActivity, started from the application context.
     * Returning true marks the submit as handled by this listener.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        Intent intent = new Intent(app, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        app.startActivity(intent);

        // Collapses the expanded search box so it is closed when the user comes back from the
        // search screen.
        if (searchItem != null && searchItem.isActionViewExpanded())
            searchItem.collapseActionView();

        return true;
    }

    /**
     * An animation alone does not change a view's visibility, so without this listener the faded
     * bar would become visible again after the fade; it sets GONE at the end.
     */
    public class FadeOutListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progress) {
            progressBar = progress;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Caches a row's icon and title views in the row's tag so recycled rows skip the lookups.
     */
    public class ViewHolder {
        public ImageView iconView;
        public TextView titleView;
    }

    /**
     * Adapts the fragment's rows list; getView inflates rows from layoutId, not from the resource
     * passed to the ArrayAdapter constructor.
     */
    public class ForumBrowseAdapter extends ArrayAdapter<SubForum> {
        public List<SubForum> forums;
        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public int layoutId;

        public ForumBrowseAdapter(Context context, int resource, List<SubForum> items, int layoutId) {
            super(context, resource, items);
            appContext = (ApplicationContext) context.getApplicationContext();
            this.forums = items;
            this.layoutId = layoutId;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            try {
                ViewHolder holder;
                if (row == null) {
                    // Inflated without a parent, so the row layout's root layout parameters are
                    // not applied.
                    row = inflater.inflate(layoutId, null, false);

                    holder = new ViewHolder();
                    holder.iconView = (ImageView) row.findViewById(R.id.icon);
                    holder.titleView = (TextView) row.findViewById(R.id.title);
                    row.setTag(holder);
                } else {
                    holder = (ViewHolder) row.getTag();
                }

                // Reads from the adapter's own reference to the list, which is the same instance
                // the fragment refills.
                SubForum forum = forums.get(position);

                // Set title
                holder.titleView.setText(forum.title);

                // Set title and icon colors
                if (appContext.themeManager.isDarkTheme()) {
                    // Rows with no new posts use the footer colour, but only when the store tracks
                    // read state and the user is signed in. In every other case all rows use the
                    // title colour.
                    if (getForumStore(ForumBrowseFragment.this).isReadStateSupported() && getForumStore(ForumBrowseFragment.this).isSignedIn() && !forum.hasNewPost) {
                        holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                    }
                } else {
                    if (getForumStore(ForumBrowseFragment.this).isReadStateSupported() && getForumStore(ForumBrowseFragment.this).isSignedIn() && !forum.hasNewPost) {
                        holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                    } else {
                        holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }

                return row;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return row;
        }
    }

    /**
     * onPreExecute hides the empty view and shows the progress bar, doInBackground fills the forum
     * store, and onPostExecute builds the rows for forumId and hides the progress bar again on
     * every path.
     */
    public class ForumLoadTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            onLoadStarted(ForumBrowseFragment.this);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                if (forumStore.subForums == null || forumStore.subForums.size() == 0) {
                    String symbol;
                    String languageCode;
                    app.forumService.prepareModule(moduleId);

                    if (forumStore.lastUpdated == null) {
                        if (!app.forumService.isInitialized()) {
                            symbol = app.forumSettings.getSymbol(forumStore);
                            languageCode = app.forumSettings.getLanguageCode(forumStore);
                            app.forumService.initialize(symbol, languageCode);
                        }

                        app.forumService.loadStoredForums(moduleId);
                    }

                    app.forumService.loadForums(moduleId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (result != null && result) {
                try {
                    if (forums == null)
                        forums = new ArrayList<>();
                    else
                        forums.clear();

                    // The current non-root forum goes first, so tapping it reaches openForum's
                    // same-id rule and opens its topics.
                    if (selectedForum != null && !selectedForum.isRootForum)
                        forums.add(selectedForum);

                    // Keeps only direct children of the current forumId, in store order.
                    for (SubForum subForum : getForumStore(ForumBrowseFragment.this).subForums) {
                        if (subForum.parentId.equals(getForumId(ForumBrowseFragment.this)))
                            forums.add(subForum);
                    }

                    // no forum below "-1": start from the first forum whose parent is not in the list
                    if(getForumId(ForumBrowseFragment.this).equals("-1") && (getForumStore(ForumBrowseFragment.this).subForums.size() > 0) && (forums.size() == 0)) {
                        for (SubForum subForum : getForumStore(ForumBrowseFragment.this).subForums) {
                            boolean exists = false;
                            for (SubForum parent : getForumStore(ForumBrowseFragment.this).subForums) {
                                if(subForum.parentId.equals(parent.id))
                                {
                                    exists = true;
                                    break;
                                }
                            }

                            if(!exists)
                            {
                                setForumId(ForumBrowseFragment.this, subForum.parentId);
                                for (SubForum child : getForumStore(ForumBrowseFragment.this).subForums) {
                                    if (child.parentId.equals(getForumId(ForumBrowseFragment.this)))
                                        forums.add(child);
                                }

                                break;
                            }
                        }
                    }

                    // A new adapter is built on each load even though forums is reused, and it
                    // replaces whatever the list showed before.
                    setAdapter(ForumBrowseFragment.this, new ForumBrowseAdapter(app, R.layout.forum_browse, forums, R.layout.forum_browse_item));
                    getListView(ForumBrowseFragment.this).setAdapter(getAdapter(ForumBrowseFragment.this));

                    // An empty result shows the empty view in place of the list.
                    if (getAdapter(ForumBrowseFragment.this) == null || getAdapter(ForumBrowseFragment.this).getCount() == 0) {
                        getEmptyView(ForumBrowseFragment.this).setVisibility(View.VISIBLE);
                        getListView(ForumBrowseFragment.this).setVisibility(View.GONE);
                    } else {
                        getEmptyView(ForumBrowseFragment.this).setVisibility(View.GONE);
                        getListView(ForumBrowseFragment.this).setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    // Errors while building rows show the same empty state, with the toast tied to
                    // the fragment's activity.
                    getEmptyView(ForumBrowseFragment.this).setVisibility(View.VISIBLE);
                    getListView(ForumBrowseFragment.this).setVisibility(View.GONE);
                    Toast.makeText(ForumBrowseFragment.this.getActivity(), ForumBrowseFragment.this.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            } else {
                getEmptyView(ForumBrowseFragment.this).setVisibility(View.VISIBLE);
                getListView(ForumBrowseFragment.this).setVisibility(View.GONE);
                // The application context still shows the message when the user has left the list.
                Toast.makeText(app, app.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }

            // Runs after success and failure alike, so the progress bar always starts its
            // fade-out.
            onLoadFinished(ForumBrowseFragment.this);
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * No action is needed when a touch begins.
     */
    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Toolbar visibility follows the end of a gesture, not each scroll step.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * UP hides the toolbar and bottom bar, and DOWN shows them; the visibility checks keep an
     * already hidden or shown toolbar from being toggled again. Any other state leaves both bars
     * alone.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (activity.isToolbarVisible()) {
                activity.hideToolbar(null);
                app.bottomBar.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!activity.isToolbarVisible()) {
                activity.showToolbar(null);
                app.bottomBar.show();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Init SwipeRefreshLayout
        refreshLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // Both the list and the empty view are registered, so a pull still works while the empty
        // view is shown.
        refreshLayout.setSwipeableChildren(R.id.list, R.id.empty);

        // Adjust progress bar offsets
        int swipeRefreshTopMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeRefreshBottomMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // Pushes the spinner below the toolbar area. Example: a 112 px action bar plus 50 dp at
        // density 2.0 (100 px) gives 212 px, and each resource margin is added to that for the
        // start and end offsets.
        int topMargin = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);
        refreshLayout.setProgressViewOffset(false, (topMargin + swipeRefreshTopMargin), (topMargin + swipeRefreshBottomMargin));

        if (app.themeManager.isDarkTheme())
            refreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        else
            refreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, null);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            final Bundle arguments = getArguments();
            // getLong returns 0 when the key is missing, and that id is then used for every
            // lookup.
            moduleId = arguments.getLong("ModuleId");
            module = app.database.getModule(moduleId);
            forumStore = app.forumService.getForum(moduleId);

            // Without a ForumId argument the fragment shows the top level, "-1", with no selected
            // forum.
            if (arguments.containsKey("ForumId")) {
                forumId = arguments.getString("ForumId");
                selectedForum = app.forumService.getSubForum(moduleId, forumId);
            } else {
                forumId = "-1";
                selectedForum = null;
            }

            View rootView = getView();
            listView = (ObservableListView) rootView.findViewById(R.id.list);

            // Add header view
            headerView = new View(getActivity());
            // The spacer makes the first real row start below the overlaid toolbar: action bar
            // height plus 54 dp, with the action bar height as its minimum.
            headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(app, 54)));
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);
            listView.addHeaderView(headerView);

            // The list stays hidden until a load result decides between the list and the empty
            // view.
            listView.setVisibility(View.GONE);
            listView.setScrollViewCallbacks(this);

            emptyView = (TextView) rootView.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);

            if (app.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // Set list item click event
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The header occupies position 0, so one is subtracted before the position
                    // reaches the adapter.
                    setSelectedPosition(ForumBrowseFragment.this, position - 1);
                    handleItemClick(ForumBrowseFragment.this, position - 1);
                }
            });

            // An existing task means this instance already loaded once and only its view is new; a
            // finished task's adapter is rebound with matching visibility, while a running task
            // binds in its own onPostExecute.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation of this instance starts the load.
                loadTask = new ForumLoadTask();
                loadTask.execute();
            }

            setUserVisibleHint(true);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // This makes sure that the container activity has implemented the callback interface. If not, it throws an exception
            BrowseListener mCallback = (BrowseListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Requires the host to be MainActivity; the scroll callbacks drive its toolbar through
        // this field.
        this.activity = (MainActivity) getActivity();
        this.app = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);

            // Search
            if (app.appSettings.getSearchBarMode() == 1) {
                searchItem.setVisible(true);
            }

            // Search is hidden when neither guest search is enabled nor the user is signed in; in
            // that case searchView is never set up and stays null.
            if (!forumStore.isGuestSearchEnabled() && !forumStore.isSignedIn()) {
                searchItem.setVisible(false);
            } else {
                searchItem.setVisible(true);
                searchView = (SearchView) searchItem.getActionView();
                setupSearchView();
            }

            // When white contrasts with the bar colour, icons are tinted white, otherwise grey.
            if (ColorUtils.getContrastColor(app.themeManager.getThemeColors().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(app, refreshItem, R.color.white);
                searchItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(app, searchItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(app, refreshItem, R.color.grey600);
                searchItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(app, searchItem, R.color.grey600);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_refresh: {
                app.forumService.clearForumCache(moduleId);
                app.forumService.clearTopicCache(moduleId);
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    // Nulling the list is what makes doInBackground fetch again; clearing the caches
                    // alone does not. A running load keeps its list.
                    forumStore.subForums = null;
                    loadTask = new ForumLoadTask();
                    loadTask.execute();
                }

                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // This is called when the Fragment's Activity is ABOUT to create it's options menu.
        // If you need to adjust the contents of the menu based on what the user has currently selected, here's the time to do it.

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);
            updateTitle();

            // The click handler uses searchItem, which is only set once onCreateOptionsMenu has
            // run. The field shows only when the search bar setting is SEARCH_BAR_BOX.
            TextView searchTextView = (TextView) getActivity().findViewById(R.id.app_bar_search);
            searchTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchItem.expandActionView();
                }
            });

            // The setting decides whether the search text field in the app bar is visible.
            if (app.appSettings.getSearchBarMode() == AppSettings.SEARCH_BAR_BOX) {
                searchTextView.setVisibility(View.VISIBLE);
            } else {
                searchTextView.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getRefreshLayout(ForumBrowseFragment.this).setRefreshing(false);
            }
        }, 1000);

        try {
            app.forumService.clearForumCache(moduleId);
            app.forumService.clearTopicCache(moduleId);

            // Unlike the menu refresh, this requires an existing finished task; with no task yet,
            // the caches are cleared but no load starts.
            if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                forumStore.subForums = null;
                loadTask = new ForumLoadTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Stores the adapter on the fragment and returns it; onPostExecute uses it to bind each new
     * adapter.
     */
    public static ForumBrowseAdapter setAdapter(ForumBrowseFragment fragment, ForumBrowseAdapter adapter) {
        fragment.adapter = adapter;
        return adapter;
    }

    public static ForumBrowseAdapter getAdapter(ForumBrowseFragment fragment) {
        return fragment.adapter;
    }

    public static ObservableListView getListView(ForumBrowseFragment fragment) {
        return fragment.listView;
    }

    public static TextView getEmptyView(ForumBrowseFragment fragment) {
        return fragment.emptyView;
    }

    /**
     * Records the header-adjusted position from the item click listener and returns it unchanged.
     */
    public static int setSelectedPosition(ForumBrowseFragment fragment, int position) {
        fragment.selectedPosition = position;
        return position;
    }

    /**
     * Delegates to openItem, which decides between opening a URL and navigating.
     */
    public static void handleItemClick(ForumBrowseFragment fragment, int position) {
        fragment.openItem(position);
    }

    /**
     * Called at the end of every onPostExecute to start the progress fade-out.
     */
    public static void onLoadFinished(ForumBrowseFragment fragment) {
        fragment.hideProgressBar();
    }

    /**
     * Called from onPreExecute, so the bar shows before the background work starts.
     */
    public static void onLoadStarted(ForumBrowseFragment fragment) {
        fragment.showProgressBar();
    }

    public static MultiSwipeRefreshLayout getRefreshLayout(ForumBrowseFragment fragment) {
        return fragment.refreshLayout;
    }

    public static Forum getForumStore(ForumBrowseFragment fragment) {
        return fragment.forumStore;
    }

    public static SubForum getSelectedForum(ForumBrowseFragment fragment) {
        return fragment.selectedForum;
    }

    public static String getForumId(ForumBrowseFragment fragment) {
        return fragment.forumId;
    }

    /**
     * Used by the fallback in onPostExecute to move the list to a discovered top level; later
     * openItem calls pass this new id as the old id.
     */
    public static String setForumId(ForumBrowseFragment fragment, String id) {
        fragment.forumId = id;
        return id;
    }

    /**
     * Declares no methods; onAttach only requires that the host activity implements it.
     */
    public interface BrowseListener {
    }
}
