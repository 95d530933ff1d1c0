package app.core.data.forum;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the sign-in of each forum across starts: the token the server gave at sign-in, stored
 * under the forum's key.
 */
public class ForumAuth {
	private final SharedPreferences prefs;

	public ForumAuth(Context context) {
		prefs = context.getSharedPreferences("forum_auth", Context.MODE_PRIVATE);
	}

	public String getForumKey(Forum forum) {
		return "forum_" + forum.moduleId;
	}

	/** The stored sign-in token, or null for a guest. */
	public String getSecurityToken(Forum forum) {
		return prefs.getString(getForumKey(forum), null);
	}

	/** Stores the token of a sign-in, or forgets it when null. */
	public void setSecurityToken(String forumKey, String token) {
		prefs.edit().putString(forumKey, token).apply();
	}
}
