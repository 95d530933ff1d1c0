package app.home;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.widget.TextView;

import com.apostle.joshua.selman.messages.R;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.MediaManager;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Issue 5: download entries per state, the item/request id mapping, a real download, the Download list. */
public class MediaDownloadTest extends FeedUiTestBase {
	static final int[] ENTRIES = {R.id.menu_media_download, R.id.menu_pause, R.id.menu_resume, R.id.menu_delete};

	@Test
	public void downloadEntriesFollowTheState() throws Exception {
		FeedArticleListFragment list = open("Media", 2, "module-podcast");
		FeedItem item = list.getItem(1);
		Uri uri = Uri.parse(item.getMediaUrl());
		DownloadRequest request = new DownloadRequest.Builder(MediaManager.requestId(item), uri).build();
		assertEquals(asList(R.id.menu_media_download), menuIds(list, 1, ENTRIES));
		// {state, stop reason, failure reason, entries shown...}
		int[][] cases = {{Download.STATE_DOWNLOADING, 0, 0, R.id.menu_pause, R.id.menu_delete},
				{Download.STATE_QUEUED, 0, 0, R.id.menu_resume, R.id.menu_delete},
				{Download.STATE_STOPPED, 1, 0, R.id.menu_resume, R.id.menu_delete},
				{Download.STATE_FAILED, 0, 1, R.id.menu_resume, R.id.menu_delete},
				{Download.STATE_COMPLETED, 0, 0, R.id.menu_delete}};
		for (int[] c : cases) {
			ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads()
					.put(uri, new Download(request, c[0], 0, 0, C.LENGTH_UNSET, c[1], c[2]));
			List<Integer> shown = new ArrayList<>();
			for (int i = 3; i < c.length; i++) shown.add(c[i]);
			assertEquals(shown, menuIds(list, 1, ENTRIES));
		}
		app.metadata.MetadataSetting.IsAllowPodcastDownload = false;
		assertEquals(Collections.emptyList(), menuIds(list, 1, ENTRIES));
	}

	@Test
	public void downloadPausesResumesCompletesAndIsRemoved() throws Exception {
		FeedArticleListFragment list = open("Media", 2, "module-podcast");
		FeedItem item = list.getItem(1);
		list.downloadItem(1);
		app.mediaManager.pauseDownload(item);
		// Robolectric's network is not validated (ExoPlayer's default requirement), so nothing runs yet.
		await(() -> state(item) == Download.STATE_STOPPED);
		assertEquals(item.getFeedItemId().toString(), tracker().getDownload(item.getMediaUrl()).request.id);
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
		// A new manager sees the network; its tracker reads the paused download from the index.
		ExoDownLoadManger.init(app);
		assertEquals(Download.STATE_STOPPED, state(item));
		app.mediaManager.resumeDownload(item);
		await(() -> state(item) == Download.STATE_COMPLETED);
		assertTrue(tracker().getDownload(item.getMediaUrl()).getBytesDownloaded() > 0);
		assertEquals(asList(R.id.menu_delete), menuIds(list, 1, ENTRIES));
		assertEquals(asList(item.getFeedItemId()), list.getDownloadIds());

		FeedArticleListFragment downloads = open("Download", 6, "module-downloads");
		assertEquals(item.getFeedItemId(), downloads.getItem(1).getFeedItemId());
		await(() -> downloads.recyclerView.findViewHolderForAdapterPosition(1) != null && "Downloaded".equals(
				((TextView) downloads.recyclerView.findViewHolderForAdapterPosition(1).itemView
						.findViewById(R.id.feeditem_status)).getText().toString()));

		app.mediaManager.removeDownload(downloads.getItem(1));
		await(() -> tracker().getDownload(item.getMediaUrl()) == null);
		assertEquals(asList(R.id.menu_media_download), menuIds(downloads, 1, ENTRIES));
	}

	private static DownloadTracker tracker() {
		return ExoDownLoadManger.getSingle().getExoDownloadTracker();
	}

	private static int state(FeedItem item) {
		Download download = tracker().getDownload(item.getMediaUrl());
		return download == null ? -1 : download.state;
	}
}
