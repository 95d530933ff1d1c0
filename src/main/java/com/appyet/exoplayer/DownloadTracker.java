package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.util.ErrorLogger;

/**
 * The downloads the DownloadManager knows, by media URI: read from its index at start and kept up
 * to date by its listener. A download's request id is the feed item id (as text), its data the
 * item's title. The map is read from background tasks too, hence a concurrent one.
 */
public class DownloadTracker {
	private final DownloadManager downloadManager;
	private final Map<Uri, Download> downloads = new ConcurrentHashMap<>();

	public DownloadTracker(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
		downloadManager.addListener(new DownloadManager.Listener() {
			@Override
			public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
				downloads.put(download.request.uri, download);
			}

			@Override
			public void onDownloadRemoved(DownloadManager manager, Download download) {
				downloads.remove(download.request.uri);
			}
		});
		try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
			while (cursor.moveToNext()) {
				downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
			}
		} catch (IOException ex) {
			ErrorLogger.log(ex);
		}
	}

	/** The download of that media URL, or null when none is tracked. */
	public Download getDownload(String url) {
		return url == null ? null : downloads.get(Uri.parse(url));
	}

	public Map<Uri, Download> getDownloads() {
		return downloads;
	}

	/**
	 * Queues the download of one media file. Enclosures are single progressive files, so no track
	 * choice is asked for (fragmentManager, extension and renderersFactory serve that for streams).
	 */
	public void download(FragmentManager fragmentManager, String id, String title, String url,
			String extension, RenderersFactory renderersFactory) {
		downloadManager.addDownload(new DownloadRequest.Builder(id, Uri.parse(url))
				.setData(Util.getUtf8Bytes(title)).build());
	}
}
