/*
 * Holds one topic as ForumService.topics builds it from a server answer. It has only public fields
 * and no behaviour, and any flag the answer does not set keeps its default of false.
 */
package app.core.data.forum;

import java.util.Date;

/**
 * A topic as a topic list of the server gives it.
 */
public class Topic {
	public String forumId;
	public String topicId;
	public String title;
	public boolean isSticky;
	/**
	 * Chooses the announcement form of the topic address in ForumService.buildTopicUrl.
	 */
	public boolean isAnnouncement;
	public boolean isClosed;
	public boolean isDeleted;
	public boolean isApproved;
	public boolean hasNewPost;
	public boolean isSubscribed;
	public boolean canSubscribe;
	public boolean canMove;
	public boolean canRename;
	public boolean canApprove;
	public boolean canClose;
	public boolean canStick;
	public boolean canDelete;
	/**
	 * Unboxed from the server's integers, so they are zero only when the server says zero.
	 */
	public int replyCount;
	public int viewCount;
	public int likeCount;
	public String topicAuthorName;
	public String postAuthorName;
	public String lastReplyAuthorName;
	public Date lastReplyTime;
	public Date postTime;
	public String shortContent;
	public String iconUrl;
}
