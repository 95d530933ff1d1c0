/*
 * Recognizes Atom documents by their namespaced feed root and entry items, and maps an entry's
 * Atom children onto a FeedItem. Children in other namespaces are passed over, and unmatched Atom
 * children are left for readItem to skip.
 */
package app.sync.parser;

import android.content.Context;

import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Atom 1.0 feeds.
 */
public class AtomFetcher extends FeedFetcher {
	private static final String ATOM = "http://www.w3.org/2005/Atom";

	public AtomFetcher(Context context) {
		super(context);
	}

	@Override
	protected boolean isRoot(String namespace, String name) {
		return ATOM.equals(namespace) && "feed".equals(name);
	}

	@Override
	protected boolean isItem(String namespace, String name) {
		return ATOM.equals(namespace) && "entry".equals(name);
	}

	@Override
	protected void readElement(FeedItem item, XmlPullParser parser) throws XmlPullParserException, IOException {
		if (!ATOM.equals(parser.getNamespace())) return;
		switch (parser.getName()) {
			case "title":
				item.setTitle(text(parser));
				break;
			case "id":
				item.setGuid(text(parser));
				break;
			case "link":
				// A link with no rel, or rel alternate, is the item's page and an enclosure link
				// is its media. Other rels are ignored. Only the href attribute is read, so the
				// parser stays on the tag.
				String rel = parser.getAttributeValue(null, "rel");
				if (rel == null || "alternate".equals(rel)) {
					item.setLink(parser.getAttributeValue(null, "href"));
				} else if ("enclosure".equals(rel)) {
					item.setEnclosureLink(parser.getAttributeValue(null, "href"));
				}
				break;
			case "content":
				item.setDescription(text(parser));
				break;
			case "summary":
				// Summary fills the description only while it is empty, so an earlier content
				// wins, while a content that comes later still replaces it.
				if (item.getDescription() == null) item.setDescription(text(parser));
				break;
			case "published":
				item.setPubDate(parseIsoDate(text(parser)));
				break;
			case "updated":
				// The dates follow the same rule: updated is only a fallback, and published
				// replaces it wherever it appears.
				if (item.getPubDate() == null) item.setPubDate(parseIsoDate(text(parser)));
				break;
		}
	}
}
