package com.appyet.manager;

import android.view.View;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;

/**
 * Downloads of feed items' media (over ExoDownLoadManger, which it starts) and the player view
 * that lists hide while scrolling. A download's request id is its feed item's id.
 */
public class MediaManager {
	/** Values of ApplicationContext.playState for the item in playingItemId. */
	public static final int PLAY_STATE_PLAYING = 1;
	public static final int PLAY_STATE_PAUSED = 2;
	/** Stop reason of a download the user paused. */
	public static final int STOP_REASON_PAUSED = 1;

	/** The host's player view (its bottom sheet); set by MainActivity. */
	public View playerView;

	public MediaManager(ApplicationContext context) {
		ExoDownLoadManger.init(context);
	}

	public static String requestId(FeedItem item) {
		return item.getFeedItemId().toString();
	}

	public void pauseDownload(FeedItem item) {
		manager().setStopReason(requestId(item), STOP_REASON_PAUSED);
	}

	public void resumeDownload(FeedItem item) {
		manager().setStopReason(requestId(item), Download.STOP_REASON_NONE);
	}

	/** Removes the download and its stored data. */
	public void removeDownload(FeedItem item) {
		manager().removeDownload(requestId(item));
	}

	public void hidePlayer() {
		if (playerView != null) {
			playerView.setVisibility(View.GONE);
		}
	}

	public void showPlayer() {
		if (playerView != null) {
			playerView.setVisibility(View.VISIBLE);
		}
	}

	private DownloadManager manager() {
		return ExoDownLoadManger.getSingle().getDownloadManager();
	}
}
