/*
 * Recognizes RSS 2.0 by an rss root with no namespace, and maps each item's plain children onto a
 * FeedItem. It also reads the iTunes duration and the Media RSS thumbnail from their own
 * namespaces.
 */
package app.sync.parser;

import android.content.Context;

import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * RSS 2.0 feeds (with the iTunes duration and Media RSS thumbnail of podcasts).
 */
public class RssFetcher extends FeedFetcher {
	private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
	private static final String MEDIA = "http://search.yahoo.com/mrss/";

	public RssFetcher(Context context) {
		super(context);
	}

	@Override
	protected boolean isRoot(String namespace, String name) {
		// With namespace processing on, as fetch sets it, an element with no namespace reports an
		// empty string, and that is what marks plain RSS here.
		return namespace.isEmpty() && "rss".equals(name);
	}

	@Override
	protected boolean isItem(String namespace, String name) {
		return namespace.isEmpty() && "item".equals(name);
	}

	@Override
	protected void readElement(FeedItem item, XmlPullParser parser) throws XmlPullParserException, IOException {
		String ns = parser.getNamespace();
		String name = parser.getName();
		if (ns.isEmpty()) {
			switch (name) {
				case "title":
					item.setTitle(text(parser));
					break;
				case "link":
					item.setLink(text(parser));
					break;
				case "guid":
					item.setGuid(text(parser));
					break;
				case "description":
					item.setDescription(text(parser));
					break;
				case "pubDate":
					// The date is tried with the weekday name first and then without it; if
					// neither fits, the date is null.
					item.setPubDate(parseDate(text(parser), "EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z"));
					break;
				case "enclosure":
					// The enclosure and the thumbnail both come from the url attribute, without
					// moving the parser off the tag.
					item.setEnclosureLink(parser.getAttributeValue(null, "url"));
					break;
			}
		} else if (ITUNES.equals(ns) && "duration".equals(name)) {
			item.setEnclosureDuration(parseDuration(text(parser)));
		} else if (MEDIA.equals(ns) && "thumbnail".equals(name)) {
			item.setThumbnail(parser.getAttributeValue(null, "url"));
		}
	}

	/** "HH:MM:SS", "MM:SS" or seconds, in milliseconds; null when unreadable. */
	static Integer parseDuration(String text) {
		try {
			int seconds = 0;
			for (String part : text.split(":")) {
				// Each colon part shifts the total up by 60: "1:02:03" gives (1×60+2)×60+3 = 3723
				// s, so 3723000 ms, and "90" gives 90000. A blank or non-numeric part throws,
				// which yields null.
				seconds = seconds * 60 + Integer.parseInt(part.trim());
			}
			return seconds * 1000;
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}
