/*
 * Shows a paged list of forum topics for one forum module, and in subscribed mode the subscribed
 * sub-forums above them. LoadTopicsTask picks a service call by displayMode in the background,
 * then turns the result into ForumListItem rows and appends them to TopicListAdapter, which draws
 * forum and topic cards. The fields page, hasMore, isLoading and loadTask are shared by the task,
 * the scroll listener and the refresh paths: page starts at -1, and each load asks for page + 1.
 * The swipe refresh, the refresh menu item and a new-topic result all clear the adapter, reset
 * page to -1 and start a fresh task. onCreate must run first because it sets appContext, and
 * onActivityCreated then reads the arguments, wires the list, header, footer and button, and
 * starts the first load.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.apostle.joshua.selman.messages.R;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.manager.AppSettings;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.core.common.BackgroundTask;
import app.core.common.ColorAlphaUtil;
import app.core.common.MenuIconTinter;
import app.core.constant.types.DisplayMode;
import app.core.enums.Screen;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.SubForum;
import app.core.data.forum.Topic;
import app.core.service.ForumService;
import app.core.util.ColorUtils;
import app.core.util.DateFormatUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

/**
 * The fragment is its own search, close, refresh and scroll listener: setupSearchView,
 * onViewCreated and onActivityCreated register this instance with the views.
 */
public class ForumTopicFragment extends Fragment implements
		SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener,
		ObservableScrollViewCallbacks {

	/**
	 * Request code for the new-topic screen; onActivityResult matches it and reloads the list from
	 * the first page when the result code is 1.
	 */
	private static final int FORUMNEWTHREADS_REQUESTCODE = 4;

	/**
	 * The hosting activity must implement this, because onAttach casts the activity to it and
	 * openTopicItem reports the chosen topic through it.
	 */
	public interface OnForumSelectedListener {
		public void onForumSelected(Long moduleId, String forumId,
				String topicId);
	}

	/**
	 * This holder is shared by both row layouts. Forum rows fill only forumitemicon and
	 * forumitemtitle, and topic rows fill the rest.
	 */
	public class ViewHolder {
		public TextView topictitle;

		public TextView usertx;

		public TextView replynum;

		public ImageView replyicon;

		/**
		 * Separator next to the reply count, bound to R.id.breaker; getView shows it only when the
		 * reply count and the view count are both visible.
		 */
		public ImageView replybreaker;

		public TextView likenum;

		public ImageView likeicon;

		/**
		 * Separator bound to R.id.breaker3; it is shown and hidden together with the like count
		 * and like icon.
		 */
		public ImageView likebreaker;

		public TextView viewnum;

		public ImageView viewicon;

		/**
		 * Separator bound to R.id.breaker2; getView shows it according to how many of the reply
		 * count, view count and time text are visible.
		 */
		public ImageView viewbreaker;

		public ImageView subscribe_icon;

		public SimpleDraweeView usericon;

		public TextView shortcontent;

		public TextView topictimetx;

		public ImageView stickyimg;

		public ImageView annimg;

		public ImageView closeimg;

		/**
		 * Looked up and stored for topic rows, but getView never changes it.
		 */
		public RelativeLayout forumtitle_lay;

		public TextView forumtitle;

		public TextView forumitemtitle;

		public ImageView forumitemicon;
	}

	/**
	 * A new instance is made for every page and every reload; doInBackground fills the public
	 * fields, and onPostExecute reads them to build the rows.
	 */
	public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {

		/**
		 * Starts true and is changed only by the StartedBy and RepliedBy modes, from the service
		 * result; false makes onPostExecute stop before it looks at the task result.
		 */
		public boolean isSuccess = true;

		/**
		 * Filled only for the first page in Browse mode; onPostExecute marks each entry as sticky
		 * and puts it before the normal topics.
		 */
		public List<Topic> stickyList;

		public List<Topic> annoList;

		public List<Topic> topicList;

		/**
		 * Filled only for the first page in Subscribed mode; each entry becomes a forum row placed
		 * ahead of all topic rows.
		 */
		public List<SubForum> subForumList;

		/**
		 * Text from a ServiceResult; it is shown as a long toast only when isSuccess is false and
		 * the text is not empty.
		 */
		public String errorMessage;

		public LoadTopicsTask() {
		}

		@Override
		public void onPreExecute() {
			// Set before any work so the scroll listener will not start a second load while this
			// one runs.
			isLoading = true;
			// A reload from the first page pages on again, with the loading footer back.
			if (page == -1 && !hasMore) {
				hasMore = true;
				// A new footer is inflated because the previous load removed the old one when
				// hasMore turned false.
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}
			// The full progress bar appears only when no rows are shown; while more pages are
			// added, the footer row shows the loading state.
			if (adapter == null || adapter.getCount() == 0) {
				showProgressBar();
			}
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// This local variable holds the page being requested without changing the field,
				// which advances only after a successful load. For example, with page -1 the
				// request is for page 0, and a failed request for page 3 leaves page at 2, so the
				// next scroll asks for page 3 again.
				int page = ForumTopicFragment.this.page + 1;
				// The forum configuration is loaded the first time it is needed.
				if (forum.config == null) {
					appContext.forumService.loadConfig(moduleId);
				}
				// When the forum has no session, a service session is first started with the
				// security token and forum key if none exists, and only then opened for this
				// module; openSession relies on that order.
				if (forum.session == null) {
					if (!appContext.forumService.hasSession()) {
						String securityToken = appContext.forumAuth
								.getSecurityToken(forum);
						String forumKey = appContext.forumAuth
								.getForumKey(forum);
						appContext.forumService.startSession(securityToken,
								forumKey);
					}
					appContext.forumService.openSession(moduleId);
				}
				if (displayMode == DisplayMode.Browse) {
					// On the first page, Browse mode also fetches the "TOP" and "ANN" lists, which
					// onPostExecute merges into the top of the topic list.
					if (page == 0) {
						stickyList = appContext.forumService.getTopics(moduleId,
								forumId, page, pageSize, "TOP");
						annoList = appContext.forumService.getTopics(moduleId,
								forumId, page, pageSize, "ANN");
					}
					topicList = appContext.forumService.getTopics(moduleId,
							forumId, page, pageSize, "");
				} else if (displayMode == DisplayMode.Subscribed) {
					topicList = appContext.forumService.getSubscribedTopics(moduleId,
							page, pageSize);
					// On the first page the subscribed forums are synced before they are read, so
					// the forum rows reflect the sync.
					if (page == 0) {
						appContext.forumService.syncSubscribedForums(moduleId);
						subForumList = appContext.forumService.getSubscribedForums(moduleId);
					}
				} else if (displayMode == DisplayMode.Participated) {
					topicList = appContext.forumService.getParticipatedTopics(
							moduleId, page, pageSize, userName, userId);
				} else if (displayMode == DisplayMode.Unread) {
					topicList = appContext.forumService.getUnreadTopics(moduleId,
							page, pageSize);
				} else if (displayMode == DisplayMode.Timeline) {
					topicList = appContext.forumService.getTimelineTopics(moduleId,
							page, pageSize);
				} else if (displayMode == DisplayMode.StartedBy) {
					// This call takes no page or page size and returns a ServiceResult with a
					// success flag and message; it is read as one whole list, so hasMore is
					// cleared below.
					ForumService.ServiceResult<List<Topic>> serviceResult = appContext.forumService.getTopicsStartedBy(moduleId, userName, userId);
					if (serviceResult != null) {
						topicList = serviceResult.data;
						isSuccess = serviceResult.success;
						errorMessage = serviceResult.message;
					}
					hasMore = false;
				} else if (displayMode == DisplayMode.RepliedBy) {
					// Same handling as StartedBy: one unpaged list, with its success flag and
					// message copied for onPostExecute.
					ForumService.ServiceResult<List<Topic>> serviceResult = appContext.forumService.getTopicsRepliedBy(moduleId, userName, userId);
					if (serviceResult != null) {
						topicList = serviceResult.data;
						isSuccess = serviceResult.success;
						errorMessage = serviceResult.message;
					}
					hasMore = false;
				} else if (displayMode == DisplayMode.Search) {
					// Search mode pages through results for the query taken from the fragment
					// arguments.
					topicList = appContext.forumService.searchTopics(
							moduleId, page, pageSize, searchQuery);
				}
			} catch (Exception ex) {
				// Any exception, from session setup or from a fetch, ends the load as failed;
				// onPostExecute then shows the standard error toast.
				ErrorLogger.log(ex);
				return false;
			}

			return true;
		}

		@Override
		public void onPostExecute(Boolean result) {
			// A finished load, failed or not, lets scrolling ask for a page again.
			isLoading = false;
			try {
				// The fragment may have been detached while the load ran; returning here keeps the
				// code away from views and resources it no longer has.
				if (!isAdded()) {
					return;
				}

				// A failed ServiceResult keeps rows that are already shown, shows the empty view
				// only when there are none, and leaves page unchanged.
				if (!isSuccess) {
					if (!TextUtils.isEmpty(errorMessage)) {
						Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
					}
					if(adapter != null && adapter.getCount() > 0) {
						 emptyView.setVisibility(View.GONE);
						 listView.setVisibility(View.VISIBLE);
					}else {
						emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
					hideProgressBar();
					return;
				}

				if (result != null && result) {
					// No data of either kind shows the empty view, and page is not advanced.
					if (topicList == null && subForumList == null) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
						hideProgressBar();
						return;
					}

					// This is the only place page advances, so the first successful load sets it
					// to 0 and the first-page steps below run once per reload.
					page++;

					// Each sticky and then each announcement topic is inserted at index 0, so
					// announcements end up first and each group is reversed. For example, sticky
					// [A, B] and announcements [C] give C, B, A, then the normal topics. Deleted
					// entries are skipped.
					if (page == 0) {
						if (stickyList != null && stickyList.size() > 0) {
							for (Topic topic : stickyList) {
								if (topic.isDeleted) {
									continue;
								}
								topic.isSticky = true;
								topicList.add(0, topic);
							}
						}
						if (annoList != null && annoList.size() > 0) {
							for (Topic topic : annoList) {
								if (topic.isDeleted) {
									continue;
								}
								topic.isAnnouncement = true;
								topicList.add(0, topic);
							}
						}
					}

					// Forum rows are added first, so sub-forums appear above every topic row of
					// the page.
					List<ForumListItem> itemList = new ArrayList<ForumListItem>();
					if (subForumList != null && subForumList.size() > 0) {
						for (SubForum subForum : subForumList) {
							ForumListItem item = new ForumListItem();
							item.type = ForumListItem.ItemType.Forum;
							item.forumId = subForum.id;
							item.forumName = subForum.title;
							item.hasNewPost = subForum.hasNewPost;
							itemList.add(item);
						}
					}

					// Every field the adapter and the context actions need is copied, including
					// the permission flags carried by the topic.
					for (Topic topic : topicList) {
						ForumListItem item = new ForumListItem();
						item.type = ForumListItem.ItemType.Topic;
						item.forumId = topic.forumId;
						item.topicId = topic.topicId;
						item.title = topic.title;
						item.isSticky = topic.isSticky;
						item.isAnnouncement = topic.isAnnouncement;
						item.isClosed = topic.isClosed;
						item.isDeleted = topic.isDeleted;
						item.replyCount = topic.replyCount;
						item.hasNewPost = topic.hasNewPost;
						item.viewCount = topic.viewCount;
						item.topicAuthorName = topic.topicAuthorName;
						item.postAuthorName = topic.postAuthorName;
						item.lastReplyAuthorName = topic.lastReplyAuthorName;
						item.likeCount = topic.likeCount;
						item.lastReplyTime = topic.lastReplyTime;
						item.postTime = topic.postTime;
						item.shortContent = topic.shortContent;
						item.iconUrl = topic.iconUrl;
						item.isSubscribed = topic.isSubscribed;
						item.canSubscribe = topic.canSubscribe;
						item.canMove = topic.canMove;
						item.canRename = topic.canRename;
						item.canApprove = topic.canApprove;
						item.canClose = topic.canClose;
						item.canStick = topic.canStick;
						item.canDelete = topic.canDelete;
						itemList.add(item);
					}

					// The first successful load creates the adapter with the card layout for the
					// current theme; later pages and reloads add rows to the same adapter.
					if (adapter == null) {
						if (appContext
								.themeManager.isDarkTheme()) {
							adapter = new TopicListAdapter(appContext, R.layout.forum_topic, itemList,
									R.layout.forum_topic_item_card_dark);
						} else {
							adapter = new TopicListAdapter(appContext, R.layout.forum_topic,
									itemList, R.layout.forum_topic_item_card_light);
						}
						listView.setAdapter(adapter);
					} else {
						adapter.addAll(itemList);
						// After the fragment's view is rebuilt, the new list view has no adapter,
						// so the existing one is attached here.
						if (listView.getAdapter() == null) {
							listView.setAdapter(adapter);
						}
					}

					// A short page means the end has been reached. The first page's size includes
					// the merged sticky and announcement topics, so 15 normal topics plus 5 merged
					// ones count as a full page of 20.
					if (topicList.size() < pageSize) {
						hasMore = false;
					}

					if (!hasMore) {
						// Removing the footer also stops the scroll listener from seeing an extra
						// last row.
						listView.removeFooterView(footerView);
					}

	                if (adapter == null || adapter.getCount() == 0) {
	                	listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
	                } else {
	                	listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
	                }

					if (page == 0) {
						// Only the first page scrolls back to the first row below the header;
						// later pages keep the reading position.
						listView.setSelectionAfterHeaderView();
					}
					hideProgressBar();
				} else {
					// This branch runs when doInBackground caught an exception and returned false.
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
					// Rows already loaded stay, so scrolling can ask for the failed page again.
					if (adapter == null || adapter.getCount() == 0) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
					hideProgressBar();
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

	}

	/**
	 * Subscribes or unsubscribes one topic; position is an adapter position, with the header
	 * offset already removed.
	 */
	public class ToggleSubscribeTask extends
			BackgroundTask<Void, Void, ForumService.ActionResult> {

		public int position;

		public ForumListItem item;

		public ToggleSubscribeTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// The progress bar is shown before the item check, and onPostExecute hides it again.
			showProgressBar();

			try {
				// The item is read on the UI thread so the background step only works on the
				// stored reference; rows that are not topics cancel the task.
				item = adapter.getItem(position);
				if (item == null || item.type != ForumListItem.ItemType.Topic) {
					cancel(false);
					return;
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public ForumService.ActionResult doInBackground(Void... params) {
			try {
				// The stored flag is flipped before the service call, so the adapter's item
				// already holds the new state, and the call matches the state being left.
				if (item.isSubscribed) {
					item.isSubscribed = false;
					return appContext.forumService.unsubscribeTopic(moduleId,
							item.topicId);
				} else {
					item.isSubscribed = true;
					return appContext.forumService.subscribeTopic(moduleId,
							item.topicId);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				// An exception yields null, which onPostExecute shows as the standard error
				// message.
				return null;
			}
		}

		@Override
		public void onPostExecute(ForumService.ActionResult result) {
			hideProgressBar();
			// The application context still shows the message when the user has left the list.
			if (result == null || !result.success) {
				// The service's own message is preferred; without one, the standard error text is
				// shown.
				if (result != null && !TextUtils.isEmpty(result.message)) {
					Toast.makeText(appContext, result.message, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(appContext, appContext.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * TopicListAdapter
	 */
	public class TopicListAdapter extends ArrayAdapter<ForumListItem> {
		/**
		 * Inflater and resources come from the application context, so rows do not depend on the
		 * activity that created the adapter.
		 */
		public LayoutInflater inflater;
		public ApplicationContext appContext;
		/**
		 * Layout of topic rows only; forum rows pick their light or dark layout inside getView.
		 */
		public int layoutResId;

		public TopicListAdapter(Context context, int textViewResourceId, List<ForumListItem> objects, int itemLayoutResId) {
			// The layout passed to ArrayAdapter is never used for rows, because getView below
			// inflates every row itself and never calls the parent's version.
			super(context, textViewResourceId, objects);
			appContext = (ApplicationContext)context.getApplicationContext();
			layoutResId = itemLayoutResId;
			inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getViewTypeCount() {
			// ListView needs getItemViewType to stay between 0 and 1, so the ordinals of the item
			// types used in the list must stay below 2.
			return 2;
		}

		@Override
	    public int getItemViewType(int position) {
	        // This reads the fragment's adapter field, which points to this same adapter once it
	        // has been set on the list.
	        return adapter.getItem(position).type.ordinal();
	    }

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// The row type decides which layout and holder fields are used; since ListView only
			// recycles a view into a row of the same type, a reused view's tag holds the matching
			// holder.
			if(getItemViewType(position) == ForumListItem.ItemType.Forum.ordinal()){
				try {
					ViewHolder holder;
		            if (view == null) {
		                if (appContext.themeManager.isDarkTheme()) {
							view = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
					    } else {
							view = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
					    }

		                holder = new ViewHolder();
						holder.forumitemicon = (ImageView) view.findViewById(R.id.icon);
		            	holder.forumitemtitle = (TextView) view.findViewById(R.id.title);

		                view.setTag(holder);
		            } else {
		                holder = (ViewHolder) view.getTag();
		            }

		            ForumListItem forumItem = adapter.getItem(position);

		            holder.forumitemtitle.setText(forumItem.forumName);

					if (appContext.themeManager.isDarkTheme()) {
						// A forum row is drawn in the dimmer footer colour only when the forum
						// tracks read state, the user is signed in and there is no new post;
						// otherwise it uses the title colour.
						if (forum.isReadStateSupported() && forum.isSignedIn() && !forumItem.hasNewPost) {
							holder.forumitemtitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
							holder.forumitemicon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
						} else {
							holder.forumitemtitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
							holder.forumitemicon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
						}
		            } else {
		            	if (forum.isReadStateSupported() && forum.isSignedIn() && !forumItem.hasNewPost) {
		            		holder.forumitemtitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
			            	holder.forumitemicon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
			            } else {
			            	holder.forumitemtitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
			            	holder.forumitemicon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
			            }
		            }

				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			} else {
				try {
					ViewHolder holder;
		            if (view == null) {
		                // Topic rows use the layout given to the constructor, which was chosen for
		                // the theme when the adapter was created.
		                view = inflater.inflate(layoutResId, null, false);
		                holder = new ViewHolder();
		            	holder.topictitle = (TextView) view.findViewById(R.id.topictitle);
			            holder.replynum = (TextView) view.findViewById(R.id.reply_num);
			            holder.replyicon = (ImageView) view.findViewById(R.id.reply_icon);
			            holder.replybreaker = (ImageView) view.findViewById(R.id.breaker);
			            holder.likenum = (TextView) view.findViewById(R.id.like_num);
			            holder.likeicon = (ImageView) view.findViewById(R.id.like_icon);
			            holder.likebreaker = (ImageView) view.findViewById(R.id.breaker3);
			            holder.viewnum = (TextView) view.findViewById(R.id.view_num);
			            holder.viewicon = (ImageView) view.findViewById(R.id.view_icon);
			            holder.viewbreaker = (ImageView) view.findViewById(R.id.breaker2);
			            holder.subscribe_icon = (ImageView) view.findViewById(R.id.subscribe_icon);
			            holder.usertx = (TextView) view.findViewById(R.id.topicauthor);
			            holder.shortcontent = (TextView) view.findViewById(R.id.shortcontent);
			            holder.topictimetx = (TextView) view.findViewById(R.id.topictime);
			            holder.usericon = (SimpleDraweeView) view.findViewById(R.id.usericon);
			            holder.stickyimg = (ImageView) view.findViewById(R.id.topic_sticky);
			            holder.annimg = (ImageView) view.findViewById(R.id.topic_ann);
			            holder.closeimg = (ImageView) view.findViewById(R.id.close);
			            holder.forumtitle_lay = (RelativeLayout) view.findViewById(R.id.forumtitle_lay);
			            holder.forumtitle = (TextView) view.findViewById(R.id.forumtitle);

		                view.setTag(holder);
		            } else {
		                holder = (ViewHolder) view.getTag();
		            }

		            ForumListItem item = adapter.getItem(position);

		            if (appContext.themeManager.isDarkTheme()) {
		            	// Same rule as for forum rows: topics with nothing new are dimmed only
		            	// when read state is supported and the user is signed in.
		            	if (forum.isReadStateSupported() && forum.isSignedIn() && !item.hasNewPost) {
		            		holder.topictitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
		            	} else {
		            		holder.topictitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
		            	}
		            } else {
		            	if (forum.isReadStateSupported() && forum.isSignedIn() && !item.hasNewPost) {
		            		holder.topictitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
			            } else {
			            	holder.topictitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
			            }
		            }

			        if (item.isDeleted) {
			        	// Strike-through is set or cleared on every bind because a recycled view
			        	// keeps the paint flags of the row it showed before.
			        	holder.topictitle.setPaintFlags(holder.topictitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			        } else {
			        	holder.topictitle.setPaintFlags(holder.topictitle.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
			        }

		            holder.topictitle.setText(item.title);

		            // The meta texts all use the theme's footer colour.
		            if (appContext.themeManager.isDarkTheme()) {
		            	holder.usertx.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
		            	holder.replynum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
		            	holder.viewnum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
		            	holder.likenum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
		            	holder.topictimetx.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
		            	holder.shortcontent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
		            } else {
		            	holder.usertx.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
		            	holder.replynum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
		            	holder.likenum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
		            	holder.viewnum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
		            	holder.topictimetx.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
		            	holder.shortcontent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
		            }

		            // The author shown falls back from topic author to post author to last-reply
		            // author, and is blank when none is set.
		            String author = item.topicAuthorName;

		            if (author == null) {
		            	author = item.postAuthorName;
		            }

		            if (author == null) {
		            	author = item.lastReplyAuthorName;
		            }

		            if (author == null) {
		            	holder.usertx.setText("");
		            } else {
		            	holder.usertx.setText(author);
		            }

		            // A zero count hides both the number and its icon, which the separator count
		            // below relies on.
		            if (item.viewCount > 0) {
		            	holder.viewnum.setText(String.valueOf(item.viewCount));
		                holder.viewnum.setVisibility(View.VISIBLE);
		                holder.viewicon.setVisibility(View.VISIBLE);
		            } else {
		            	holder.viewnum.setVisibility(View.GONE);
		            	holder.viewicon.setVisibility(View.GONE);
		            }

		            if (item.replyCount > 0) {
		            	holder.replynum.setText(String.valueOf(item.replyCount));
			            holder.replynum.setVisibility(View.VISIBLE);
			            holder.replyicon.setVisibility(View.VISIBLE);
		            } else {
		            	holder.replynum.setVisibility(View.GONE);
			            holder.replyicon.setVisibility(View.GONE);
		            }

		            // The like count, icon and their separator are shown or hidden as one group,
		            // apart from the breaker counting.
		            if (item.likeCount > 0) {
		            	holder.likenum.setText(String.valueOf(item.likeCount));
			            holder.likenum.setVisibility(View.VISIBLE);
			            holder.likeicon.setVisibility(View.VISIBLE);
				        holder.likebreaker.setVisibility(View.VISIBLE);
		            } else {
		            	holder.likenum.setVisibility(View.GONE);
			            holder.likeicon.setVisibility(View.GONE);
				        holder.likebreaker.setVisibility(View.GONE);
		            }

		            // The last reply time is preferred over the post time; a date from today shows
		            // only the time, and any other day shows the date, both in the device's
		            // default time zone.
		            Date date = item.lastReplyTime;
		            if (date == null) {
		            	date = item.postTime;
		            }

		            if (date != null) {
		            	holder.topictimetx.setVisibility(View.VISIBLE);
			            Date now = new Date();
	                    if (DateFormatUtils.isSameDay(date, now)) {
				        	holder.topictimetx.setText(DateFormatUtils.formatTime(appContext, date, java.util.TimeZone.getDefault()));
				        } else {
				        	holder.topictimetx.setText(DateFormatUtils.formatDate(appContext, date, java.util.TimeZone.getDefault()));
				        }
		            } else {
		            	// With no date, the time text stays visible but blank.
		            	holder.topictimetx.setVisibility(View.VISIBLE);
		            	holder.topictimetx.setText("");
		            }

		            if (item.shortContent != null && item.shortContent.length() > 0) {
		            	holder.shortcontent.setText(item.shortContent);
			            holder.shortcontent.setVisibility(View.VISIBLE);
		            } else {
		            	holder.shortcontent.setVisibility(View.GONE);
		            }

		            // A non-empty icon URL is loaded through the image view; otherwise a default
		            // avatar matching the theme is shown.
		            if (item.iconUrl != null && item.iconUrl.length() > 0) {
		            	Uri uri = Uri.parse(item.iconUrl);
			            holder.usericon.setImageURI(uri);
		            } else {
		            	if (appContext.themeManager.isDarkTheme()) {
		            		holder.usericon.setImageResource(R.drawable.default_avatar_dark);
			            } else {
			            	holder.usericon.setImageResource(R.drawable.default_avatar_light);
			            }
		            }

		            if (item.isClosed) {
			            holder.closeimg.setVisibility(View.VISIBLE);
		            } else {
			            holder.closeimg.setVisibility(View.GONE);
		            }

		            if (item.isSticky) {
		            	holder.stickyimg.setVisibility(View.VISIBLE);
		            } else {
		            	holder.stickyimg.setVisibility(View.GONE);
		            }

		            if (item.isAnnouncement) {
		            	holder.annimg.setVisibility(View.VISIBLE);
		            } else {
		            	holder.annimg.setVisibility(View.GONE);
		            }

		            // Both breakers are reset first because recycled views keep whatever the
		            // previous row set.
		            holder.replybreaker.setVisibility(View.GONE);
		            holder.viewbreaker.setVisibility(View.GONE);

			        // This counts the visible items among reply count, view count and time text.
			        // The time text is made visible in both branches above. For example, 5 replies
			        // and 0 views give a count of 2 (replies and time), which shows only
			        // viewbreaker.
			        int count = 0;
		            if (holder.replynum.getVisibility() == View.VISIBLE) {
		            	count++;
		            }
		            if (holder.viewnum.getVisibility() == View.VISIBLE) {
		            	count++;
		            }
		            if (holder.topictimetx.getVisibility() == View.VISIBLE) {
		            	count++;
		            }
		            // With all three visible both separators show; with only the time visible,
		            // count is 1 and both stay hidden.
		            if (count == 3) {
		            	holder.replybreaker.setVisibility(View.VISIBLE);
				        holder.viewbreaker.setVisibility(View.VISIBLE);
		            } else if (count == 2) {
		            	if (holder.replynum.getVisibility() == View.VISIBLE && holder.viewnum.getVisibility() == View.VISIBLE && holder.topictimetx.getVisibility() == View.GONE) {
		            		holder.replybreaker.setVisibility(View.VISIBLE);
				            holder.viewbreaker.setVisibility(View.GONE);
		            	} else {
		            		holder.replybreaker.setVisibility(View.GONE);
				            holder.viewbreaker.setVisibility(View.VISIBLE);
		            	}
		            }

		            // The subscribed icon follows the item's flag, which ToggleSubscribeTask
		            // changes when it runs.
		            if (item.isSubscribed) {
		            	holder.subscribe_icon.setVisibility(View.VISIBLE);
		            } else {
		            	holder.subscribe_icon.setVisibility(View.GONE);
		            }
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}
			// Binding errors are logged and the view is returned as far as it was filled.
			return view;
		}
	}

	/**
	 * Set only when the host is MainActivity; the scroll callbacks use it to hide and show the
	 * toolbar.
	 */
	public MainActivity activity;
	public ApplicationContext appContext;
	// view controls
	public TextView emptyView;
	public ObservableListView listView;
	public TopicListAdapter adapter;
	/**
	 * Loading row at the end of the list; it is added when the view is set up while more pages
	 * exist, added again on a reload from the first page, and removed once hasMore is false.
	 */
	public View footerView;
	// events
	public OnForumSelectedListener listener;
	/**
	 * Posts the delayed stop of the swipe-refresh spinner.
	 */
	public final Handler handler = new Handler();
	/**
	 * Loaded in onActivityCreated and read by getView, the menus and the floating button for
	 * sign-in and capability checks.
	 */
	public Forum forum;
	public long moduleId;
	public String userName;
	public String userId;
	public String forumId;
	public DisplayMode displayMode;
	/**
	 * These keys serve both as fragment argument keys and as intent extra names for the search,
	 * sign-in and new-topic screens.
	 */
	private static final String ARG_MODULE_ID = "ARG_MODULE_ID";
	private static final String ARG_USER_NAME = "ARG_USER_NAME";
	private static final String ARG_USER_ID = "ARG_USER_ID";
	private static final String ARG_SEARCH_QUERY = "ARG_SEARCH_QUERY";
	private static final String ARG_DISPLAY_MODE = "ARG_DISPLAY_MODE";
	private static final String ARG_FORUM_ID = "ARG_FORUM_ID";
	/**
	 * Cleared when a page comes back short or the mode is unpaged, and set again by
	 * LoadTopicsTask.onPreExecute on a reload.
	 */
	public boolean hasMore = true;
	public boolean isLoading = false;
	/**
	 * Index of the last page loaded successfully; -1 means none, so the next load asks for page 0.
	 */
	public int page = -1;
	public int pageSize = 20;
	/**
	 * The most recent load; the scroll listener starts a new page only when this is non-null and
	 * finished, and the refresh paths start one when it is null or finished.
	 */
	public LoadTopicsTask loadTask;
	public SearchView searchView;
	public String searchQuery;
	public MultiSwipeRefreshLayout swipeRefresh;
	public MenuItem searchMenuItem = null;

	//for float action button.
	public FloatingActionButton fab;
	/**
	 * True only in Browse mode; onCreateOptionsMenu sets it, and onActivityCreated and the scroll
	 * callbacks read it.
	 */
	public boolean fabVisible = false;
	public View headerView;
	/**
	 * 1 when a spacer header row is added to the list, otherwise 0; subtracted from list positions
	 * to get adapter positions and added back in toggleSubscribe.
	 */
	public int headerOffset;

	@Override
	public boolean onQueryTextSubmit(String s) {
		// A submitted query opens the search screen for this module, and the expanded search field
		// is collapsed.
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra(ARG_MODULE_ID, moduleId);
		intent.putExtra(ARG_SEARCH_QUERY, s);
		appContext.startActivity(intent);
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}
		// Returning true tells SearchView the submit has been handled.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		// Returning false leaves typed text to SearchView's default handling; the list is not
		// filtered while typing.
		return false;
	}

	public int getActionBarHeight() {
		// Calculate ActionBar height
		TypedValue tv = new TypedValue();
		int[] abAttrs = {R.attr.actionBarSize };
		// Reads actionBarSize from the activity's theme, and getDimensionPixelSize returns -1 if
		// the attribute does not resolve.
		TypedArray typedArray = getActivity().obtainStyledAttributes(tv.data, abAttrs);
		int actionBarHeight = typedArray.getDimensionPixelSize(0, -1);
		typedArray.recycle();

		return actionBarHeight;
	}

	/**
	 * Takes a list position, header included, and returns its child view, or null when the row is
	 * off screen. For example, with the first visible position at 3, position 5 maps to child
	 * index 2.
	 */
	public final View getItemView(int position) {
		try {
			if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
				return null;
			}
			return listView.getChildAt(position - listView.getFirstVisiblePosition());
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return null;
		}
	}

	/**
	 * Fades the progress bar out; ProgressHideListener sets it to GONE when the fade ends, and
	 * nothing happens once the fragment has no view.
	 */
	public final void hideProgressBar() {
		try {
			if (getView() != null) {
				 ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progress);

                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new ProgressHideListener(progressBar));
                progressBar.startAnimation(anim);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Opens the topic list of a forum without sub-forums, otherwise browses its sub-forums.
     */
	public void openForum(Long moduleId, String forumId, String parentId) {
		try {
			// Both lookups go through the forum service; an unknown sub-forum makes the call do
			// nothing.
			Forum forum = appContext.forumService.getForum(moduleId);
			SubForum subForum = appContext.forumService.getSubForum(moduleId, forumId);

			if (subForum == null) {
				return;
			}
			boolean hasChildItem = false;
			// Root forums skip the child search and are always sent on to the browse fragment.
			if (!subForum.isRootForum) {
				List<SubForum> allSubForums = forum.subForums;
				for (SubForum sforum : allSubForums) {
					// a sub-forum whose parent is this forum means it has children
					if (sforum.parentId.equals(forumId)) {
						hasChildItem = true;
						break;
					}
				}
			}
			// A non-root forum with no child forums, or a call where parentId == forumId holds,
			// opens a new topic list in Browse mode; every other case opens the forum browser.
			if (!subForum.isRootForum && !hasChildItem || parentId == forumId) {

				Fragment fragment = new ForumTopicFragment();
				Bundle arguments = new Bundle();
				arguments.putString(ForumTopicFragment.ARG_FORUM_ID, forumId);
				arguments.putLong(ForumTopicFragment.ARG_MODULE_ID, moduleId);
				arguments.putSerializable(ForumTopicFragment.ARG_DISPLAY_MODE, DisplayMode.Browse);
				fragment.setArguments(arguments);
				// The transaction uses the parent fragment's child manager, so this fragment must
				// be nested in another fragment; the back-stack entry lets Back return here.
				FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
				ft.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
				ft.addToBackStack("ForumTopicFragment");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
			} else {
				Fragment fragment = new ForumBrowseFragment();
			    Bundle args = new Bundle();
			    // The browse fragment reads its own plain keys, not this class's ARG_ constants.
			    args.putString("ForumId", forumId);
			    args.putLong("ModuleId", moduleId);
				fragment.setArguments(args);
				FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
				ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
				// This list stays under the levels it opens; hidden, it takes none of their menus.
				ft.hide(ForumTopicFragment.this);
				ft.addToBackStack("ForumBrowseFragment");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Takes an adapter position and passes "-1" as the parent id.
	 */
	public final void openForumItem(int position) {
		try {
			ForumListItem item = adapter.getItem(position);
			openForum(moduleId, item.forumId, "-1");
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public final void openTopicItem(int position) {
		try {
			ForumListItem item = adapter.getItem(position);

			if (item == null || item.type != ForumListItem.ItemType.Topic) {
				return;
			}

			// The item is stored in the shared forum state before the listener is told, so the
			// screen it opens can read it.
			appContext.forumState.selectedItem = item;
			listener.onForumSelected(moduleId, item.forumId, item.topicId);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public final void setupSearchView() {
		try {
			// The search field is set up for the locale's text direction and starts collapsed to
			// an icon.
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));

			// Assumes current activity is the searchable activity
			SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);

			if (searchManager != null) {
				// Searchable configuration comes from the host activity's component; when the
				// search service is missing, this step is skipped.
				SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(searchableInfo);
			}

			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Shares a topic's title and link as plain text through the system chooser; forum rows and
	 * missing items are ignored.
	 */
	public final void shareTopic(int position) {
		try {
			ForumListItem item = adapter.getItem(position);

			if (item == null) {
				return;
			}

			if (item.type != ForumListItem.ItemType.Topic) {
				return;
			}

			// The link is built from the forum settings and the topic's ids, title and
			// announcement flag.
			String link = ForumService.buildTopicUrl(forum, item.topicId, item.title, item.forumId, item.isAnnouncement);

			Intent sharingIntent = new Intent();
			sharingIntent.setAction(Intent.ACTION_SEND);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + link);
			sharingIntent.setType("text/plain");
			startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		} catch (Error e) {
			ErrorLogger.log(e);
		}
	}

	public final void showProgressBar() {
		try {
            // With no view the lookup throws, and the exception is logged.
            getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Takes an adapter position, changes the subscribed icon on the visible row at once, and then
	 * lets ToggleSubscribeTask send the change.
	 */
	public final void toggleSubscribe(int position) {
		try {
			ForumListItem item = adapter.getItem(position);

			if (item.isSubscribed) {
                // The header offset is added back because getItemView works in list positions.
                ImageView subscribeIcon = (ImageView) getItemView(position + headerOffset).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.GONE);
			} else {
                ImageView subscribeIcon = (ImageView) getItemView(position + headerOffset).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.VISIBLE);
			}
			new ToggleSubscribeTask(position).execute();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		} catch (Error e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public boolean onClose() {
		// Returning false keeps SearchView's default close behaviour.
		return false;
	}

	@Override
	public void onRefresh() {
		// The spinner is stopped after one second whether or not the load has finished.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefresh.setRefreshing(false);
			}
		}, 1000);
		// A refresh is ignored while a load is running. In Subscribed mode the service's
		// subscribed-topic data is reset first, then rows are cleared and page goes back to -1 so
		// the next load fetches page 0.
		if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
			if (displayMode == DisplayMode.Subscribed) {
				appContext.forumService.resetSubscribedTopics(moduleId);
			}
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			page = -1;
			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			Bundle arguments = getArguments();
			// getArguments must not be null here; if it is, the exception is logged and the list
			// stays unset.
			moduleId = arguments.getLong(ARG_MODULE_ID);
			userName = arguments.getString(ARG_USER_NAME);
			userId = arguments.getString(ARG_USER_ID);
			searchQuery = arguments.getString(ARG_SEARCH_QUERY);
			// The module is made current before the forum is loaded for it.
			appContext.moduleManager.setCurrentModule(moduleId);
			forum = appContext.forumService.getForum(moduleId);
			displayMode = (DisplayMode) arguments.getSerializable(ARG_DISPLAY_MODE);
			if (arguments.containsKey(ARG_FORUM_ID)) {
				// forumId stays null when the argument is missing; the new-topic screen then
				// receives a null forum id.
				forumId = arguments.getString(ARG_FORUM_ID);
			}

			View rootView = getView();
			emptyView = (TextView) rootView.findViewById(R.id.empty);
			listView = (ObservableListView) rootView.findViewById(R.id.list);

			headerOffset = 0;
			// For these two hosts a spacer header row is added so the first row starts below the
			// overlaid action bar. Its height is the action bar height plus dpToPx(margin + 4): 54
			// dp extra under MainActivity and 4 dp under the search screen.
			if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
				headerOffset = 1;
				int margin = 0;
				if (getActivity() instanceof MainActivity) {
					margin = 50;
				}
				headerView = new View(getActivity());
				headerView.setLayoutParams(new AbsListView.LayoutParams(
								AbsListView.LayoutParams.MATCH_PARENT,
								getActionBarHeight() + DisplayUtils.dpToPx(appContext, margin +4)));

				headerView.setMinimumHeight(getActionBarHeight());
				headerView.setClickable(true);

				listView.addHeaderView(headerView);
			}

			listView.setScrollViewCallbacks(this);

			fab = (FloatingActionButton) rootView.findViewById(R.id.float_action_button);
			try {
				// The button colour comes from a theme colour string; if it cannot be parsed, the
				// exception is logged and the button keeps its default colours, and the pressed
				// colour is the same colour darkened by 0.2.
				fab.setColorNormal(Color.parseColor(appContext.themeManager.getThemeColors().FloatActionButtonBgColor));
				fab.setColorPressed(ColorAlphaUtil.darken(Color.parseColor(appContext.themeManager.getThemeColors().FloatActionButtonBgColor), 0.2));
			} catch(Exception ex) {
                ErrorLogger.log(ex);
            }
			// On first creation fabVisible is still false, so the button starts hidden until
			// onCreateOptionsMenu decides; when the view is rebuilt, the earlier value is kept.
			if (fabVisible) {
				fab.setVisibility(View.VISIBLE);
				fab.show(false);
			} else {
				fab.setVisibility(View.GONE);
				fab.hide(false);
			}
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Signed-out users are sent to sign in; signed-in users open the new-topic
					// screen for a result, so a posted topic triggers a reload.
					if (!forum.isSignedIn()) {
						Intent intent = new Intent(appContext, ForumSignInActivity.class);
						intent.putExtra(ARG_MODULE_ID, moduleId);
						appContext.startActivity(intent);
					} else {
						Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
						intent.putExtra(ARG_MODULE_ID, moduleId);
						intent.putExtra(ARG_FORUM_ID, forumId);
						startActivityForResult(intent, FORUMNEWTHREADS_REQUESTCODE);
					}
				}
			});

			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);

			// Long presses on rows then build menus through onCreateContextMenu.
			registerForContextMenu(listView);

			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
					if (((ForumListItem)parent.getItemAtPosition(position)).type == ForumListItem.ItemType.Forum) {
						// The click position counts the header row, so headerOffset is removed
						// before the adapter is used.
						openForumItem(position - headerOffset);
					} else {
						openTopicItem(position - headerOffset);
					}
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// The next page is loaded when more exist, the last row is on screen, no load
					// is running and the previous task has finished. The footer counts as a row,
					// so 15 first visible plus 7 visible equals 22 total rows and triggers the
					// load.
					if (hasMore) {
						if (visibleItemCount > 0 && totalItemCount > 0 && ((firstVisibleItem + visibleItemCount) == totalItemCount)) {
							if (!isLoading) {
								if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
									loadTask = new LoadTopicsTask();
									loadTask.execute();
								}
							}
						}
					}
				}
			});

			if (hasMore) {
				// The footer is added before any setAdapter call in this method.
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}

			// An existing task means the fragment kept its fields while its view was rebuilt. A
			// finished task gets its adapter reattached here; a running one attaches it in
			// onPostExecute, which checks for a missing adapter.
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
				// Only the first creation starts a load from here.
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case FORUMNEWTHREADS_REQUESTCODE:
				// Only result code 1 reloads; this path does not check whether a load is already
				// running.
				if (resultCode == 1) {
					if (adapter != null) {
						adapter.clear();
						adapter.notifyDataSetChanged();
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}
					page = -1;
					loadTask = new LoadTopicsTask();
					loadTask.execute();
				}
				break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement OnForumSelectedListener; any other host fails here
			// with a ClassCastException.
			listener = (OnForumSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// if the fragment is visible, process menu item selection
		if (this.getUserVisibleHint()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			try {
				if (item.getItemId() == R.id.menu_toggle_subscribe) {
					// The menu position includes the header, so headerOffset is removed before the
					// adapter positions are used.
					toggleSubscribe(info.position - headerOffset);
					return true;
				} else if (item.getItemId() == R.id.menu_share) {
					shareTopic(info.position - headerOffset);
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_original_post) {
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
					return true;
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		} else {
			return false;
		}

		// Items not handled above, or calls that threw, go to the parent's handling.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets this fragment add the search, refresh and new-thread items to the options menu.
		setHasOptionsMenu(true);

		if (getActivity() instanceof MainActivity) {
			activity = (MainActivity) getActivity();
		}
		// Every other method reads appContext, so this must run before them.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			// The menu's position includes the header row, so the offset is removed before the
			// adapter lookup.
			ForumListItem item = adapter.getItem(info.position - headerOffset);

			if (item.title != null) {
			    menu.setHeaderTitle(item.title);
			}

			getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);
			MenuItem toggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);

			// Subscribing needs a signed-in user, so the item is hidden otherwise.
			if (!forum.isSignedIn()) {
				toggleSubscribe.setVisible(false);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_topic_option_menu, menu);
		try {
			searchMenuItem = menu.findItem(R.id.menu_search);

			if (appContext.appSettings.getSearchBarMode() == 1) {
				searchMenuItem.setVisible(true);
			}

			// Search is hidden for signed-out users unless guest search is on; otherwise it shows
			// only under MainActivity, where the SearchView is wired up.
			if (!forum.isSignedIn() && !forum.isGuestSearchEnabled()) {
				searchMenuItem.setVisible(false);
			} else {
				searchMenuItem.setVisible(true);
				if (getActivity() instanceof MainActivity) {
					searchView = (SearchView) searchMenuItem.getActionView();
					setupSearchView();
					searchMenuItem.setVisible(true);
				} else {
					searchMenuItem.setVisible(false);
				}
			}

			final MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
			final MenuItem menuNewThread = menu.findItem(R.id.menu_new_thread);
			// New-thread and the floating button exist only in Browse mode, where a forum id is
			// set; this requires fab to be bound already.
			menuNewThread.setVisible(displayMode == DisplayMode.Browse);
			fabVisible = (displayMode == DisplayMode.Browse);
			if (fabVisible) {
				fab.show(false);
			} else {
				fab.hide(false);
			}

            // When the action bar's foreground colour is white, the icons are tinted white, and
            // grey otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeColors().ActionBarBgColor) == Color.WHITE) {
				menuRefresh.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, menuRefresh, R.color.white);
				menuNewThread.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, menuNewThread, R.color.white);
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
			} else {
				menuRefresh.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, menuRefresh, R.color.grey600);
				menuNewThread.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, menuNewThread, R.color.grey600);
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
			}
			MenuItem toggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
			// The options menu's subscribe item is always hidden; subscribing goes through the
			// context menu.
			toggleSubscribe.setVisible(false);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; onViewCreated and onActivityCreated look up the child views.
		return inflater.inflate(R.layout.forum_topic_card, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		switch (itemId) {
			case R.id.menu_refresh:
				// Same reload as onRefresh, but with no spinner to stop.
				if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
					if (displayMode == DisplayMode.Subscribed) {
						appContext.forumService.resetSubscribedTopics(moduleId);
					}
					if (adapter != null) {
						adapter.clear();
						adapter.notifyDataSetChanged();
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}
					page = -1;
					loadTask = new LoadTopicsTask();
					loadTask.execute();
				}
				break;
			case R.id.menu_new_thread:
				// Same sign-in check as the floating button: the new-topic screen opens only for
				// signed-in users.
				if (!forum.isSignedIn()) {
					Intent intent = new Intent(appContext, ForumSignInActivity.class);
					intent.putExtra(ARG_MODULE_ID, moduleId);
					appContext.startActivity(intent);
					break;
				} else {
					Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
					intent.putExtra(ARG_MODULE_ID, moduleId);
					intent.putExtra(ARG_FORUM_ID, forumId);
					startActivityForResult(intent, FORUMNEWTHREADS_REQUESTCODE);
					break;
				}
			default:
				break;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The refresh item is enabled each time the menu is prepared.
		menu.findItem(R.id.menu_refresh).setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Screen-tracking call made on every resume.
		appContext.analytics.trackScreen(Screen.FeedArticleView);

		// The host may have an app-bar search box; when it does, a tap expands the search menu
		// item, and the box shows only in box search mode.
		TextView appbarSearch = (TextView) getActivity().findViewById(R.id.app_bar_search);
		if (appbarSearch != null) {
			appbarSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchMenuItem.expandActionView();
				}
			});

			if (appContext.appSettings.getSearchBarMode() == AppSettings.SEARCH_BAR_BOX) {
				appbarSearch.setVisibility(View.VISIBLE);
			} else {
				appbarSearch.setVisibility(View.GONE);
			}
		}
		// Makes sure this fragment's menu items are shown after a resume.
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
	public void onDownMotionEvent() {

	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		 // Scrolling up hides the floating button and scrolling down shows it, but only in Browse
		 // mode.
		 if (scrollState == ScrollState.UP) {
	            if (fabVisible && !fab.isHidden()) {
	                fab.hide(true);
	            }
	        } else if (scrollState == ScrollState.DOWN) {
	            if (fabVisible && fab.isHidden()) {
	                fab.show(true);
	            }
	        }
		 // Under MainActivity the toolbar and bottom bar hide and show together, each change
		 // happening only when it alters the current state.
		 if(activity != null) {
			 if (scrollState == ScrollState.UP) {
				 if(activity.isToolbarVisible()) {
					 activity.hideToolbar(null);
					 appContext.bottomBar.hide();
				 }
			 }else if (scrollState == ScrollState.DOWN) {
				 if (!activity.isToolbarVisible()) {
					 activity.showToolbar(null);
					 appContext.bottomBar.show();
				 }
			  }
		  }
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This fragment handles the pull-to-refresh gesture through onRefresh.
		swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);

		// Scheme colors for animation
		swipeRefresh.setColorSchemeResources(
				android.R.color.holo_red_light,
				android.R.color.holo_blue_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light);
		final int swipeOffset = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		final int swipeEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		int toolbarHeight = getActionBarHeight();
		int navbarHeight = DisplayUtils.dpToPx(getContext(), 50.0F);
		// The spinner's start and end offsets are pushed down by the action bar height plus 50 dp,
		// so it appears below the overlaid bars: start margin s becomes s + toolbar + dpToPx(50).
		int swipeViewOffset = toolbarHeight + navbarHeight;
		swipeRefresh.setProgressViewOffset(false, swipeOffset + swipeViewOffset, swipeEnd + swipeViewOffset);
		// Both the list and the empty view count as swipeable, so pull-to-refresh works when the
		// list is hidden too.
		swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

		if (appContext.themeManager.isDarkTheme()) {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
		} else {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
		}

	}

	/**
	 * A view animation leaves the view's visibility unchanged, so the bar would show again after
	 * the fade; setting it to GONE when the fade ends keeps it hidden.
	 */
	public class ProgressHideListener implements
			Animation.AnimationListener {
		public ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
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
}
