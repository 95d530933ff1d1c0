/*
 * Plain holder for one feed: the ids tying it to its module, its descriptive text, the format that
 * chooses its parser, the ETag of the last fetch and, on a fetched copy, the parsed items. Each
 * field has a getter and setter pair that does no checking, and the list is stored and handed out
 * as the same reference.
 */
package com.appyet.data;

import java.util.List;

/**
 * A feed of a module; a fetcher also returns one, holding the parsed items.
 */
public class Feed {
	/**
	 * SyncManager uses AtomFetcher for ATOM and RdfFetcher for RDF. Any other value, including
	 * null, falls to RssFetcher.
	 */
	public enum FeedTypeEnum {RSS, ATOM, RDF}

	private Long feedId;
	/**
	 * A sync compares this with the subscribed module ids, or with the one module asked for.
	 */
	private Long moduleId;
	private String guid;
	private String title;
	private String link;
	private String imageLink;
	private FeedTypeEnum feedType;
	/** ETag of the last fetched copy, sent back so that an unchanged feed answers NoChange. */
	private String eTag;
	/**
	 * SyncManager removes stored items from this list and sorts it in place, so a fetcher must
	 * supply a mutable list.
	 */
	private List<FeedItem> feedItems;

	public Long getFeedId() {
		return feedId;
	}

	public void setFeedId(Long feedId) {
		this.feedId = feedId;
	}

	public Long getModuleId() {
		return moduleId;
	}

	public void setModuleId(Long moduleId) {
		this.moduleId = moduleId;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getImageLink() {
		return imageLink;
	}

	public void setImageLink(String imageLink) {
		this.imageLink = imageLink;
	}

	public FeedTypeEnum getFeedType() {
		return feedType;
	}

	public void setFeedType(FeedTypeEnum feedType) {
		this.feedType = feedType;
	}

	public String getETag() {
		return eTag;
	}

	public void setETag(String eTag) {
		this.eTag = eTag;
	}

	public List<FeedItem> getFeedItems() {
		return feedItems;
	}

	public void setFeedItems(List<FeedItem> feedItems) {
		this.feedItems = feedItems;
	}
}
