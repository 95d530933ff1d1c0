package com.appyet.metadata;

/**
 * A feed of a module in the shipped configuration.
 */
public class MetadataModuleFeed {
	public long Id;
	public long ModuleId;
	public String Guid;
	public String Title;
	public String Link;
	/** RSS, ATOM or RDF. */
	public String FeedType;
	public boolean IsAllowDelete;
}
