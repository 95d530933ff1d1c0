package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/**
 * An article or podcast episode of a feed. The public fields are row state of the list only
 * (download and playback), never stored.
 */
public class FeedItem {
	public enum FlagEnum {None}

	/** ExoPlayer's Download.STATE_* of the item's media; -1 when none is tracked. */
	public int DownloadState = -1;
	public float PercentDownloaded;
	public boolean isPlaying;
	public int playState;

	private Long feedItemId;
	private Feed feed;
	private String guid;
	private String title;
	private String link;
	private String description;
	private Date pubDate;
	private String thumbnail;
	private String enclosureLink;
	/** Duration and play position of the enclosure, in milliseconds. */
	private Integer enclosureDuration;
	private Integer enclosureCurrentPosition;
	private boolean isRead;
	private boolean isStar;
	private boolean isDeleted;

	public Long getFeedItemId() {
		return feedItemId;
	}

	public void setFeedItemId(Long feedItemId) {
		this.feedItemId = feedItemId;
	}

	public Feed getFeed() {
		return feed;
	}

	public void setFeed(Feed feed) {
		this.feed = feed;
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

	/** The item's text (HTML as the feed gives it). */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	/** Image URL for the row's thumbnail, or null. */
	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getEnclosureLink() {
		return enclosureLink;
	}

	public void setEnclosureLink(String enclosureLink) {
		this.enclosureLink = enclosureLink;
	}

	/** The URL that the player plays and downloads track: the enclosure's. */
	public String getMediaUrl() {
		return enclosureLink;
	}

	public Integer getEnclosureDuration() {
		return enclosureDuration;
	}

	public void setEnclosureDuration(Integer enclosureDuration) {
		this.enclosureDuration = enclosureDuration;
	}

	public Integer getEnclosureCurrentPosition() {
		return enclosureCurrentPosition;
	}

	public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
		this.enclosureCurrentPosition = enclosureCurrentPosition;
	}

	public boolean getIsRead() {
		return isRead;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public boolean getIsStar() {
		return isStar;
	}

	public void setIsStar(boolean isStar) {
		this.isStar = isStar;
	}

	public boolean getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public void setFlag(FlagEnum flag) {
	}

	/** True when the stored state that a row shows is the same in both items. */
	public boolean compare(FeedItem other, ApplicationContext context) {
		return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
				&& Objects.equals(title, other.title)
				&& Objects.equals(enclosureDuration, other.enclosureDuration)
				&& Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
	}

	/** Copies the stored state that compare looks at from a newer copy of this item. */
	public void applyChange(FeedItem newer) {
		isRead = newer.isRead;
		isStar = newer.isStar;
		isDeleted = newer.isDeleted;
		title = newer.title;
		enclosureDuration = newer.enclosureDuration;
		enclosureCurrentPosition = newer.enclosureCurrentPosition;
	}
}
