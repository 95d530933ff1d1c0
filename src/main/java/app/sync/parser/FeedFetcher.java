package app.sync.parser;

import android.content.Context;
import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.core.util.ErrorLogger;

/**
 * Fetches a feed over HTTP (sending the stored ETag, so an unchanged feed answers NoChange) and
 * parses it with the subclass's format. A document of another format, or broken XML, fails.
 */
public abstract class FeedFetcher {
	private final Context context;

	protected FeedFetcher(Context context) {
		this.context = context;
	}

	public FetchResult fetch(Feed feed) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			connection.setRequestProperty("User-Agent", context.getPackageName());
			if (feed.getETag() != null) {
				connection.setRequestProperty("If-None-Match", feed.getETag());
			}
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
				return new FetchResult(FetchResult.FetchStatus.NoChange, null);
			}
			if (code != HttpURLConnection.HTTP_OK) {
				return new FetchResult(FetchResult.FetchStatus.Failed, null);
			}
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(in, null);
				Feed parsed = parse(parser);
				if (parsed == null) {
					return new FetchResult(FetchResult.FetchStatus.Failed, null);
				}
				parsed.setLink(feed.getLink());
				parsed.setETag(connection.getHeaderField("ETag"));
				return new FetchResult(FetchResult.FetchStatus.Success, parsed);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return new FetchResult(FetchResult.FetchStatus.Failed, null);
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/** True when the root element is this format's. */
	protected abstract boolean isRoot(String namespace, String name);

	/** True for the start tag of one item (entry). */
	protected abstract boolean isItem(String namespace, String name);

	/** Reads one child element of an item into it; the parser is on the child's start tag. */
	protected abstract void readElement(FeedItem item, XmlPullParser parser) throws XmlPullParserException, IOException;

	/** The feed's title and items, or null when the document is not of this format. */
	private Feed parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.nextTag();
		if (!isRoot(parser.getNamespace(), parser.getName())) {
			return null;
		}
		Feed feed = new Feed();
		List<FeedItem> items = new ArrayList<>();
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			if (isItem(parser.getNamespace(), parser.getName())) {
				items.add(readItem(parser));
			} else if (feed.getTitle() == null && "title".equals(parser.getName())) {
				feed.setTitle(parser.nextText().trim());
			}
		}
		feed.setFeedItems(items);
		return feed;
	}

	private FeedItem readItem(XmlPullParser parser) throws XmlPullParserException, IOException {
		int depth = parser.getDepth();
		FeedItem item = new FeedItem();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Item not closed");
			}
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
				readElement(item, parser);
			}
		}
		return item;
	}

	/** The text of the element the parser is on, trimmed. */
	protected static String text(XmlPullParser parser) throws XmlPullParserException, IOException {
		return parser.nextText().trim();
	}

	/** Parses a date with the first pattern that fits; null when none does. */
	protected static Date parseDate(String text, String... patterns) {
		for (String pattern : patterns) {
			try {
				return new SimpleDateFormat(pattern, Locale.US).parse(text);
			} catch (ParseException ignored) {
				// next pattern
			}
		}
		return null;
	}

	/** ISO 8601 dates of Atom and Dublin Core. */
	protected static Date parseIsoDate(String text) {
		return parseDate(text, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd");
	}
}
