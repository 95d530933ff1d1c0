package app.core.enums;

/** What a feed article list shows. */
public enum DisplayType {
	All, Module, Media, FeedGroup, FeedQuery, Download, Search, Preview
}
