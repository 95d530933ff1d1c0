package app.core.constant.types;

/** What a forum topic list shows. */
public enum DisplayMode {
	Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
