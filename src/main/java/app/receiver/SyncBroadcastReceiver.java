/*
 * Passes every broadcast it receives straight to the list given at construction; what arrives
 * depends on the filter it is registered with.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the sync broadcast (ApplicationContext.syncAction) for a feed list.
 */
public class SyncBroadcastReceiver extends BroadcastReceiver {
	private final FeedListCallback callback;

	public SyncBroadcastReceiver(FeedListCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		callback.onSyncReceived(intent);
	}
}
