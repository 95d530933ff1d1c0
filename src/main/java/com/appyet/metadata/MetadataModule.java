package com.appyet.metadata;

import com.google.gson.JsonElement;

/**
 * A module of the shipped configuration; the database's Module rows are seeded from these.
 */
public class MetadataModule {
	public long Id;
	public String Guid;
	public String Name;
	/** Feed, Media, FeedGroup, FeedQuery, Download or Forum. */
	public String Type;
	public String Layout;
	/** Free JSON of the module: a FeedGroup's {"feeds": [feed Guids]}, a Forum's address. */
	public JsonElement JsonData;
}
