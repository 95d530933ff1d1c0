package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.Database;
import com.appyet.data.FeedRepository;
import com.appyet.manager.AnalyticsManager;
import com.appyet.manager.AppSettings;
import com.appyet.manager.BottomBarController;
import com.appyet.manager.MediaManager;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.SyncManager;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import app.core.data.forum.ForumAuth;
import app.core.data.forum.ForumSettings;
import app.core.data.forum.ForumState;
import app.core.service.ForumService;

/**
 * The application: creates the app's services once and hands them to the screens.
 */
public class ApplicationContext extends Application {
	/** Broadcast action sent when a sync is done. */
	public final String syncAction = "com.appyet.sync";
	/** No purchase exists in this app, so ads stay on (their slots show as placeholders). */
	public boolean adsDisabled = false;
	/** Feed item id of the media item that the player plays, or null. */
	public Long playingItemId;
	/** Play state of that item (see MediaManager). */
	public int playState;
	public RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();

	public Metadata metadata;
	public Settings settings;
	public AppSettings appSettings;
	public ThemeManager themeManager;
	public Database database;
	public FeedRepository feedRepository;
	public SyncManager syncManager;
	public MediaManager mediaManager;
	public ModuleManager moduleManager;
	public BottomBarController bottomBar;
	public AnalyticsManager analytics;
	public ForumService forumService;
	public ForumState forumState;
	public ForumAuth forumAuth;
	public ForumSettings forumSettings;

	@Override
	public void onCreate() {
		super.onCreate();
		// Avatars load through Fresco's Java pipeline; its native decoders are not needed.
		Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).build(), null, false);
		metadata = Metadata.load(this);
		settings = new Settings(this);
		appSettings = new AppSettings(this);
		themeManager = new ThemeManager(this);
		database = new Database(this);
		feedRepository = new FeedRepository(this);
		syncManager = new SyncManager(this);
		mediaManager = new MediaManager(this);
		moduleManager = new ModuleManager();
		bottomBar = new BottomBarController();
		analytics = new AnalyticsManager();
		forumState = new ForumState();
		forumAuth = new ForumAuth(this);
		forumSettings = new ForumSettings(this);
		forumService = new ForumService(this);
	}

	/** 0 while no sync runs. */
	public int getSyncState() {
		return syncManager.isRunning() ? 1 : 0;
	}

	/** Drops cached list data so that the next load reads the database again. */
	public void clearCache() {
		feedRepository.clearCache();
	}

	/** The screens start activities (sign-in, search) through the application: in a task of their own. */
	@Override
	public void startActivity(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		super.startActivity(intent);
	}

	public void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
