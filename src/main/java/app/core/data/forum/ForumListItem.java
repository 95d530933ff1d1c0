package app.core.data.forum;

/**
 * A row of a topic list: a forum (Subscribed mode) or a topic.
 */
public class ForumListItem extends Topic {
	public enum ItemType { Forum, Topic }

	public ItemType type;
	public String forumName;
}
