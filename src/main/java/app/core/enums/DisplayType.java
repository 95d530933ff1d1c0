package app.core.enums;

/** What a feed article list shows (GAPS item 8). */
public enum DisplayType {
	All, Module, Media, FeedGroup, FeedQuery, Download, Search, Preview
}
