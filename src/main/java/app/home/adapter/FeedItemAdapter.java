package app.home.adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apostle.joshua.selman.messages.R;
import com.appyet.ads.AdLoader;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.manager.MediaManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import app.core.util.DateFormatUtils;

/**
 * The rows of an article list. Entry 0 is null for the header slot; every other null entry is an ad
 * slot the list spaced between the items, shown as the ad loader's placeholder view. An item gets
 * the row layout, or layoutThumb (when there is one) if it has a thumbnail; the layout id is its
 * view type, so rows from the shared view pool always fit. A row shows the title (dimmed once
 * read), feed name, date, summary (not in grids), thumbnail, star, and a status line with the
 * playing state and the download state and percentage the list keeps on the item.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> {
	public static final int TYPE_HEADER = 0;
	public static final int TYPE_AD = -1;

	private final ApplicationContext appContext;
	private final Hashtable<Long, Feed> feedsById;
	private final int layout;
	private final int layoutThumb;
	private final int padding;
	private final boolean grid;
	private final boolean list;
	private final AdLoader adLoader;
	private List<FeedItem> items;
	private boolean active;

	/**
	 * padding: space around rows in px (rows of a plain list, where list is set, sit edge to edge).
	 * The rows need nothing of module, modulesById, layoutName (the module's layout, which chose
	 * layout and layoutThumb) and firstAdPosition (ad slots are the null entries).
	 */
	public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module,
			Hashtable<Long, Feed> feedsById, Hashtable<Long, Module> modulesById, int layout, int layoutThumb,
			int padding, boolean grid, boolean list, String layoutName, AdLoader adLoader, int firstAdPosition) {
		this.appContext = appContext;
		this.items = items;
		this.feedsById = feedsById;
		this.layout = layout;
		this.layoutThumb = layoutThumb;
		this.padding = padding;
		this.grid = grid;
		this.list = list;
		this.adLoader = adLoader;
	}

	public FeedItem getItem(int position) {
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	public List<FeedItem> getItems() {
		return items;
	}

	public void setItems(List<FeedItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	/** Appends a page (its ad slots included). */
	public void addItems(List<FeedItem> page) {
		int start = items.size();
		items.addAll(page);
		notifyItemRangeInserted(start, page.size());
	}

	/** Rebinds the item's row. */
	public void refreshItem(FeedItem item) {
		int index = items.indexOf(item);
		if (index >= 0) {
			notifyItemChanged(index);
		}
	}

	public void removeItem(FeedItem item) {
		int index = items.indexOf(item);
		if (index >= 0) {
			items.remove(index);
			notifyItemRemoved(index);
		}
	}

	/** Set while the list shows; on becoming active again every row is rebound to the current state. */
	public void setActive(boolean active) {
		if (active && !this.active) {
			notifyDataSetChanged();
		}
		this.active = active;
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public int getItemViewType(int position) {
		FeedItem item = items.get(position);
		if (item == null) {
			return position == 0 ? TYPE_HEADER : TYPE_AD;
		}
		return layoutThumb != -1 && item.getThumbnail() != null ? layoutThumb : layout;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		if (viewType == TYPE_HEADER) {
			view = new View(parent.getContext());
			view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding));
		} else if (viewType == TYPE_AD) {
			view = adLoader.createAdView(parent.getContext());
			view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
			if (!list) {
				((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(padding, padding, padding, padding);
				if (appContext.themeManager.isDarkTheme()) {
					view.setBackgroundResource(R.color.feeditem_card_dark);
				}
			}
		}
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		FeedItem item = items.get(position);
		if (item == null) {
			return;
		}
		boolean dark = appContext.themeManager.isDarkTheme();
		int footer = color(dark ? R.color.theme_dark_footer : R.color.theme_light_footer);
		holder.title.setText(item.getTitle());
		holder.title.setTextColor(item.getIsRead() ? footer : color(dark ? R.color.theme_dark_title : R.color.theme_light_title));
		Feed feed = item.getFeed() == null ? null : feedsById != null && feedsById.containsKey(item.getFeed().getFeedId())
				? feedsById.get(item.getFeed().getFeedId()) : item.getFeed();
		setText(holder.feed, feed == null ? null : feed.getTitle(), footer);
		setText(holder.date, formatDate(item.getPubDate()), footer);
		if (holder.summary != null) {
			setText(holder.summary, grid ? null : summary(item), color(dark ? R.color.main_text_dark : R.color.main_text_light));
		}
		if (holder.thumbnail != null) {
			String url = item.getThumbnail() != null ? item.getThumbnail() : feed == null ? null : feed.getImageLink();
			// Grid cells keep the placeholder image for items without one; other rows drop the view.
			holder.thumbnail.setVisibility(url != null || grid ? View.VISIBLE : View.GONE);
			holder.thumbnail.setImageURI(url);
		}
		holder.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
		item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingItemId);
		item.playState = item.isPlaying ? appContext.playState : 0;
		setText(holder.status, status(item), footer);
	}

	/** The playing state, then the download state (with its percentage while downloading). */
	public String status(FeedItem item) {
		StringBuilder status = new StringBuilder();
		if (item.isPlaying) {
			status.append(appContext.getString(item.playState == MediaManager.PLAY_STATE_PAUSED ? R.string.paused : R.string.playing));
		}
		if (item.getEnclosureLink() != null && item.DownloadState >= 0) {
			if (status.length() > 0) {
				status.append(" · ");
			}
			status.append(appContext.getResources().getStringArray(R.array.download_states)[item.DownloadState]);
			if (item.DownloadState == Download.STATE_DOWNLOADING && item.PercentDownloaded >= 0) {
				status.append(' ').append((int) item.PercentDownloaded).append('%');
			}
		}
		return status.length() == 0 ? null : status.toString();
	}

	private String summary(FeedItem item) {
		if (item.getDescription() == null) {
			return null;
		}
		String text = Html.fromHtml(item.getDescription()).toString().replaceAll("[\\s\\uFFFC]+", " ").trim();
		return text.length() > 300 ? text.substring(0, 300) : text;
	}

	/** Today: the time; else the date. */
	private String formatDate(Date date) {
		if (date == null) {
			return null;
		}
		return DateFormatUtils.isSameDay(date, new Date()) ? DateFormatUtils.formatTime(appContext, date, TimeZone.getDefault())
				: DateFormatUtils.formatDate(appContext, date, TimeZone.getDefault());
	}

	private int color(int res) {
		return appContext.getResources().getColor(res);
	}

	private static void setText(TextView view, String text, int color) {
		view.setText(text);
		view.setTextColor(color);
		view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView feed;
		final TextView date;
		final TextView summary;
		final SimpleDraweeView thumbnail;
		final View star;
		final TextView status;

		ViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.feeditem_title);
			feed = view.findViewById(R.id.feeditem_feed);
			date = view.findViewById(R.id.feeditem_date);
			summary = view.findViewById(R.id.feeditem_summary);
			thumbnail = view.findViewById(R.id.feeditem_thumbnail);
			star = view.findViewById(R.id.feeditem_star);
			status = view.findViewById(R.id.feeditem_status);
		}
	}
}
