/*
 * Exercises podcast downloads in the feed lists through the shared ExoPlayer download tracker. It
 * covers the menu entries offered for each download state, the request id matching the item id,
 * and a real download that is paused, resumed on a validated network and removed. It also covers
 * row status text that refreshes on its own, and scrolling and bottom-sheet states. Tests either
 * write Download records straight into the tracker's map, keyed by the item's media Uri, or drive
 * the app's MediaManager, then poll with await until the tracker or the UI shows the change.
 * tracker() always reads the ExoDownLoadManger singleton, so after init every later call sees the
 * new manager's tracker.
 */
package app.home;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apostle.joshua.selman.messages.R;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.MediaManager;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadProgress;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Download entries per state, the item/request id mapping, a real download, the Download list, row states, scrolling. */
public class MediaDownloadTest extends FeedUiTestBase {
	/**
	 * The download-related menu ids these tests look for on a row; each expected list names a
	 * subset of them.
	 */
	static final int[] ENTRIES = {R.id.menu_media_download, R.id.menu_pause, R.id.menu_resume, R.id.menu_delete};

	@Test
	public void downloadEntriesFollowTheState() throws Exception {
		FeedArticleListFragment list = open("Media", 2, "module-podcast");
		FeedItem item = list.getItem(1);
		Uri uri = Uri.parse(item.getMediaUrl());
		// The id comes from MediaManager.requestId, so these hand-made records match the item the
		// way the app's own requests do.
		DownloadRequest request = new DownloadRequest.Builder(MediaManager.requestId(item), uri).build();
		// With no tracker entry for the item, only the download entry is offered.
		assertEquals(asList(R.id.menu_media_download), menuIds(list, 1, ENTRIES));
		// {state, stop reason, failure reason, entries shown...}
		int[][] cases = {{Download.STATE_DOWNLOADING, 0, 0, R.id.menu_pause, R.id.menu_delete},
				{Download.STATE_QUEUED, 0, 0, R.id.menu_resume, R.id.menu_delete},
				{Download.STATE_STOPPED, 1, 0, R.id.menu_resume, R.id.menu_delete},
				{Download.STATE_FAILED, 0, 1, R.id.menu_resume, R.id.menu_delete},
				{Download.STATE_COMPLETED, 0, 0, R.id.menu_delete}};
		// Each case overwrites the item's tracker entry with a Download in the case's state and
		// reasons; for example STATE_QUEUED expects resume and delete, so a queued download is
		// offered resume rather than pause.
		for (int[] c : cases) {
			ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads()
					.put(uri, new Download(request, c[0], 0, 0, C.LENGTH_UNSET, c[1], c[2]));
			List<Integer> shown = new ArrayList<>();
			// Values from index 3 on are the expected ids; the completed case has one, so only
			// delete is expected.
			for (int i = 3; i < c.length; i++) shown.add(c[i]);
			assertEquals(shown, menuIds(list, 1, ENTRIES));
		}
		// The tracker still holds the completed record from the last case, yet turning the setting
		// off hides every download entry.
		app.metadata.MetadataSetting.IsAllowPodcastDownload = false;
		assertEquals(Collections.emptyList(), menuIds(list, 1, ENTRIES));
	}

	@Test
	public void downloadPausesResumesCompletesAndIsRemoved() throws Exception {
		FeedArticleListFragment list = open("Media", 2, "module-podcast");
		FeedItem item = list.getItem(1);
		// downloadItem starts the real request through the app; pausing straight after it means
		// the tracker should settle on STOPPED.
		list.downloadItem(1);
		app.mediaManager.pauseDownload(item);
		// Robolectric's network is not validated (ExoPlayer's default requirement), so nothing runs yet.
		await(() -> state(item) == Download.STATE_STOPPED);
		// The tracker is looked up by media URL, but the request id it stores is the feed item id
		// as a string.
		assertEquals(item.getFeedItemId().toString(), tracker().getDownload(item.getMediaUrl()).request.id);
		// Adds VALIDATED to the active network's capabilities so the download requirement can be
		// met.
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
		// A new manager sees the network; its tracker reads the paused download from the index.
		ExoDownLoadManger.init(app);
		// The entry reread by the new manager is still STOPPED, so the pause outlives
		// reinitialisation and nothing restarts until resumeDownload.
		assertEquals(Download.STATE_STOPPED, state(item));
		app.mediaManager.resumeDownload(item);
		await(() -> state(item) == Download.STATE_COMPLETED);
		// Bytes above zero show data was actually fetched rather than only a state being set.
		assertTrue(tracker().getDownload(item.getMediaUrl()).getBytesDownloaded() > 0);
		assertEquals(asList(R.id.menu_delete), menuIds(list, 1, ENTRIES));
		// The list reports exactly this one item id as downloaded.
		assertEquals(asList(item.getFeedItemId()), list.getDownloadIds());

		// Module 6 lists the same item at row 1, and its status text settles on Downloaded.
		FeedArticleListFragment downloads = open("Download", 6, "module-downloads");
		assertEquals(item.getFeedItemId(), downloads.getItem(1).getFeedItemId());
		await(() -> "Downloaded".equals(status(downloads, 1)));

		// Removing through the downloads list's copy of the item deletes the tracker entry, after
		// which the row offers download again.
		app.mediaManager.removeDownload(downloads.getItem(1));
		await(() -> tracker().getDownload(item.getMediaUrl()) == null);
		assertEquals(asList(R.id.menu_media_download), menuIds(downloads, 1, ENTRIES));
	}

	@Test
	public void rowsShowDownloadProgressAndPlayStateEverySecond() throws Exception {
		FeedArticleListFragment list = open("Media", 2, "module-podcast");
		FeedItem item = list.getItem(1);
		Uri uri = Uri.parse(item.getMediaUrl());
		// The record keeps this progress object, so changing its percent later changes what the
		// row reads without replacing the record.
		DownloadProgress progress = new DownloadProgress();
		progress.percentDownloaded = 40;
		tracker().getDownloads().put(uri, new Download(new DownloadRequest.Builder(MediaManager.requestId(item), uri).build(),
				Download.STATE_DOWNLOADING, 0, 0, C.LENGTH_UNSET, 0, 0, progress));
		app.playingItemId = item.getFeedItemId();
		app.playState = MediaManager.PLAY_STATE_PLAYING;
		// Status joins play state and download progress with a middle dot, for example Playing ·
		// Downloading 40%; await polls because rows refresh on a timer rather than on these field
		// writes.
		await(() -> "Playing · Downloading 40%".equals(status(list, 1)));
		progress.percentDownloaded = 75;
		app.playState = MediaManager.PLAY_STATE_PAUSED;
		await(() -> "Paused · Downloading 75%".equals(status(list, 1)));
		tracker().getDownloads().remove(uri);
		app.playingItemId = null;
		// With no download and no playing item, the status text is empty.
		await(() -> "".equals(status(list, 1)));
	}

	@Test
	public void scrollingHidesBarAndPlayerAndSheetStatesReload() throws Exception {
		FeedArticleListFragment list = open("Feed", 1, "module-news");
		View bar = activity.findViewById(R.id.bottom_bar);
		View player = activity.findViewById(R.id.bottom_sheet_frame);
		// A drag from y 600 to 100 moves the finger up and scrolls the list down, which hides the
		// bar and the player; the reverse drag shows both again.
		drag(list, 600, 100);
		assertEquals(asList(View.GONE, View.GONE), asList(bar.getVisibility(), player.getVisibility()));
		drag(list, 100, 600);
		assertEquals(asList(View.VISIBLE, View.VISIBLE), asList(bar.getVisibility(), player.getVisibility()));
		// The list reloads (showing a change made behind it) when the sheet collapses or hides.
		BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(player);
		// For each target state: expand the sheet, flip the item's read flag directly in the
		// database, then move the sheet to the target state.
		for (int state : new int[]{BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.STATE_HIDDEN}) {
			FeedItem item = list.getItem(1);
			sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
			settle(list);
			app.database.setRead(item, !item.getIsRead());
			sheet.setState(state);
			// item is the object read before the flip, so this holds only once the list has loaded
			// a fresh copy.
			await(() -> list.getItem(1).getIsRead() != item.getIsRead());
		}
	}

	/**
	 * Sends a down, ten moves in equal steps 10 ms apart, and an up at x 100; from 600 to 100 each
	 * step moves (100-600)/10 = -50 px, and the up comes at t+110.
	 */
	private void drag(FeedArticleListFragment list, int fromY, int toY) {
		long t = SystemClock.uptimeMillis();
		list.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			list.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		list.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	private static String status(FeedArticleListFragment list, int position) {
		// Null when the row is not laid out, so await conditions keep polling instead of throwing.
		RecyclerView.ViewHolder row = list.recyclerView.findViewHolderForAdapterPosition(position);
		return row == null ? null : ((TextView) row.itemView.findViewById(R.id.feeditem_status)).getText().toString();
	}

	private static DownloadTracker tracker() {
		return ExoDownLoadManger.getSingle().getExoDownloadTracker();
	}

	/**
	 * -1 stands for no download at the item's URL and matches none of the states compared here.
	 */
	private static int state(FeedItem item) {
		Download download = tracker().getDownload(item.getMediaUrl());
		return download == null ? -1 : download.state;
	}
}
