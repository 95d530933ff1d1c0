/*
 * Keeps each module's forum tree on the device in one table, one row per forum, and returns it in
 * the order it was saved. saveSubForums replaces a module's rows inside a transaction, and
 * loadSubForums reads them back, ordered by Position. ForumService calls these when it loads,
 * stores or clears a forum tree.
 */
package app.core.data.forum;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;
import java.util.List;

/**
 * The forum trees kept on the device, so that a forum opens without asking its server.
 */
public class ForumDatabase extends SQLiteOpenHelper {

	public ForumDatabase(Context context) {
		// Schema version 1 of the "forum.db" file; the helper calls onCreate only when that file
		// does not exist yet.
		super(context, "forum.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// ModuleId groups a tree's rows, Position is the index in the saved list, and Updated
		// repeats the same save time on every row of one save.
		db.execSQL("CREATE TABLE StoredForum (ModuleId INTEGER, Position INTEGER, ForumId TEXT, ParentId TEXT,"
				+ " Title TEXT, Url TEXT, LogoUrl TEXT, IsRootForum INTEGER, IsProtected INTEGER, IsRead INTEGER,"
				+ " Updated INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Adds the module's stored forums to list; returns when they were stored, or null if none are. */
	public Date loadSubForums(long moduleId, List<SubForum> list) {
		// Stays null when the module has no rows, which tells the caller that nothing is stored.
		Date updated = null;
		try (Cursor c = getReadableDatabase().rawQuery("SELECT ForumId, ParentId, Title, Url, LogoUrl, IsRootForum,"
				+ " IsProtected, IsRead, Updated FROM StoredForum WHERE ModuleId = ? ORDER BY Position",
				new String[] {String.valueOf(moduleId)})) {
			while (c.moveToNext()) {
				SubForum f = new SubForum();
				f.id = c.getString(0);
				f.parentId = c.getString(1);
				f.title = c.getString(2);
				f.url = c.getString(3);
				f.logoUrl = c.getString(4);
				f.isRootForum = c.getInt(5) == 1;
				f.isProtected = c.getInt(6) == 1;
				// The IsRead column holds the saved hasNewPost flag, 1 or 0, mirroring
				// saveSubForums.
				f.hasNewPost = c.getInt(7) == 1;
				// Every row of one save carries the same time, so keeping the last row's value
				// gives the time of the save.
				updated = new Date(c.getLong(8));
				list.add(f);
			}
		}
		return updated;
	}

	/**
	 * Replaces the module's stored tree with list; updated must not be null because its time is
	 * written into every row.
	 */
	public void saveSubForums(long moduleId, List<SubForum> list, Date updated) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// The old rows are removed inside the same transaction, so a failed insert leaves the
			// previous tree in place.
			deleteSubForums(moduleId);
			for (int i = 0; i < list.size(); i++) {
				SubForum f = list.get(i);
				ContentValues v = new ContentValues();
				v.put("ModuleId", moduleId);
				// The list index goes into Position, so a tree saved as A, A1, B comes back in
				// that order.
				v.put("Position", i);
				v.put("ForumId", f.id);
				v.put("ParentId", f.parentId);
				v.put("Title", f.title);
				v.put("Url", f.url);
				v.put("LogoUrl", f.logoUrl);
				v.put("IsRootForum", f.isRootForum ? 1 : 0);
				v.put("IsProtected", f.isProtected ? 1 : 0);
				v.put("IsRead", f.hasNewPost ? 1 : 0);
				v.put("Updated", updated.getTime());
				db.insert("StoredForum", null, v);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void deleteSubForums(long moduleId) {
		getWritableDatabase().delete("StoredForum", "ModuleId = ?", new String[] {String.valueOf(moduleId)});
	}
}
