/*
 * Answers forum XML-RPC calls from lists held only in memory, so each start throws away the
 * topics, conversations, subscriptions and sign-ins made since the last one, where a real forum
 * server keeps them.
 */
package forum;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stand-in for a forum server: XML-RPC over HTTP on this machine (the Forum module of
 * src/main/assets/metadata.json points at URL). Forums, link forums, topics, users, read state,
 * subscriptions, sign-in tokens and conversations live in memory, seeded from
 * stubs/forum/seed.json at each start. Texts travel as base64 bytes, times as dates; get_topic
 * gives a forum's stickies for mode "TOP", its announcements for "ANN", its other topics for "".
 * Calls that depend on the user take the sign-in token first ("" for a guest).
 */
public final class ForumServer {
	public static final int PORT = 8766;
	public static final String URL = "http://localhost:" + PORT + "/forum";

	static class User {
		String id, name, password, avatar;
		List<String> read = new ArrayList<>(), topics = new ArrayList<>(), forums = new ArrayList<>();
	}

	static class Node {
		String id, parent, name, url;
		boolean subOnly;
		@SerializedName("protected") boolean isProtected;
	}

	static class Topic {
		String id, forum, mode = "", title, author, replyBy, content = "";
		int replies, views, likes;
		long ago;
		boolean closed, deleted;
		Date time;
	}

	static class Series {
		String forum, title;
		int first, count;
		long ago, agoStep;
		List<String> authors;
	}

	static class Conversation {
		String id, subject, starter;
		List<String> participants;
		long ago;
		Date time;
	}

	static class Seed {
		List<User> users;
		List<Node> forums;
		List<Topic> topics;
		List<Series> topicSeries;
		List<Conversation> conversations;
	}

	private static WebServer server;
	private static Seed data;
	private static final Map<String, User> tokens = new HashMap<>();

	private ForumServer() {
	}

	/** Starts the server, or, when it runs, seeds its data afresh. */
	public static synchronized void start() throws IOException {
		try (Reader in = Files.newBufferedReader(Paths.get("stubs", "forum", "seed.json"))) {
			data = new Gson().fromJson(in, Seed.class);
		}
		long now = System.currentTimeMillis();
		for (Series s : data.topicSeries) {
			for (int i = 0; i < s.count; i++) {
				Topic t = new Topic();
				t.id = "t" + (s.first + i);
				t.forum = s.forum;
				t.title = String.format(Locale.ROOT, s.title, s.first + i);
				t.author = s.authors.get(i % s.authors.size());
				t.replyBy = s.authors.get((i + 1) % s.authors.size());
				// Reply, view and like counts are made up from the topic's place in its series,
				// not counted from posts as a real forum would: the fourth topic (i = 3) shows 3
				// replies, 21 views and 0 likes. A topic made by new_topic shows zero for all
				// three.
				t.replies = i % 5;
				t.views = i * 7;
				t.likes = i % 3;
				t.ago = s.ago + i * s.agoStep;
				data.topics.add(t);
			}
		}
		data.topics.forEach(t -> t.time = new Date(now - t.ago * 60000));
		data.conversations.forEach(c -> c.time = new Date(now - c.ago * 60000));
		tokens.clear();
		if (server != null) return;
		server = new WebServer(PORT, InetAddress.getLoopbackAddress());
		server.getXmlRpcServer().setHandlerMapping(name -> ForumServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server == null) return;
		server.shutdown();
		server = null;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Forum server at " + URL);
	}

	private static synchronized Object handle(XmlRpcRequest req) throws XmlRpcException {
		Object[] p = new Object[req.getParameterCount()];
		for (int i = 0; i < p.length; i++) p[i] = req.getParameter(i);
		String method = req.getMethodName();
		User user = p.length > 0 && p[0] instanceof String ? tokens.get(p[0]) : null;
		switch (method) {
			case "get_config":
				return ok("guest_search", true, "mark_read", true);
			case "login": {
				User u = userNamed(text(p[0]));
				if (u == null || !u.password.equals(text(p[1]))) return refusal("Wrong username or password.");
				String token = UUID.randomUUID().toString();
				tokens.put(token, u);
				return ok("token", token, "user_id", u.id, "username", bytes(u.name));
			}
			case "get_session":
				return user == null ? refusal("Not signed in.") : ok("user_id", user.id, "username", bytes(user.name));
			case "get_forum":
				return ok("forums", children("-1", user));
			case "get_topic":
				return page(p[2], p[3], "forum", user,
						t -> t.forum.equals(p[1]) && t.mode.equals(p[4]));
			case "get_latest_topic":
				return page(p[1], p[2], "post", user, t -> !t.deleted);
			case "search_topic": {
				String q = text(p[1]).toLowerCase(Locale.ROOT);
				return page(p[2], p[3], "post", user, t -> !t.deleted
						&& (t.title.toLowerCase(Locale.ROOT).contains(q) || t.content.toLowerCase(Locale.ROOT).contains(q)));
			}
			case "get_user_topic":
			case "get_user_reply_post": {
				User u = userOf(p[1], p[0]);
				if (u == null) return refusal("No such user.");
				boolean started = method.equals("get_user_topic");
				return page(0, 49, "post", user, t -> !t.deleted && u.id.equals(started ? t.author : t.replyBy));
			}
		}
		if (user == null) return refusal("Please sign in first.");
		switch (method) {
			case "get_subscribed_topic":
				return page(p[1], p[2], "post", user, t -> user.topics.contains(t.id));
			case "get_unread_topic":
				return page(p[1], p[2], "post", user, t -> !t.deleted && !user.read.contains(t.id));
			case "get_participated_topic": {
				User u = userOf(p[4], p[1]);
				if (u == null) return refusal("No such user.");
				return page(p[2], p[3], "post", user, t -> !t.deleted && (u.id.equals(t.author) || u.id.equals(t.replyBy)));
			}
			case "get_subscribed_forum":
				return ok("forums", user.forums.stream().map(id -> map("forum_id", id, "new_post",
						hasNewPost(id, user))).toArray());
			case "subscribe_topic":
			case "unsubscribe_topic": {
				Topic t = topic((String) p[1]);
				if (t == null || t.deleted) return refusal("This topic was deleted.");
				user.topics.remove(t.id);
				if (method.equals("subscribe_topic")) user.topics.add(t.id);
				return ok();
			}
			case "new_topic": {
				Node f = data.forums.stream().filter(n -> n.id.equals(p[1])).findFirst().orElse(null);
				if (f == null || f.subOnly || f.url != null) return refusal("Topics cannot be posted here.");
				Topic t = new Topic();
				t.id = "t" + (data.topics.size() + 1);
				t.forum = f.id;
				t.title = text(p[2]);
				t.content = text(p[3]);
				t.author = user.id;
				t.replyBy = user.id;
				t.time = new Date();
				data.topics.add(t);
				return ok("topic_id", t.id);
			}
			case "get_conversations": {
				List<Conversation> list = data.conversations.stream().filter(c -> c.participants.contains(user.id))
						.sorted(Comparator.comparing((Conversation c) -> c.time).reversed()).collect(Collectors.toList());
				return ok("list", slice(list, p[1], p[2]).stream().map(ForumServer::conversation).toArray());
			}
			case "new_conversation": {
				Conversation c = new Conversation();
				c.participants = new ArrayList<>();
				c.participants.add(user.id);
				for (Object o : (Object[]) p[1]) {
					User u = userNamed(text(o));
					if (u == null) return refusal("No such user: " + text(o));
					c.participants.add(u.id);
				}
				c.id = "cv" + (data.conversations.size() + 1);
				c.subject = text(p[2]);
				c.starter = user.id;
				c.time = new Date();
				data.conversations.add(c);
				return ok("conv_id", c.id);
			}
			default:
				throw new XmlRpcException("No such method: " + method);
		}
	}

	private static Object[] children(String parent, User user) {
		return data.forums.stream().filter(n -> n.parent.equals(parent)).map(n -> {
			Map<String, Object> m = map("forum_id", n.id, "parent_id", n.parent, "forum_name", bytes(n.name),
					"sub_only", n.subOnly, "is_protected", n.isProtected, "new_post", hasNewPost(n.id, user));
			if (n.url != null) m.put("url", n.url);
			Object[] child = children(n.id, user);
			if (child.length > 0) m.put("child", child);
			return m;
		}).toArray();
	}

	private static boolean hasNewPost(String forumId, User user) {
		return user != null && data.topics.stream().anyMatch(t -> t.forum.equals(forumId) && !user.read.contains(t.id));
	}

	/** Topics matching, newest first, from start to end; author is the topic's ("forum") or the last poster's. */
	private static Map<String, Object> page(Object start, Object end, String author, User user,
			Predicate<Topic> filter) {
		List<Topic> list = data.topics.stream().filter(filter).sorted(Comparator.comparing((Topic t) -> t.time).reversed())
				.collect(Collectors.toList());
		List<Object> topics = new ArrayList<>();
		for (Topic t : slice(list, start, end)) {
			// post_time and last_reply_time are both the topic's single time, so a listing never
			// shows a reply later than the opening post, unlike a real forum.
			Map<String, Object> m = map("topic_id", t.id, "forum_id", t.forum, "topic_title", bytes(t.title),
					"short_content", bytes(t.content), "reply_number", t.replies, "view_number", t.views,
					"like_count", t.likes, "post_time", t.time, "last_reply_time", t.time, "is_closed", t.closed,
					"is_deleted", t.deleted, "is_sticky", t.mode.equals("TOP"), "can_subscribe", user != null,
					"is_subscribed", user != null && user.topics.contains(t.id),
					"new_post", user != null && !user.read.contains(t.id));
			User a = userOf(author.equals("forum") ? t.author : t.replyBy, null);
			if (a != null) {
				m.put(author.equals("forum") ? "topic_author_name" : "post_author_name", bytes(a.name));
				if (a.avatar != null) m.put("icon_url", a.avatar);
			}
			User r = userOf(t.replyBy, null);
			if (r != null) m.put("last_reply_author_name", bytes(r.name));
			topics.add(m);
		}
		return ok("total_topic_num", list.size(), "topics", topics.toArray());
	}

	private static <T> List<T> slice(List<T> list, Object start, Object end) {
		int from = Math.min((Integer) start, list.size());
		return list.subList(from, Math.max(from, Math.min((Integer) end + 1, list.size())));
	}

	private static Map<String, Object> conversation(Conversation c) {
		Map<String, Object> users = new HashMap<>();
		for (String id : c.participants) {
			User u = userOf(id, null);
			if (u == null) continue;
			Map<String, Object> m = map("username", bytes(u.name));
			if (u.avatar != null) m.put("icon_url", u.avatar);
			users.put(u.id, m);
		}
		return map("conv_id", c.id, "conv_subject", bytes(c.subject), "starter_id", c.starter,
				"last_conv_time", c.time, "participants", users);
	}

	private static Topic topic(String id) {
		return data.topics.stream().filter(t -> t.id.equals(id)).findFirst().orElse(null);
	}

	/** The user with this id, else with this name (bytes). */
	private static User userOf(Object id, Object name) {
		for (User u : data.users) if (u.id.equals(id)) return u;
		return name instanceof byte[] ? userNamed(text(name)) : null;
	}

	private static User userNamed(String name) {
		return data.users.stream().filter(u -> u.name.equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	private static Map<String, Object> ok(Object... pairs) {
		Map<String, Object> m = map(pairs);
		m.put("result", true);
		return m;
	}

	private static Map<String, Object> refusal(String message) {
		return map("result", false, "result_text", bytes(message));
	}

	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
		return m;
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static String text(Object o) {
		return new String((byte[]) o, StandardCharsets.UTF_8);
	}
}
