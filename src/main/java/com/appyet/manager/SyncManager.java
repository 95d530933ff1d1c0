package com.appyet.manager;

import android.content.Intent;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.sync.parser.AtomFetcher;
import app.sync.parser.FeedFetcher;
import app.sync.parser.FetchResult;
import app.sync.parser.RdfFetcher;
import app.sync.parser.RssFetcher;
import app.core.util.ErrorLogger;

/**
 * Syncs feeds from their sites, one sync after another on a background thread: fetches each feed
 * with the fetcher of its type, stores the new items and broadcasts ApplicationContext.syncAction.
 * A feed that fails is skipped; the others still sync.
 */
public class SyncManager {
	private static final Pattern IMAGE = Pattern.compile("<img[^>]+src=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
	private final ApplicationContext app;
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "Sync");
		thread.setDaemon(true);
		return thread;
	});
	private final AtomicInteger pending = new AtomicInteger();

	public SyncManager(ApplicationContext app) {
		this.app = app;
	}

	/** True while a sync is queued or runs. */
	public boolean isRunning() {
		return pending.get() > 0;
	}

	/** Syncs the feeds of one module; broadcast tells the lists when it is done. */
	public void syncModule(Long moduleId, boolean broadcast) {
		sync(moduleId, broadcast);
	}

	/** Syncs the feeds of every subscribed module; broadcast tells the lists when it is done. */
	public void syncAll(boolean broadcast) {
		sync(null, broadcast);
	}

	private void sync(Long moduleId, boolean broadcast) {
		pending.incrementAndGet();
		executor.execute(() -> {
			try {
				Set<Long> subscribed = new HashSet<>();
				for (Module module : app.database.getModules()) subscribed.add(module.getModuleId());
				for (Feed feed : app.database.getFeeds()) {
					if (moduleId == null ? subscribed.contains(feed.getModuleId()) : moduleId.equals(feed.getModuleId())) {
						syncFeed(feed);
					}
				}
				if (broadcast) {
					app.sendBroadcast(new Intent(app.syncAction).setPackage(app.getPackageName()));
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			} finally {
				pending.decrementAndGet();
			}
		});
	}

	private void syncFeed(Feed feed) {
		FeedFetcher fetcher = feed.getFeedType() == Feed.FeedTypeEnum.ATOM ? new AtomFetcher(app)
				: feed.getFeedType() == Feed.FeedTypeEnum.RDF ? new RdfFetcher(app) : new RssFetcher(app);
		FetchResult result = fetcher.fetch(feed);
		if (result.getStatus() != FetchResult.FetchStatus.Success) return;
		List<FeedItem> items = result.getFeed().getFeedItems();
		for (FeedItem item : items) prepareItem(feed, item);
		prepareItems(items, true);
		app.database.insertItems(items);
		app.database.setFeedETag(feed.getFeedId(), result.getFeed().getETag());
	}

	/** Ties a parsed item to its feed and fills what the feed left out: Guid, date, thumbnail. */
	public void prepareItem(Feed feed, FeedItem item) {
		item.setFeed(feed);
		if (TextUtils.isEmpty(item.getGuid())) {
			item.setGuid(item.getLink() != null ? item.getLink() : item.getTitle());
		}
		if (item.getPubDate() == null) {
			item.setPubDate(new Date());
		}
		if (item.getThumbnail() == null && item.getDescription() != null) {
			Matcher image = IMAGE.matcher(item.getDescription());
			if (image.find()) item.setThumbnail(image.group(1));
		}
	}

	/**
	 * Orders prepared items as the sort setting says and, with removeStored, drops those that
	 * their feed already holds (deleted ones too).
	 */
	public void prepareItems(List<FeedItem> items, boolean removeStored) {
		if (removeStored) {
			Map<Long, Set<String>> stored = new HashMap<>();
			items.removeIf(item -> stored.computeIfAbsent(item.getFeed().getFeedId(), app.database::getItemGuids)
					.contains(item.getGuid()));
		}
		Comparator<FeedItem> byDate = Comparator.comparing(FeedItem::getPubDate);
		items.sort(app.settings.getSortOrder() == 1 ? byDate : byDate.reversed());
	}
}
