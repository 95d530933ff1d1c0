package com.appyet.manager;

/**
 * Remembers which module the user has open, so that navigation can mark it.
 */
public class ModuleManager {
	private long currentModuleId = -1;

	public void setCurrentModule(long moduleId) {
		currentModuleId = moduleId;
	}

	public long getCurrentModuleId() {
		return currentModuleId;
	}
}
