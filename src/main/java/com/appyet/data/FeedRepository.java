package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Feed lookups shared by the lists (filled by the list that loads last) and the FeedQuery modules'
 * queries from the metadata.
 */
public class FeedRepository {
	/** Metadata entry of each feed id (the first one with the feed's Guid); missing means delete is allowed. */
	public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<>();
	public Hashtable<Long, Feed> feedsById = new Hashtable<>();
	public List<Feed> feeds;
	private final ApplicationContext app;
	/** SQL condition of each FeedQuery module, by module Guid. */
	private final Map<String, String> queries = new HashMap<>();

	public FeedRepository(ApplicationContext app) {
		this.app = app;
	}

	/** The metadata SQL of a FeedQuery module (matched by Guid and module Id), or null. */
	public synchronized String getQuery(Module module) {
		if (!queries.containsKey(module.getGuid())) {
			String query = null;
			for (MetadataModule m : app.metadata.MetadataModules) {
				if (m.Guid.equals(module.getGuid())) {
					for (MetadataModuleFeedSql sql : app.metadata.MetadataModuleFeedSqls) {
						if (query == null && sql.ModuleId == m.Id) query = sql.Query;
					}
				}
			}
			queries.put(module.getGuid(), query);
		}
		return queries.get(module.getGuid());
	}

	/** The items a FeedQuery module's SQL selects, run as given; empty when the module has none. */
	public List<FeedItem> queryItems(Module module, long limit, long offset) {
		String query = getQuery(module);
		return query == null ? new ArrayList<>() : app.database.getItemsWhere(query, null, limit, offset);
	}

	public synchronized void clearCache() {
		queries.clear();
		feeds = null;
	}
}
