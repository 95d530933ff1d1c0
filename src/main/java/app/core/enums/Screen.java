package app.core.enums;

/** Screens reported to analytics. */
public enum Screen {
	FeedArticleView
}
