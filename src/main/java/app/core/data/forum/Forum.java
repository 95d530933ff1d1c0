package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The forum site of one Forum module: its address, forum tree, server configuration, the
 * signed-in (or guest) session and the cached subscription lists.
 */
public class Forum {
	public long moduleId;
	/** Address of the forum site; its XML-RPC endpoint answers there too. */
	public String url;
	/** Every forum of the tree, each pointing at its parent (top level: "-1"). */
	public List<SubForum> subForums;
	/** When the tree was last read (stored or from the server); null until then. */
	public Date lastUpdated;
	/** The server's get_config answer. */
	public Map<String, Object> config;
	public Session session;
	public List<SubForum> subscribedForums;
	/** Pages of the subscribed topics read so far, by "page/pageSize". */
	public final Map<String, List<Topic>> subscribedTopics = new HashMap<>();

	/** The user a session belongs to; a guest has no userId. */
	public static class Session {
		public String userId;
		public String userName;
		public String token;
	}

	public boolean isSignedIn() {
		return session != null && session.userId != null;
	}

	public boolean isReadStateSupported() {
		return config != null && Boolean.TRUE.equals(config.get("mark_read"));
	}

	public boolean isGuestSearchEnabled() {
		return config != null && Boolean.TRUE.equals(config.get("guest_search"));
	}
}
