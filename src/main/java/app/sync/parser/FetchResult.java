package app.sync.parser;

import com.appyet.data.Feed;

/**
 * What a fetch of a feed gave: its parsed copy (Success), nothing new (NoChange), or Failed.
 */
public class FetchResult {
	public enum FetchStatus {Success, Failed, NoChange}

	private final FetchStatus status;
	private final Feed feed;

	public FetchResult(FetchStatus status, Feed feed) {
		this.status = status;
		this.feed = feed;
	}

	public FetchStatus getStatus() {
		return status;
	}

	/** The parsed feed with its items (Success only). */
	public Feed getFeed() {
		return feed;
	}
}
