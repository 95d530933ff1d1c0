package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * The app's one download manager for media enclosures: ExoPlayer's DownloadManager, storing into a
 * cache in the app's files folder, and the tracker the lists read download states from.
 * MediaManager creates it when the app starts; until then getSingle() returns null.
 */
public class ExoDownLoadManger {
	private static ExoDownLoadManger single;
	private final SimpleCache cache;
	private final DownloadManager downloadManager;
	private final DownloadTracker downloadTracker;

	private ExoDownLoadManger(Context context) {
		StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
		cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
		downloadManager = new DownloadManager(context, databaseProvider, cache, new DefaultHttpDataSource.Factory(), Runnable::run);
		// A new DownloadManager starts paused (DownloadService would resume it); this app runs no service.
		downloadManager.resumeDownloads();
		downloadTracker = new DownloadTracker(downloadManager);
	}

	/**
	 * Creates the instance for the application. An application made anew in the same process (as
	 * tests do) replaces the earlier instance, whose cache must free the folder lock first.
	 */
	public static synchronized void init(Context context) {
		if (single != null) {
			single.cache.release();
		}
		single = new ExoDownLoadManger(context.getApplicationContext());
	}

	public static ExoDownLoadManger getSingle() {
		return single;
	}

	public DownloadTracker getExoDownloadTracker() {
		return downloadTracker;
	}

	public DownloadManager getDownloadManager() {
		return downloadManager;
	}
}
