package com.appyet.data;

/**
 * A module row: one entry of the app's navigation (Feed, Media, FeedGroup, FeedQuery, Download, Forum).
 */
public class Module {
	private Long moduleId;
	private String guid;
	private String name;
	private String type;
	private String layout;
	private String jsonData;

	public Long getModuleId() {
		return moduleId;
	}

	public void setModuleId(Long moduleId) {
		this.moduleId = moduleId;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** Layout name as applyLayout knows it (GRID, LIST, CARD_FLAT, ...); empty means the default. */
	public String getLayout() {
		return layout;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	/** The module's JSON data (a FeedGroup's feeds, a Forum's address). */
	public String getJsonData() {
		return jsonData;
	}

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}
}
