package app.core.data.forum;

import java.util.List;

/**
 * One page of the conversation box.
 */
public class ConversationList {
	public List<ConversationItem> conversations;
}
