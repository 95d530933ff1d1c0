package app.ui;

/**
 * Told when a list changed the read, star or delete state of feed items, so the host can refresh
 * what it shows of them (unread counts).
 */
public interface OnFeedStateListener {
	void onFeedStateChanged();
}
