/*
 * SQLiteOpenHelper over three tables. Module and Feed rows are written once from app.metadata when
 * the file is created, and FeedItem rows arrive from sync through insertItems. Every paged item
 * list goes through listItems, which adds the hide-read filter, the sort order and offset/limit
 * paging. It then calls readItems, which maps each row to a FeedItem linked in memory to its Feed.
 * State changes are per-row flag updates through setFlag, and the batch versions share one
 * transaction.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.json.FeedGroupJson;

/**
 * The app's SQLite store: modules and feeds (seeded from the metadata on first start) and the
 * synced items. Lists leave deleted items out, and read ones while the hide-read setting is on.
 */
public class Database extends SQLiteOpenHelper {
	private static final String NAME = "appdata.db";
	private static final String NOT_DELETED = "IsDeleted = 0";
	/**
	 * Takes one ? that is bound to the module id.
	 */
	private static final String FEEDS_OF_MODULE = "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";
	private final ApplicationContext app;

	public Database(ApplicationContext app) {
		// Schema version 1. The tables are built in onCreate when the file is first opened.
		super(app, NAME, null, 1);
		this.app = app;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// ModuleId and FeedId are set from the metadata ids rather than generated, while FeedItem
		// ids are AUTOINCREMENT.
		db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT UNIQUE, Name TEXT, Type TEXT,"
				+ " Layout TEXT, JsonData TEXT, IsSubscribed INTEGER NOT NULL DEFAULT 1)");
		db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER NOT NULL, Guid TEXT UNIQUE,"
				+ " Title TEXT, Link TEXT, ImageLink TEXT, FeedType TEXT, ETag TEXT)");
		// UNIQUE (FeedId, Guid) is what lets insertItems skip a repeated item. SQLite treats NULLs
		// as distinct, so items with no Guid are never skipped.
		db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER NOT NULL,"
				+ " Guid TEXT, Title TEXT, Link TEXT, Description TEXT, PubDate INTEGER, Thumbnail TEXT,"
				+ " EnclosureLink TEXT, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER,"
				+ " IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0,"
				+ " IsDeleted INTEGER NOT NULL DEFAULT 0, UNIQUE (FeedId, Guid))");
		// Runs lazily on the first getReadableDatabase or getWritableDatabase call, so
		// app.metadata must already be loaded. insertOrThrow aborts creation on a duplicate id or
		// Guid.
		for (MetadataModule m : app.metadata.MetadataModules) {
			ContentValues v = new ContentValues();
			v.put("ModuleId", m.Id);
			v.put("Guid", m.Guid);
			v.put("Name", m.Name);
			v.put("Type", m.Type);
			v.put("Layout", m.Layout);
			// Stored as text, which markModuleRead and getUnreadCount parse with Gson for
			// FeedGroup modules.
			v.put("JsonData", m.JsonData == null ? null : m.JsonData.toString());
			db.insertOrThrow("Module", null, v);
		}
		for (MetadataModuleFeed f : app.metadata.MetadataModuleFeeds) {
			ContentValues v = new ContentValues();
			v.put("FeedId", f.Id);
			v.put("ModuleId", f.ModuleId);
			v.put("Guid", f.Guid);
			v.put("Title", f.Title);
			v.put("Link", f.Link);
			v.put("FeedType", f.FeedType);
			db.insertOrThrow("Feed", null, v);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// Modules

	/** The subscribed modules, in metadata order. */
	public List<Module> getModules() {
		return readModules("IsSubscribed = 1", new String[0]);
	}

	public Module getModule(long moduleId) {
		// ModuleId is the primary key, so the list holds at most one module; the result is null
		// when none matches.
		List<Module> modules = readModules("ModuleId = ?", args(moduleId));
		return modules.isEmpty() ? null : modules.get(0);
	}

	public void setModuleSubscribed(long moduleId, boolean subscribed) {
		ContentValues v = new ContentValues();
		// The boolean is stored as 1 or 0, which matches the IsSubscribed = 1 filter in getModules
		// and the IsSubscribed = 0 filter in cleanUp.
		v.put("IsSubscribed", subscribed);
		getWritableDatabase().update("Module", v, "ModuleId = ?", args(moduleId));
	}

	/** Drops the items of unsubscribed modules' feeds. */
	public void cleanUp() {
		// Rows are removed outright rather than flagged, so their guids no longer appear in
		// getItemGuids.
		getWritableDatabase().delete("FeedItem",
				"FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0))", null);
	}

	private List<Module> readModules(String where, String[] args) {
		List<Module> modules = new ArrayList<>();
		try (Cursor c = getReadableDatabase().query("Module", null, where, args, null, null, "ModuleId")) {
			while (c.moveToNext()) {
				Module m = new Module();
				m.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
				m.setGuid(str(c, "Guid"));
				m.setName(str(c, "Name"));
				m.setType(str(c, "Type"));
				// A layout the user picked in Settings overrides the stored Layout column, which
				// serves only as the fallback.
				m.setLayout(app.settings.getModuleLayout(m.getModuleId(), str(c, "Layout")));
				m.setJsonData(str(c, "JsonData"));
				modules.add(m);
			}
		}
		return modules;
	}

	// Feeds

	public List<Feed> getFeeds() {
		List<Feed> feeds = new ArrayList<>();
		try (Cursor c = getReadableDatabase().query("Feed", null, null, null, null, null, "FeedId")) {
			while (c.moveToNext()) {
				Feed f = new Feed();
				f.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
				f.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
				f.setGuid(str(c, "Guid"));
				f.setTitle(str(c, "Title"));
				f.setLink(str(c, "Link"));
				f.setImageLink(str(c, "ImageLink"));
				f.setETag(str(c, "ETag"));
				String type = str(c, "FeedType");
				// valueOf needs the stored text to match an enum constant name exactly; any other
				// text throws IllegalArgumentException.
				f.setFeedType(type == null ? null : Feed.FeedTypeEnum.valueOf(type));
				feeds.add(f);
			}
		}
		return feeds;
	}

	public void setFeedETag(long feedId, String eTag) {
		ContentValues v = new ContentValues();
		v.put("ETag", eTag);
		getWritableDatabase().update("Feed", v, "FeedId = ?", args(feedId));
	}

	// Item lists (newest first unless the sort setting says oldest first)

	public List<FeedItem> getAllItems(long limit, long offset) {
		return listItems(NOT_DELETED, new String[0], limit, offset);
	}

	public List<FeedItem> getModuleItems(Long moduleId, long limit, long offset) {
		return listItems(NOT_DELETED + " AND " + FEEDS_OF_MODULE, args(moduleId), limit, offset);
	}

	public List<FeedItem> getFeedGroupItems(FeedGroupJson group, long limit, long offset) {
		// Binds one ? per feed guid in the group, in the group's list order.
		return listItems(NOT_DELETED + " AND " + feedsOfGroup(group), group.feeds.toArray(new String[0]), limit, offset);
	}

	public List<FeedItem> searchItems(String term, long limit, long offset) {
		// The % on both sides matches the term anywhere in Title or Description. SQLite's LIKE
		// ignores case for ASCII letters.
		String like = "%" + term + "%";
		return listItems(NOT_DELETED + " AND (Title LIKE ? OR Description LIKE ?)", new String[]{like, like}, limit, offset);
	}

	/** Items matching an SQL condition, run as given; when ids is not null, only items with those ids. */
	public List<FeedItem> getItemsWhere(String where, List<Long> ids, long limit, long offset) {
		if (ids == null) {
			return listItems(where, new String[0], limit, offset);
		}
		// The caller's condition is wrapped in parentheses so an OR inside it cannot bind with the
		// id filter. Three ids give FeedItemId IN (?,?,?).
		return listItems("(" + where + ") AND FeedItemId IN (" + marks(ids.size()) + ")", args(ids.toArray()), limit, offset);
	}

	/** The stored state of the given items (nulls and preview items skipped), deleted ones included. */
	public List<FeedItem> getLatestItems(List<FeedItem> items) {
		List<Object> ids = new ArrayList<>();
		for (FeedItem item : items) {
			if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) ids.add(item.getFeedItemId());
		}
		// With no ids left, the query is skipped, which avoids an IN list with zero placeholders.
		if (ids.isEmpty()) return new ArrayList<>();
		// There is no order and no limit, so rows come back in no requested order, and neither
		// hide-read nor the sort setting applies.
		return readItems("FeedItemId IN (" + marks(ids.size()) + ")", args(ids.toArray()), null, null);
	}

	private List<FeedItem> listItems(String where, String[] args, long limit, long offset) {
		// The parentheses keep an OR in the incoming clause, such as the Title/Description test in
		// searchItems, grouped before IsRead = 0 is added.
		if (app.settings.isHideRead()) where = "(" + where + ") AND IsRead = 0";
		// FeedItemId breaks ties between items with the same PubDate, so paging stays stable. Any
		// sort value other than 1 means newest first.
		String order = app.settings.getSortOrder() == 1 ? "PubDate ASC, FeedItemId ASC" : "PubDate DESC, FeedItemId DESC";
		// SQLite reads "offset,limit" as skip, then count. For example, offset 40 and limit 20
		// give "40,20", which returns rows 41 to 60.
		return readItems(where, args, order, offset + "," + limit);
	}

	private List<FeedItem> readItems(String where, String[] args, String order, String limit) {
		Map<Long, Feed> feeds = new HashMap<>();
		// All feeds are loaded into a map once per call, so each row's FeedId resolves to its Feed
		// without an SQL join. An unknown FeedId gives a null feed.
		for (Feed f : getFeeds()) feeds.put(f.getFeedId(), f);
		List<FeedItem> items = new ArrayList<>();
		try (Cursor c = getReadableDatabase().query("FeedItem", null, where, args, null, null, order, limit)) {
			while (c.moveToNext()) {
				FeedItem i = new FeedItem();
				i.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
				i.setFeed(feeds.get(c.getLong(c.getColumnIndexOrThrow("FeedId"))));
				i.setGuid(str(c, "Guid"));
				i.setTitle(str(c, "Title"));
				i.setLink(str(c, "Link"));
				i.setDescription(str(c, "Description"));
				// lng keeps SQL NULL as null, so a missing date, duration or position is not read
				// as 0.
				Long pubDate = lng(c, "PubDate");
				i.setPubDate(pubDate == null ? null : new Date(pubDate));
				i.setThumbnail(str(c, "Thumbnail"));
				i.setEnclosureLink(str(c, "EnclosureLink"));
				Long duration = lng(c, "EnclosureDuration");
				i.setEnclosureDuration(duration == null ? null : duration.intValue());
				Long position = lng(c, "EnclosureCurrentPosition");
				i.setEnclosureCurrentPosition(position == null ? null : position.intValue());
				i.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) != 0);
				i.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) != 0);
				i.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) != 0);
				items.add(i);
			}
		}
		return items;
	}

	// Item state

	public void setRead(FeedItem item, boolean read) {
		setFlag("IsRead", item.getFeedItemId(), read);
	}

	public void setStar(long feedItemId, boolean star) {
		setFlag("IsStar", feedItemId, star);
	}

	public void setDeleted(FeedItem item, boolean deleted) {
		setFlag("IsDeleted", item.getFeedItemId(), deleted);
	}

	/** Deletes (or, with false, restores) the items; returns how many rows changed. */
	public int setItemsDeleted(List<FeedItem> items, boolean deleted) {
		// setFlag opens the same writable database, so its updates run inside this transaction and
		// are committed together.
		SQLiteDatabase db = getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try {
			for (FeedItem item : items) {
				// count adds the rows each update changed, so an id with no matching row adds 0.
				if (item != null) count += setFlag("IsDeleted", item.getFeedItemId(), deleted);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	public void setEnclosurePosition(long feedItemId, int position) {
		ContentValues v = new ContentValues();
		v.put("EnclosureCurrentPosition", position);
		getWritableDatabase().update("FeedItem", v, "FeedItemId = ?", args(feedItemId));
	}

	/** Marks the items of a Feed or Media module's feeds read, or of a FeedGroup's feeds. */
	public void markModuleRead(Long moduleId) {
		Module module = getModule(moduleId);
		ContentValues v = new ContentValues();
		v.put("IsRead", true);
		// For a FeedGroup, the feeds are chosen by the guids listed in its JsonData rather than by
		// ModuleId.
		if ("FeedGroup".equals(module.getType())) {
			FeedGroupJson group = new Gson().fromJson(module.getJsonData(), FeedGroupJson.class);
			getWritableDatabase().update("FeedItem", v, feedsOfGroup(group), group.feeds.toArray(new String[0]));
		} else {
			// The clause has no IsDeleted filter, so deleted items of those feeds are marked as
			// well.
			getWritableDatabase().update("FeedItem", v, FEEDS_OF_MODULE, args(moduleId));
		}
	}

	public void markItemsRead(List<FeedItem> items) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (FeedItem item : items) {
				if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
					setFlag("IsRead", item.getFeedItemId(), true);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Marks read the items a FeedQuery module's SQL condition selects (run as given). */
	public void markReadByQuery(String query) {
		ContentValues v = new ContentValues();
		v.put("IsRead", true);
		// The condition is run with no bind arguments, so it cannot contain ? placeholders.
		getWritableDatabase().update("FeedItem", v, query, null);
	}

	/** Unread items a module lists: its feeds' (Feed, Media), its group's, or its query's; 0 for others. */
	public int getUnreadCount(Long moduleId) {
		Module module = getModule(moduleId);
		String where;
		// Starts empty so the FeedQuery branch binds nothing. Because it has length 0, the
		// toArray(args) call below allocates a new array sized to the guid count.
		String[] args = new String[0];
		if (module == null) {
			return 0;
		} else if ("Feed".equals(module.getType()) || "Media".equals(module.getType())) {
			where = NOT_DELETED + " AND " + FEEDS_OF_MODULE;
			args = args(moduleId);
		} else if ("FeedGroup".equals(module.getType())) {
			FeedGroupJson group = new Gson().fromJson(module.getJsonData(), FeedGroupJson.class);
			where = NOT_DELETED + " AND " + feedsOfGroup(group);
			args = group.feeds.toArray(args);
		} else if ("FeedQuery".equals(module.getType()) && app.feedRepository.getQuery(module) != null) {
			where = "(" + app.feedRepository.getQuery(module) + ")";
		} else {
			return 0;
		}
		try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM FeedItem WHERE " + where + " AND IsRead = 0", args)) {
			// COUNT(*) returns a single row, and the 0 fallback covers a cursor that cannot move
			// to it.
			return c.moveToFirst() ? c.getInt(0) : 0;
		}
	}

	// Sync

	/** Guids of a feed's stored items, deleted ones included, so that deleted items stay away. */
	public Set<String> getItemGuids(long feedId) {
		Set<String> guids = new HashSet<>();
		// Reads only the Guid column of the feed's rows, whatever their IsDeleted flag.
		try (Cursor c = getReadableDatabase().query("FeedItem", new String[]{"Guid"}, "FeedId = ?", args(feedId), null, null, null)) {
			while (c.moveToNext()) guids.add(c.getString(0));
		}
		return guids;
	}

	/** Stores items of their feeds (an item whose feed already holds its Guid is skipped); returns how many were stored. */
	public int insertItems(List<FeedItem> items) {
		SQLiteDatabase db = getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try {
			for (FeedItem i : items) {
				ContentValues v = new ContentValues();
				// Each item must carry its Feed, which supplies the FeedId.
				v.put("FeedId", i.getFeed().getFeedId());
				v.put("Guid", i.getGuid());
				v.put("Title", i.getTitle());
				v.put("Link", i.getLink());
				v.put("Description", i.getDescription());
				v.put("PubDate", i.getPubDate() == null ? null : i.getPubDate().getTime());
				v.put("Thumbnail", i.getThumbnail());
				v.put("EnclosureLink", i.getEnclosureLink());
				v.put("EnclosureDuration", i.getEnclosureDuration());
				// CONFLICT_IGNORE returns -1 when the (FeedId, Guid) pair already exists, so a
				// duplicate keeps its old FeedItemId and is not counted. For example, 5 items of
				// which 2 are already stored give a count of 3.
				long id = db.insertWithOnConflict("FeedItem", null, v, SQLiteDatabase.CONFLICT_IGNORE);
				if (id != -1) {
					i.setFeedItemId(id);
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	// Helpers

	private int setFlag(String column, long feedItemId, boolean value) {
		ContentValues v = new ContentValues();
		v.put(column, value);
		// Returns the number of rows updated: 1 when the id exists and 0 otherwise, since
		// FeedItemId is the primary key.
		return getWritableDatabase().update("FeedItem", v, "FeedItemId = ?", args(feedItemId));
	}

	private static String feedsOfGroup(FeedGroupJson group) {
		// Matches feeds by Guid with one placeholder per group entry. Two guids give FeedId IN
		// (SELECT FeedId FROM Feed WHERE Guid IN (?,?)).
		return "FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (" + marks(group.feeds.size()) + "))";
	}

	private static String marks(int count) {
		// marks(3) gives "?,?,?".
		return TextUtils.join(",", Collections.nCopies(count, "?"));
	}

	private static String[] args(Object... values) {
		String[] args = new String[values.length];
		// Each value becomes its String.valueOf text for binding, so 7L becomes "7".
		for (int i = 0; i < values.length; i++) args[i] = String.valueOf(values[i]);
		return args;
	}

	private static String str(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	private static Long lng(Cursor c, String column) {
		int index = c.getColumnIndexOrThrow(column);
		return c.isNull(index) ? null : c.getLong(index);
	}
}
