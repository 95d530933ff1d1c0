package app.json;

import java.util.List;

/**
 * JSON data of a FeedGroup module: the Guids of the feeds it lists, from any module.
 */
public class FeedGroupJson {
	public List<String> feeds;
}
