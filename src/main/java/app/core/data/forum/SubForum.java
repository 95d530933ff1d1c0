package app.core.data.forum;

/**
 * One forum of a forum tree.
 */
public class SubForum {
	public String id;
	/** "-1" for the top level. */
	public String parentId;
	public String title;
	/** Set for a link forum: the address it opens. */
	public String url;
	public String logoUrl;
	/** A category: it holds only sub-forums, no topics. */
	public boolean isRootForum;
	public boolean isProtected;
	/** The server's new-post flag: the forum holds posts the user has not read. */
	public boolean hasNewPost;
}
