package com.appyet.metadata;

/**
 * Site-wide settings of the shipped configuration.
 */
public class MetadataSetting {
	public boolean IsAllowDelete;
	public boolean IsAllowPodcastDownload;
	public boolean IsAllowHideRead;
	public boolean IsAllowSwitchLayout;
	/** Dark theme when true, light otherwise. */
	public boolean IsDarkTheme;
}
