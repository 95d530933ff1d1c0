/*
 * Shows a paged list of forum conversations for one module and appends each new page as the user
 * scrolls to the end. onCreate gets the application context, and onActivityCreated reads the
 * module id and builds the list with a header spacer and a loading footer. It starts the first
 * ConversationLoadTask unless a task already exists. Each task fetches page + 1 in the background;
 * on success it advances page, creates or extends the adapter, and drops the footer once a short
 * page arrives. Refresh, and a successful new-conversation result, clear the adapter, reset page
 * to -1 and load again. Tapping a row stores that item in shared forum state and reports it to the
 * host activity.
 */
package app.forum.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.apostle.joshua.selman.messages.R;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.core.common.BackgroundTask;
import app.core.common.MenuIconTinter;
import app.core.data.forum.ConversationItem;
import app.core.data.forum.ConversationList;
import app.core.data.forum.Forum;
import app.core.service.ForumService;
import app.core.util.ColorUtils;
import app.core.util.DateFormatUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

public class ForumConversationBoxFragment extends Fragment  {
	/**
	 * Set in onAttach from the host activity, which must implement the interface.
	 */
	public OnConversationSelectedListener listener;
	public ApplicationContext appContext;

	public ListView listView;
	public TextView emptyView;

	/**
	 * Created on the first successful load with that page's list as its backing list; later pages
	 * are added to it. It outlives the list view, so rows can be shown again without reloading.
	 */
	public ConversationAdapter adapter;
	/**
	 * Null until the first load starts. Scrolling starts a new load only when this task's status
	 * is FINISHED, while refresh also starts one when it is null.
	 */
	public ConversationLoadTask loadTask;

	public View footerView;

	/**
	 * Index of the last page loaded, with -1 meaning none, so the next load asks for page 0.
	 */
	public int page = -1;
	/**
	 * A page shorter than this ends paging: with 20, a page of 13 rows sets hasMore to false.
	 */
	public int pageSize = 20;

	public long moduleId;
	public Forum forum;

	/**
	 * Controls both whether the loading footer is attached and whether reaching the end of the
	 * list starts another load.
	 */
	public boolean hasMore = true;
	public boolean loading = false;

	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String conversationId);
	}

	/**
	 * Resolves the theme's actionBarSize attribute to pixels, or -1 if it is absent; the list
	 * header uses it so the first row starts below the action bar.
	 */
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		int[] attrs = new int[] { R.attr.actionBarSize };
		TypedArray styledAttributes = getActivity().obtainStyledAttributes(tv.data, attrs);
		int height = styledAttributes.getDimensionPixelSize(0, -1);
		styledAttributes.recycle();
		return height;
	}

	/**
	 * If the view is gone, findViewById throws; the exception is caught and logged.
	 */
	public final void showProgressBar() {
		try {
			ProgressBar progress = (ProgressBar) getView().findViewById(
					R.id.progress);
			progress.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * The null view check skips the fade once the fragment's view has been destroyed.
	 */
	public final void fadeOutProgress() {
		try {
			if (getView() != null) {
				ProgressBar progress = (ProgressBar) getView().findViewById(
						R.id.progress);
				Animation anim = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_out_fast);
				anim.setAnimationListener(new FadeOutAnimationListener(progress));
				progress.startAnimation(anim);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Hides the bar when the fade finishes, so it does not snap away before the animation or stay
	 * laid out afterwards.
	 */
	public class FadeOutAnimationListener implements
			Animation.AnimationListener {
		public ProgressBar progressBar;

		public FadeOutAnimationListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {

		}

		public void onAnimationStart(Animation animation) {

		}
	}

	public final void openConversation(int position) {
		// The list has a header view, so adapter positions are shifted by one
		ConversationItem conversationItem = adapter.getItem(position - 1);
		// Stored before the listener runs, so whatever the listener opens can read the chosen
		// conversation.
		this.appContext.forumState.currentConversation = conversationItem;
		listener.onConversationSelected(moduleId, conversationItem.id);
	}

	public class ViewHolder {
		public TextView titleView;
		public TextView authorView;
		public TextView timeView;
		public TextView shortContentView;
		public SimpleDraweeView iconView;
	}

	/**
	 * Rows are inflated from layoutResId, the dark or light card chosen by the load task. getView
	 * never calls the superclass, so the resource id passed to super does not shape rows.
	 */
	public class ConversationAdapter extends ArrayAdapter<ConversationItem> {
		public ApplicationContext appContext;
		public List<ConversationItem> conversations;
		public int layoutResId;
		public LayoutInflater inflater;

		public ConversationAdapter(Context context, int textViewResourceId,
				List<ConversationItem> objects, int layoutResId) {
			super(context, textViewResourceId, objects);
			this.appContext = (ApplicationContext) context
					.getApplicationContext();
			this.conversations = objects;
			this.layoutResId = layoutResId;
			this.inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Recycled rows keep their ViewHolder in the view tag, so lookups happen only when a row
		 * is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder vh = null;
				if (convertView == null) {
					convertView = this.inflater.inflate(layoutResId, null,
							false);
					vh = new ViewHolder();
					vh.authorView = (TextView) convertView
							.findViewById(R.id.conversationauthor);
					vh.timeView = (TextView) convertView
							.findViewById(R.id.conversationtime);
					vh.titleView = (TextView) convertView
							.findViewById(R.id.conversationtitle);
					vh.shortContentView = (TextView) convertView
							.findViewById(R.id.shortcontent);
					vh.iconView = (SimpleDraweeView) convertView
							.findViewById(R.id.usericon);
					convertView.setTag(vh);
				} else {
					vh = (ViewHolder) convertView.getTag();
				}

				ConversationItem item = conversations.get(position);

				// Name
				String name = null;

				// Icon
				if (item.users != null) {
					String iconUrl = null;
					// The users map is keyed by author; each entry may hold icon_url and username.
					// The username is stored as bytes and decoded with the platform default
					// charset; without it, the author string is shown.
					if (item.users.containsKey(item.author)) {
						HashMap<String, Object> user = (HashMap<String, Object>)item.users.get(item.author);
						if (user.containsKey("icon_url")) {
							iconUrl = (String)user.get("icon_url");
						}
						if (user.containsKey("username")) {
							name = new String((byte[]) user.get("username"));
						}
					}

					// A null or empty URL falls back to the theme's default avatar. Passing the
					// old controller lets Fresco reuse it when the row is recycled.
					if (iconUrl != null && iconUrl.length() > 0) {
						Uri uri = Uri.parse(iconUrl);
						PipelineDraweeControllerBuilder builder = Fresco
								.newDraweeControllerBuilder()
								.setUri(uri);
						builder.setAutoPlayAnimations(true);
						builder.setOldController(vh.iconView.getController());
						AbstractDraweeController controller = builder.build();
						vh.iconView.setController(controller);
					} else {
						if (appContext.themeManager.isDarkTheme()) {
							vh.iconView.setImageResource(R.drawable.default_avatar_dark);
						} else {
							vh.iconView.setImageResource(R.drawable.default_avatar_light);
						}
					}
				}

				if (name == null) {
					name = item.author;
				}

				vh.authorView.setText(name);

				// Times from today show as a clock time and older ones as a date, both in the
				// device time zone. A null time blanks the text so a recycled row does not keep an
				// old value.
				if (item.time != null) {
					vh.timeView.setVisibility(View.VISIBLE);
					if (DateFormatUtils.isSameDay(item.time, new Date())) {
						vh.timeView.setText(DateFormatUtils.formatTime(
								appContext, item.time, TimeZone.getDefault()));
					} else {
						vh.timeView.setText(DateFormatUtils.formatDate(
								appContext, item.time, TimeZone.getDefault()));
					}
				} else {
					vh.timeView.setVisibility(View.VISIBLE);
					vh.timeView.setText("");
				}

				if (appContext.themeManager.isDarkTheme()) {
					vh.titleView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_title));
					vh.timeView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_footer));
					vh.authorView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_footer));
					vh.shortContentView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_footer));

				} else {
					vh.titleView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_title));
					vh.timeView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_footer));
					vh.authorView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_footer));
					vh.shortContentView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_footer));
				}

				// A null or empty title hides the view rather than leaving a blank line.
				if (item.title != null && item.title.length() > 0) {
					vh.titleView.setVisibility(View.VISIBLE);
					vh.titleView.setText(item.title);
				} else {
					vh.titleView.setVisibility(View.GONE);
				}

			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return convertView;
		}
	}

	public class ConversationLoadTask
			extends
			BackgroundTask<Void, Void, ForumService.ServiceResult<ConversationList>> {

		public ConversationLoadTask() {
		}

		@Override
		public ForumService.ServiceResult<ConversationList> doInBackground(Void... params) {
			ForumService.ServiceResult<ConversationList> result = null;
			try {
				int newPage = page + 1;
				result = appContext.forumService.getConversations(moduleId,
						newPage, pageSize);

			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return result;
		}

		@Override
		public void onPostExecute(
				ForumService.ServiceResult<ConversationList> result) {
			// The task can finish after the fragment is detached, when its views and activity can
			// no longer be used. Without a task, the view made on return loads the page again.
			if (!isAdded()) {
				loadTask = null;
				return;
			}
            // On failure with no rows loaded the list is hidden and the empty view shown; loaded
            // rows stay. The toast shows the service message if one is present, else the standard
            // error; page is left unchanged.
            if (result == null || !result.success || result.data == null || result.data.conversations == null || result.data.conversations.size() < 0) {
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				Toast.makeText(
						getActivity(),
						result != null && result.message != null
								&& result.message.length() > 0 ? result.message
								: getString(R.string.standard_error_message),
						Toast.LENGTH_LONG).show();
			} else {
				// page moves only here: the first success sets it to 0, the next to 1, and so on.
				page++;
				// The first page's list becomes the adapter's backing list, and the card layout is
				// fixed by the theme at that moment.
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(
								appContext,
								R.layout.forum_conversation_box,
								result.data.conversations,
								R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(
								appContext,
								R.layout.forum_conversation_box,
								result.data.conversations,
								R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.conversations);

					// Covers a list view rebuilt while this task was running, which has no adapter
					// attached yet.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// For example, with pageSize 20, a full page of 20 rows keeps paging on; if the
				// next page returns 0 rows, hasMore clears and the footer is removed.
				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}

				if (!hasMore) {
					listView.removeFooterView(footerView);
				}

				// Show empty view
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				// After the first page, the list scrolls to just below the header spacer.
				if (page == 0) {
					listView.setSelectionAfterHeaderView();
				}

				loading = false;

				fadeOutProgress();
			}
			fadeOutProgress();
		}

		@Override
		public void onPreExecute() {
			// Runs on the main thread before the fetch, so the empty view never shows alongside
			// the progress bar.
			emptyView.setVisibility(View.GONE);
			showProgressBar();
			// A reload from the first page pages on again, with the loading footer back.
			if (page == -1 && !hasMore) {
				hasMore = true;
				footerView = LayoutInflater.from(getActivity()).inflate(
						R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View v = getView();
		try {
			ActionBar actionBar = ((AppCompatActivity) getActivity())
					.getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			// Must be set before getForum and before any load, since the task and the
			// new-conversation menu read moduleId and forum.
			moduleId = getArguments().getLong("ARG_MODULE_ID");
            forum = this.appContext.forumService.getForum(moduleId);

			emptyView = (TextView) v.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(
						R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(
						R.color.main_text_light));
			}

			listView = (ListView) v.findViewById(R.id.list);
			listView.setVisibility(View.GONE);
			// The spacer is the action bar height plus 2dp. It is clickable so it takes its own
			// taps instead of reaching openConversation, where position 0 would map to item -1.
			View filler = new View(getActivity());
			filler.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight()
							+ DisplayUtils.dpToPx(appContext, 2.0f)));
			filler.setMinimumHeight(getActionBarHeight());
			filler.setClickable(true);
			listView.addHeaderView(filler);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					openConversation(position);
				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Fires when the last row, counting the footer, is in view. A new task starts
					// only if the previous one has FINISHED, so at most one load runs at a time.
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0
							&& firstVisibleItem + visibleItemCount == totalItemCount
							&& !loading) {
						if (loadTask != null
								&& loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
							loadTask = new ConversationLoadTask();
							loadTask.execute();
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {

				}
			});

			// The footer is added here, before any setAdapter call in this method.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(
						R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}

			// An existing task means the view was rebuilt while the fragment instance was kept. If
			// the task has finished, the cached adapter is reattached; if it is still running, its
			// onPostExecute attaches the adapter.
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
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 8 is the one used below to launch the new-conversation screen. Result code
		// 1 triggers a reload from the first page.
		if (requestCode == 8
				&& resultCode == 1) {
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			page = -1;
			loadTask = new ConversationLoadTask();
			loadTask.execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// Fails fast at attach time if the host activity cannot receive selections.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Set here because onActivityCreated and every load task read appContext, and onCreate
		// runs before both.
		appContext = (ApplicationContext) getActivity()
				.getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem newConversationItem = menu.findItem(R.id.menu_new_conversation);
			// The icon tint follows the contrast color of the action bar background: white on dark
			// bars, grey on light ones.
			if (ColorUtils.getContrastColor(
					appContext.themeManager.getThemeColors().ActionBarBgColor) == Color.WHITE) {
				// White icons
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(
						appContext, refreshItem, R.color.white);
				newConversationItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(
						appContext, newConversationItem, R.color.white);

			} else {
				// Grey icons
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(
						appContext, refreshItem, R.color.grey600);
				newConversationItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(
						appContext, newConversationItem, R.color.grey600);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, so the root's layout params come from the container when the
		// fragment is added.
		return inflater.inflate(R.layout.forum_conversation_box,
				null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// A refresh is ignored while a load is still running.
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

				page = -1;
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
			break;

		case R.id.menu_new_conversation:
			// Sign-in is started through the application context without a result, so the list is
			// not reloaded on return. A new conversation uses startActivityForResult so
			// onActivityResult can reload the list.
			if (!forum.isSignedIn()) {
				Intent signInIntent = new Intent(appContext,
						ForumSignInActivity.class);
				signInIntent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(signInIntent);
			} else {
				Intent newConversationIntent = new Intent(appContext,
						ForumNewConversationActivity.class);
				newConversationIntent.putExtra("ARG_MODULE_ID", moduleId);
				startActivityForResult(newConversationIntent,
						8);
			}
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
		// Refresh is re-enabled every time the menu is prepared.
		refreshItem.setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	public void onResume() {
		super.onResume();
		setMenuVisibility(true);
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
}
