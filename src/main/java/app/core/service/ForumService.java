/*
 * Talks to the forum servers and keeps their data in memory per module. getForum creates one Forum
 * per module on first use and keeps it; prepareModule then reads its configuration and opens its
 * session. One sign-in token is held for the whole service, together with the ForumAuth key of the
 * forum it belongs to, and it is sent only to that forum. Each call builds a fresh XML-RPC client
 * that carries the User-Agent and language set by initialize. The forum tree is flattened, stored
 * in ForumDatabase and read back from there, and pages of subscribed topics stay cached until they
 * are reset.
 */
package app.core.service;

import com.appyet.context.ApplicationContext;
import com.google.gson.JsonParser;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransportFactory;
import org.apache.xmlrpc.client.XmlRpcTransport;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.data.forum.ConversationItem;
import app.core.data.forum.ConversationList;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumDatabase;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.SubForum;
import app.core.data.forum.Topic;

/**
 * The client of the forum servers (XML-RPC over HTTP): one Forum per Forum module, whose address
 * is the "url" of the module's JSON data. Texts travel as bytes (UTF-8), times as dates, and the
 * signed-in user's token goes with the calls that depend on the user.
 */
@SuppressWarnings("unchecked")
public class ForumService {

	/**
	 * success mirrors the answer's "result" flag and message mirrors its decoded "result_text".
	 */
	public static class ActionResult {
		public boolean success;
		public String message;
	}

	/**
	 * data is filled only when success is true; otherwise it stays null.
	 */
	public static class ServiceResult<T> extends ActionResult {
		public T data;
	}

	private final ApplicationContext app;
	private final ForumDatabase database;
	/**
	 * Forums by module id, filled lazily by getForum.
	 */
	private final Map<Long, Forum> forums = new HashMap<>();
	/**
	 * Null until initialize runs, which is what isInitialized checks.
	 */
	private String userAgent;
	private String languageCode;
	/**
	 * The session belongs to the service, not to a forum: once started it stays started, even
	 * after its token is dropped.
	 */
	private boolean sessionStarted;
	private String sessionToken;
	/**
	 * The ForumAuth key of the forum that sessionToken belongs to.
	 */
	private String sessionKey;

	public ForumService(ApplicationContext app) {
		this.app = app;
		this.database = new ForumDatabase(app);
	}

	/**
	 * The first call for a module reads the "url" string of its JSON data, so that value must be
	 * present; later calls return the same Forum object.
	 */
	public synchronized Forum getForum(long moduleId) {
		Forum forum = forums.get(moduleId);
		if (forum == null) {
			forum = new Forum();
			forum.moduleId = moduleId;
			String data = app.database.getModule(moduleId).getJsonData();
			forum.url = JsonParser.parseString(data).getAsJsonObject().get("url").getAsString();
			forums.put(moduleId, forum);
		}
		return forum;
	}

	/**
	 * Searches the flattened tree in order and returns null when the tree is not loaded or no
	 * forum has that id.
	 */
	public SubForum getSubForum(long moduleId, String forumId) {
		List<SubForum> list = getForum(moduleId).subForums;
		if (list != null) {
			for (SubForum f : list) {
				if (f.id.equals(forumId)) {
					return f;
				}
			}
		}
		return null;
	}

	public boolean isInitialized() {
		return userAgent != null;
	}

	/** Sets how the app names itself (User-Agent) and the language it asks for. */
	public void initialize(String symbol, String languageCode) {
		this.userAgent = symbol;
		this.languageCode = languageCode;
	}

	/** Makes sure the forum's configuration is read and its session opened. */
	public void prepareModule(long moduleId) throws Exception {
		Forum forum = getForum(moduleId);
		if (forum.config == null) {
			loadConfig(moduleId);
		}
		if (forum.session == null) {
			if (!hasSession()) {
				startSession(app.forumAuth.getSecurityToken(forum), app.forumAuth.getForumKey(forum));
			}
			openSession(moduleId);
		}
	}

	public void loadConfig(long moduleId) throws Exception {
		Forum forum = getForum(moduleId);
		// require throws when the server refuses, leaving config null so the next prepareModule
		// tries again.
		forum.config = require(forum, "get_config");
	}

	public boolean hasSession() {
		return sessionStarted;
	}

	/** Starts the service's session with the stored sign-in (token, and the key it is kept under). */
	public void startSession(String securityToken, String forumKey) {
		sessionToken = securityToken;
		sessionKey = forumKey;
		sessionStarted = true;
	}

	/** Asks the forum's server whose session the token is; a token it no longer knows is dropped. */
	public void openSession(long moduleId) throws Exception {
		Forum forum = getForum(moduleId);
		// The token is sent only to its own forum: with a session started for module 3
		// ("forum_3"), opening module 5 compares against "forum_5", sends "" and gets a guest
		// session.
		boolean ownToken = app.forumAuth.getForumKey(forum).equals(sessionKey) && sessionToken != null;
		Map<String, Object> answer = call(forum, "get_session", ownToken ? sessionToken : "");
		// A token its own server refuses is removed from storage and from memory, so later calls
		// go out as a guest.
		if (ownToken && !isTrue(answer.get("result"))) {
			app.forumAuth.setSecurityToken(sessionKey, null);
			sessionToken = null;
		}
		// Passing null for a guest or dropped token yields a Session without a token.
		forum.session = session(answer, ownToken ? sessionToken : null);
	}

	/**
	 * Credentials are sent as UTF-8 bytes. A refused sign-in returns its message and leaves every
	 * session unchanged.
	 */
	public ActionResult signIn(long moduleId, String userName, String password) throws Exception {
		Forum forum = getForum(moduleId);
		Map<String, Object> answer = call(forum, "login", bytes(userName), bytes(password));
		if (isTrue(answer.get("result"))) {
			String token = (String) answer.get("token");
			forum.session = session(answer, token);
			// A successful sign-in takes over the service session for this forum, so another forum
			// opened afterwards gets the empty token.
			startSession(token, app.forumAuth.getForumKey(forum));
			app.forumAuth.setSecurityToken(sessionKey, token);
		}
		return action(answer);
	}

	/** Adds the forums stored on the device, if the forum has none yet. */
	public void loadStoredForums(long moduleId) {
		Forum forum = getForum(moduleId);
		List<SubForum> list = new ArrayList<>();
		Date updated = database.loadSubForums(moduleId, list);
		if (updated != null && (forum.subForums == null || forum.subForums.isEmpty())) {
			forum.subForums = list;
			forum.lastUpdated = updated;
		}
	}

	/** Reads the forum tree from the server, unless the forum has one, and stores it. */
	public void loadForums(long moduleId) throws Exception {
		Forum forum = getForum(moduleId);
		if (forum.subForums != null && !forum.subForums.isEmpty()) {
			return;
		}
		List<SubForum> list = new ArrayList<>();
		addForums(list, (Object[]) require(forum, "get_forum", token(forum)).get("forums"));
		forum.lastUpdated = new Date();
		database.saveSubForums(moduleId, list, forum.lastUpdated);
		forum.subForums = list;
	}

	/**
	 * Depth first: each forum is added before its children, so A with children A1 and A2, followed
	 * by B, gives the list A, A1, A2, B.
	 */
	private static void addForums(List<SubForum> list, Object[] nodes) {
		for (Object o : nodes) {
			Map<String, Object> m = (Map<String, Object>) o;
			SubForum f = new SubForum();
			f.id = (String) m.get("forum_id");
			f.parentId = (String) m.get("parent_id");
			f.title = text(m.get("forum_name"));
			f.url = (String) m.get("url");
			f.logoUrl = (String) m.get("logo_url");
			f.isRootForum = isTrue(m.get("sub_only"));
			f.isProtected = isTrue(m.get("is_protected"));
			f.hasNewPost = isTrue(m.get("new_post"));
			list.add(f);
			// Only a present "child" array is recursed into; a leaf forum has none.
			if (m.get("child") != null) {
				addForums(list, (Object[]) m.get("child"));
			}
		}
	}

	/**
	 * Forgets the forum tree stored on the device and the subscribed forums. The tree in memory
	 * stays until the screen that reloads it drops it, so a running load keeps its list.
	 */
	public void clearForumCache(long moduleId) {
		Forum forum = getForum(moduleId);
		database.deleteSubForums(moduleId);
		// getSubscribedForums then returns null until syncSubscribedForums runs again.
		forum.subscribedForums = null;
	}

	/** Forgets the topic pages kept for the forum (the subscribed topics). */
	public void clearTopicCache(long moduleId) {
		resetSubscribedTopics(moduleId);
	}

	/**
	 * Clearing every page key makes the next getSubscribedTopics call ask the server again.
	 */
	public void resetSubscribedTopics(long moduleId) {
		getForum(moduleId).subscribedTopics.clear();
	}

	/** One page of a forum's topics; mode "TOP" gives its stickies, "ANN" its announcements. */
	public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
		Forum forum = getForum(moduleId);
		// Pages count from zero and the range is inclusive: page 2 with pageSize 20 asks for items
		// 40 to 59.
		return topics(require(forum, "get_topic", token(forum), forumId, page * pageSize,
				page * pageSize + pageSize - 1, mode));
	}

	/** One page of the subscribed topics, kept until reset. */
	public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
		Forum forum = getForum(moduleId);
		// The key holds both numbers, so "2/20" and "1/40" are cached separately even though they
		// cover the same items.
		String key = page + "/" + pageSize;
		if (!forum.subscribedTopics.containsKey(key)) {
			forum.subscribedTopics.put(key, topics(require(forum, "get_subscribed_topic", token(forum),
					page * pageSize, page * pageSize + pageSize - 1)));
		}
		// The caller gets a copy and can change it without touching the cached page.
		return new ArrayList<>(forum.subscribedTopics.get(key));
	}

	/** Reads which forums of the tree the user subscribes to, and their new-post flags. */
	public void syncSubscribedForums(long moduleId) throws Exception {
		Forum forum = getForum(moduleId);
		// The tree must be loaded first, because subscriptions are matched against it by id.
		loadForums(moduleId);
		List<SubForum> list = new ArrayList<>();
		for (Object o : (Object[]) require(forum, "get_subscribed_forum", token(forum)).get("forums")) {
			Map<String, Object> m = (Map<String, Object>) o;
			// A forum the server lists but the tree lacks is skipped.
			SubForum f = getSubForum(moduleId, (String) m.get("forum_id"));
			if (f != null) {
				// This sets the flag on the SubForum object held in the tree, so the tree shows
				// the new value as well.
				f.hasNewPost = isTrue(m.get("new_post"));
				list.add(f);
			}
		}
		forum.subscribedForums = list;
	}

	public List<SubForum> getSubscribedForums(long moduleId) {
		return getForum(moduleId).subscribedForums;
	}

	public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
		Forum forum = getForum(moduleId);
		// Uses the same inclusive zero-based range as getTopics.
		return topics(require(forum, "get_unread_topic", token(forum), page * pageSize, page * pageSize + pageSize - 1));
	}

	public List<Topic> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
		Forum forum = getForum(moduleId);
		return topics(require(forum, "get_latest_topic", token(forum), page * pageSize, page * pageSize + pageSize - 1));
	}

	/** Topics the user (by default the signed-in one) started or replied to. */
	public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId)
			throws Exception {
		Forum forum = getForum(moduleId);
		// The user name goes as bytes; both name and id fall back to the signed-in user, and to ""
		// for a guest.
		return topics(require(forum, "get_participated_topic", token(forum), bytes(userName(forum, userName)),
				page * pageSize, page * pageSize + pageSize - 1, userId(forum, userId)));
	}

	public ServiceResult<List<Topic>> getTopicsStartedBy(long moduleId, String userName, String userId) throws Exception {
		return userTopics(moduleId, "get_user_topic", userName, userId);
	}

	public ServiceResult<List<Topic>> getTopicsRepliedBy(long moduleId, String userName, String userId) throws Exception {
		return userTopics(moduleId, "get_user_reply_post", userName, userId);
	}

	/**
	 * Uses call rather than require, so a refusal comes back as success false with the server's
	 * message instead of an exception. These requests carry no token and no paging.
	 */
	private ServiceResult<List<Topic>> userTopics(long moduleId, String method, String userName, String userId)
			throws Exception {
		Forum forum = getForum(moduleId);
		Map<String, Object> answer = call(forum, method, bytes(userName(forum, userName)), userId(forum, userId));
		ServiceResult<List<Topic>> result = new ServiceResult<>();
		result.success = isTrue(answer.get("result"));
		result.message = text(answer.get("result_text"));
		result.data = result.success ? topics(answer) : null;
		return result;
	}

	public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
		Forum forum = getForum(moduleId);
		// The query goes as UTF-8 bytes.
		return topics(require(forum, "search_topic", token(forum), bytes(query), page * pageSize,
				page * pageSize + pageSize - 1));
	}

	public ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
		Forum forum = getForum(moduleId);
		// The cached pages are dropped before the request, so they are fetched again even if the
		// server refuses.
		forum.subscribedTopics.clear();
		return action(call(forum, "subscribe_topic", token(forum), topicId));
	}

	public ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
		Forum forum = getForum(moduleId);
		// The cached pages are dropped before the request, so they are fetched again even if the
		// server refuses.
		forum.subscribedTopics.clear();
		return action(call(forum, "unsubscribe_topic", token(forum), topicId));
	}

	public ActionResult newTopic(long moduleId, String forumId, String subject, String body) throws Exception {
		Forum forum = getForum(moduleId);
		// A refusal comes back in the ActionResult instead of being thrown.
		return action(call(forum, "new_topic", token(forum), forumId, bytes(subject), bytes(body)));
	}

	public ServiceResult<ConversationList> getConversations(long moduleId, int page, int pageSize) throws Exception {
		// Unlike the other list calls, this one prepares the module itself, so it can be the first
		// call made for a forum.
		prepareModule(moduleId);
		Forum forum = getForum(moduleId);
		Map<String, Object> answer = call(forum, "get_conversations", token(forum), page * pageSize,
				page * pageSize + pageSize - 1);
		ServiceResult<ConversationList> result = new ServiceResult<>();
		result.success = isTrue(answer.get("result"));
		result.message = text(answer.get("result_text"));
		if (result.success) {
			result.data = new ConversationList();
			result.data.conversations = new ArrayList<>();
			// The "list" array is read only when the server reports success.
			for (Object o : (Object[]) answer.get("list")) {
				Map<String, Object> m = (Map<String, Object>) o;
				ConversationItem item = new ConversationItem();
				item.id = (String) m.get("conv_id");
				item.title = text(m.get("conv_subject"));
				item.author = (String) m.get("starter_id");
				item.users = (Map<String, Object>) m.get("participants");
				// Participants and the time are kept as the XML-RPC answer gives them.
				item.time = (Date) m.get("last_conv_time");
				result.data.conversations.add(item);
			}
		}
		return result;
	}

	public ActionResult newConversation(long moduleId, String[] recipients, String subject, String body)
			throws Exception {
		Forum forum = getForum(moduleId);
		// Each recipient name becomes a separate UTF-8 byte array within one array parameter.
		Object[] names = new Object[recipients.length];
		for (int i = 0; i < recipients.length; i++) {
			names[i] = bytes(recipients[i]);
		}
		return action(call(forum, "new_conversation", token(forum), names, bytes(subject), bytes(body)));
	}

	/** The page of a topic on the forum site. */
	public static String buildTopicUrl(Forum forum, String topicId, String title, String forumId,
			boolean isAnnouncement) {
		// Each run of characters outside a-z and 0-9 becomes one hyphen, so "Hello, World!" gives
		// "hello-world-" and non-ASCII letters turn into hyphens as well.
		String slug = title == null ? "" : title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
		// An announcement address leaves out the forum: url/announcement/7/slug, against
		// url/forum/3/topic/7/slug.
		return forum.url + (isAnnouncement ? "/announcement/" : "/forum/" + forumId + "/topic/") + topicId + "/" + slug;
	}

	/** The page of a topic row of the forum of moduleId. */
	public String buildTopicUrl(long moduleId, ForumListItem item) {
		return buildTopicUrl(getForum(moduleId), item.topicId, item.title, item.forumId, item.isAnnouncement);
	}

	/** The page of a conversation on the site of the forum of moduleId. */
	public String buildConversationUrl(long moduleId, ConversationItem item) {
		return getForum(moduleId).url + "/conversation/" + item.id;
	}

	/**
	 * A new client is built for each request from the forum's url and the User-Agent, and its
	 * answer must be a struct, because it is cast to a map.
	 */
	private Map<String, Object> call(Forum forum, String method, Object... params) throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL(forum.url));
		config.setUserAgent(userAgent);
		final XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		client.setTransportFactory(new XmlRpcSunHttpTransportFactory(client) {
			@Override
			public XmlRpcTransport getTransport() {
				return new XmlRpcSunHttpTransport(client) {
					@Override
					protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
						// The default headers are set first; the language header is then added
						// only when initialize supplied one.
						super.initHttpHeaders(request);
						if (languageCode != null) {
							setRequestHeader("Accept-Language", languageCode);
						}
					}
				};
			}
		});
		return (Map<String, Object>) client.execute(method, params);
	}

	/** A call whose refusal is a failure: throws with the server's message. */
	private Map<String, Object> require(Forum forum, String method, Object... params) throws Exception {
		Map<String, Object> answer = call(forum, method, params);
		// Anything other than Boolean.TRUE counts as a refusal, and the server's decoded message
		// goes into the exception as "method: text".
		if (!isTrue(answer.get("result"))) {
			throw new IOException(method + ": " + text(answer.get("result_text")));
		}
		return answer;
	}

	private static ActionResult action(Map<String, Object> answer) {
		ActionResult result = new ActionResult();
		result.success = isTrue(answer.get("result"));
		result.message = text(answer.get("result_text"));
		return result;
	}

	/**
	 * A refused answer yields an empty Session with no userId, which Forum.isSignedIn reads as a
	 * guest; because it is not null, prepareModule will not open the session again.
	 */
	private static Forum.Session session(Map<String, Object> answer, String token) {
		Forum.Session session = new Forum.Session();
		if (isTrue(answer.get("result"))) {
			session.userId = (String) answer.get("user_id");
			session.userName = text(answer.get("username"));
			session.token = token;
		}
		return session;
	}

	/**
	 * Every topic entry must carry reply_number, view_number and like_count, because they are
	 * unboxed into ints. The announcement, approval and most permission flags are not read and
	 * stay false.
	 */
	private static List<Topic> topics(Map<String, Object> answer) {
		List<Topic> list = new ArrayList<>();
		for (Object o : (Object[]) answer.get("topics")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Topic t = new Topic();
			t.forumId = (String) m.get("forum_id");
			t.topicId = (String) m.get("topic_id");
			t.title = text(m.get("topic_title"));
			t.topicAuthorName = text(m.get("topic_author_name"));
			t.postAuthorName = text(m.get("post_author_name"));
			t.lastReplyAuthorName = text(m.get("last_reply_author_name"));
			t.shortContent = text(m.get("short_content"));
			t.iconUrl = (String) m.get("icon_url");
			t.postTime = (Date) m.get("post_time");
			t.lastReplyTime = (Date) m.get("last_reply_time");
			t.replyCount = (Integer) m.get("reply_number");
			t.viewCount = (Integer) m.get("view_number");
			t.likeCount = (Integer) m.get("like_count");
			t.isSticky = isTrue(m.get("is_sticky"));
			t.isClosed = isTrue(m.get("is_closed"));
			t.isDeleted = isTrue(m.get("is_deleted"));
			t.isSubscribed = isTrue(m.get("is_subscribed"));
			t.canSubscribe = isTrue(m.get("can_subscribe"));
			t.hasNewPost = isTrue(m.get("new_post"));
			list.add(t);
		}
		return list;
	}

	private static String token(Forum forum) {
		// Guests and forums without a session send an empty token.
		return forum.session != null && forum.session.token != null ? forum.session.token : "";
	}

	/**
	 * An explicit name wins; otherwise the signed-in user's name is used, and for a guest the
	 * result is "".
	 */
	private static String userName(Forum forum, String userName) {
		return userName != null ? userName : forum.session != null && forum.session.userName != null
				? forum.session.userName : "";
	}

	/**
	 * An explicit id wins; otherwise the signed-in user's id is used, and for a guest the result
	 * is "".
	 */
	private static String userId(Forum forum, String userId) {
		return userId != null ? userId : forum.session != null && forum.session.userId != null
				? forum.session.userId : "";
	}

	/**
	 * Only a Boolean true counts; null, 1 or the string "true" are false.
	 */
	private static boolean isTrue(Object value) {
		return Boolean.TRUE.equals(value);
	}

	/**
	 * Null is sent as an empty byte array.
	 */
	private static byte[] bytes(String s) {
		return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Byte arrays are decoded as UTF-8, strings pass through and null stays null.
	 */
	private static String text(Object value) {
		return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : (String) value;
	}
}
