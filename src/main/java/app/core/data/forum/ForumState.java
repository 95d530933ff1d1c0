package app.core.data.forum;

/**
 * What the forum screens hand to the host: the topic and the conversation last opened.
 */
public class ForumState {
	public ForumListItem selectedItem;
	public ConversationItem currentConversation;
}
