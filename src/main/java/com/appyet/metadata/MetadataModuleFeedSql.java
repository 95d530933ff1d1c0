package com.appyet.metadata;

/**
 * The query of a FeedQuery module: an SQL condition over the FeedItem table's columns.
 */
public class MetadataModuleFeedSql {
	public long ModuleId;
	public String Query;
}
