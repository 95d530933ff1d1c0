package app.core.data.forum;

import java.util.Date;
import java.util.Map;

/**
 * A private conversation of the conversation box.
 */
public class ConversationItem {
	public String id;
	public String title;
	/** The starter's user id, a key of users. */
	public String author;
	/** Participants by user id: maps with "username" (bytes) and "icon_url". */
	public Map<String, Object> users;
	/** Time of the last message. */
	public Date time;
}
