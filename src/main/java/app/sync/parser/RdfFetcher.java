/*
 * Recognizes RSS 1.0 documents by the rdf:RDF root and RSS 1.0 item elements. It maps an item's
 * title, link and description, plus its Dublin Core date, onto a FeedItem.
 */
package app.sync.parser;

import android.content.Context;

import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * RDF Site Summary (RSS 1.0) feeds, dated with Dublin Core.
 */
public class RdfFetcher extends FeedFetcher {
	private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	private static final String RSS1 = "http://purl.org/rss/1.0/";
	private static final String DC = "http://purl.org/dc/elements/1.1/";

	public RdfFetcher(Context context) {
		super(context);
	}

	@Override
	protected boolean isRoot(String namespace, String name) {
		return RDF.equals(namespace) && "RDF".equals(name);
	}

	@Override
	protected boolean isItem(String namespace, String name) {
		return RSS1.equals(namespace) && "item".equals(name);
	}

	@Override
	protected void readElement(FeedItem item, XmlPullParser parser) throws XmlPullParserException, IOException {
		String ns = parser.getNamespace();
		String name = parser.getName();
		// Children are matched by namespace first, so a title or link in any other namespace is
		// ignored. No guid or enclosure is read for these items.
		if (RSS1.equals(ns)) {
			switch (name) {
				case "title":
					item.setTitle(text(parser));
					break;
				case "link":
					item.setLink(text(parser));
					break;
				case "description":
					item.setDescription(text(parser));
					break;
			}
		} else if (DC.equals(ns) && "date".equals(name)) {
			// parseIsoDate tries milliseconds with an offset, then seconds with an offset, then a
			// date alone; if none fits, the date is null.
			item.setPubDate(parseIsoDate(text(parser)));
		}
	}
}
