package app.receiver;

import android.content.Intent;

/**
 * A feed list that the SyncBroadcastReceiver it registers tells about finished syncs.
 */
public interface FeedListCallback {
	void onSyncReceived(Intent intent);

	/** Whether the list can page further on its own. */
	boolean canLoadMore();
}
