/*
 * Covers the feed data layer against the local feed server started before each test. It checks the
 * RSS, Atom and RDF fetchers on good, truncated and mismatched input, a full sync and what it
 * stores, per-module SQL and feed groups, and paging with the sort and hide-read settings. Sync
 * tests call syncAll, which waits for the sync manager to stop and then idles the main looper. UI
 * tests also call settle so list loads posted from background threads arrive. Counts follow the
 * served sample files: 8 items in module 1, 3 in module 2 and 2 in module 3, 13 in all.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.apostle.joshua.selman.messages.R;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.home.FeedArticleListFragment;
import app.json.FeedGroupJson;
import app.sync.parser.AtomFetcher;
import app.sync.parser.FetchResult;
import app.sync.parser.FetchResult.FetchStatus;
import app.sync.parser.RdfFetcher;
import app.sync.parser.RssFetcher;
import feeds.FeedSiteServer;

/** The feed data rules: parsers, sync against the feed-site stand-in, list selection, paging. */
@RunWith(RobolectricTestRunner.class)
public class FeedDataTest {
	private ApplicationContext app;

	@Before
	public void setUp() throws Exception {
		// start returns at once if this process already runs the server or the port is already
		// bound, so calling it before every test does not fail.
		FeedSiteServer.start();
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		FeedSiteServer.stop();
	}

	private static Feed feed(String link) {
		Feed feed = new Feed();
		feed.setLink(link);
		return feed;
	}

	/**
	 * Forces a sync of every feed, sleeps in 20 ms steps until it ends, then idles the main looper
	 * so its broadcast and posted results are delivered.
	 */
	private void syncAll() throws InterruptedException {
		app.syncManager.syncAll(true);
		while (app.syncManager.isRunning()) Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the list's background tasks have posted their results. */
	private static void settle() throws InterruptedException {
		// 100 rounds of idle plus a 20 ms sleep give background threads about two seconds to post.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void pullToRefreshSyncsTheModuleAndTheListReloads() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		FeedArticleListFragment list = (FeedArticleListFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.main_content_frame);
		settle();
		// Before any sync the first list is empty.
		assertEquals(View.VISIBLE, list.emptyView.getVisibility());
		list.onRefresh();
		while (app.syncManager.isRunning()) Thread.sleep(20);
		settle();
		assertEquals(View.VISIBLE, list.recyclerView.getVisibility());
		// Refreshing the list syncs module 1 only: its 8 items show (null adapter slots are
		// skipped), its navigation row reads News (8), and module 2 stays empty.
		assertEquals(8, list.adapter.getItems().stream().filter(i -> i != null).count());
		assertEquals(0, app.database.getModuleItems(2L, 50, 0).size());
		ListView nav = activity.findViewById(R.id.nav_list);
		assertEquals("News (8)", nav.getAdapter().getItem(1));

		activity.openModule("Media", 2L, "module-podcast", false, false);
		settle();
		FeedArticleListFragment media = (FeedArticleListFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.main_content_frame);
		media.onRefresh();
		// The toast appears at once, before the sync finishes.
		assertEquals(app.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
		while (app.syncManager.isRunning()) Thread.sleep(20);
		settle();
		assertEquals(3, media.adapter.getItems().stream().filter(i -> i != null).count());
		assertEquals("Sound Check (3)", nav.getAdapter().getItem(2));
	}

	@Test
	public void parsersReadGoodFeeds() {
		// The episode's enclosure, duration and publish time are parsed; the time is compared in
		// epoch milliseconds.
		FetchResult rss = new RssFetcher(app).fetch(feed(FeedSiteServer.BASE_URL + "podcast.xml"));
		assertEquals(FetchStatus.Success, rss.getStatus());
		assertEquals("Sound Check", rss.getFeed().getTitle());
		FeedItem episode = rss.getFeed().getFeedItems().get(0);
		assertEquals("http://localhost:8765/media/episode3.wav", episode.getEnclosureLink());
		assertEquals(Integer.valueOf(1000), episode.getEnclosureDuration());
		assertEquals(1717480800000L, episode.getPubDate().getTime());

		FetchResult atom = new AtomFetcher(app).fetch(feed(FeedSiteServer.BASE_URL + "science.xml"));
		assertEquals(3, atom.getFeed().getFeedItems().size());
		assertEquals("Surveys show new growth on three reefs.", atom.getFeed().getFeedItems().get(0).getDescription());
		assertEquals("http://localhost:8765/science/coral", atom.getFeed().getFeedItems().get(0).getLink());

		FetchResult rdf = new RdfFetcher(app).fetch(feed(FeedSiteServer.BASE_URL + "classic.xml"));
		assertEquals(2, rdf.getFeed().getFeedItems().size());
		assertEquals(1717315200000L, rdf.getFeed().getFeedItems().get(0).getPubDate().getTime());

		// Sending back the ETag from the first fetch makes the server answer 304, which the
		// fetcher reports as NoChange.
		Feed again = feed(FeedSiteServer.BASE_URL + "classic.xml");
		again.setETag(rdf.getFeed().getETag());
		assertEquals(FetchStatus.NoChange, new RdfFetcher(app).fetch(again).getStatus());
	}

	@Test
	public void parsersFailOnBrokenOrForeignFeeds() throws Exception {
		byte[] whole = Files.readAllBytes(Paths.get("stubs/feeds/site/tech.xml"));
		// Port 0 takes any free port; this server answers 200 with only the first 700 bytes of
		// tech.xml, a complete response holding cut-off XML.
		HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		broken.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 700);
			exchange.getResponseBody().write(whole, 0, 700);
			exchange.close();
		});
		broken.start();
		try {
			String truncated = "http://localhost:" + broken.getAddress().getPort() + "/tech.xml";
			assertEquals(FetchStatus.Failed, new RssFetcher(app).fetch(feed(truncated)).getStatus());
		} finally {
			broken.stop(0);
		}
		// Each fetcher also fails on another format's file, on audio bytes and on a 404.
		assertEquals(FetchStatus.Failed, new RssFetcher(app).fetch(feed(FeedSiteServer.BASE_URL + "science.xml")).getStatus());
		assertEquals(FetchStatus.Failed, new AtomFetcher(app).fetch(feed(FeedSiteServer.BASE_URL + "classic.xml")).getStatus());
		assertEquals(FetchStatus.Failed, new RdfFetcher(app).fetch(feed(FeedSiteServer.BASE_URL + "media/a.wav")).getStatus());
		assertEquals(FetchStatus.Failed, new RssFetcher(app).fetch(feed(FeedSiteServer.BASE_URL + "missing.xml")).getStatus());
	}

	@Test
	public void syncStoresNewItemsOnceAndBroadcasts() throws Exception {
		syncAll();
		assertEquals(8, app.database.getModuleItems(1L, 50, 0).size());
		assertEquals(3, app.database.getModuleItems(2L, 50, 0).size());
		assertEquals(2, app.database.getModuleItems(3L, 50, 0).size());
		FeedItem thumb = app.database.getAllItems(50, 0).stream().filter(i -> "tech-1".equals(i.getGuid())).findFirst().get();
		assertEquals("http://localhost:8765/images/threads.png", thumb.getThumbnail());
		// A finished sync broadcasts the app's sync action.
		assertEquals(app.syncAction, shadowOf(app).getBroadcastIntents().get(0).getAction());

		// Clearing every stored ETag makes the next sync download every feed in full, yet the
		// total stays 8+3+2 = 13, so repeated items are not stored twice.
		ContentValues v = new ContentValues();
		v.putNull("ETag");
		app.database.getWritableDatabase().update("Feed", v, null, null);
		syncAll();
		assertEquals(13, app.database.getAllItems(50, 0).size());
	}

	@Test
	public void aFeedSiteThatIsDownFailsOnlyThatFeed() throws Exception {
		ContentValues v = new ContentValues();
		// Nothing listens on port 1, so only the tech feed fails: module 1 keeps its 3 other
		// items, and 13 - 5 tech items leaves 8 stored overall.
		v.put("Link", "http://localhost:1/tech.xml");
		app.database.getWritableDatabase().update("Feed", v, "Guid = ?", new String[]{"feed-tech"});
		syncAll();
		assertEquals(3, app.database.getModuleItems(1L, 50, 0).size());
		assertEquals(8, app.database.getAllItems(50, 0).size());
	}

	@Test
	public void feedQueryRunsTheModuleSql() throws Exception {
		syncAll();
		// Module 5 selects its items through its own SQL; all three results mention Java in the
		// title or description.
		List<FeedItem> items = app.feedRepository.queryItems(app.database.getModule(5), 50, 0);
		assertEquals(3, items.size());
		for (FeedItem item : items) {
			assertTrue((item.getTitle() + item.getDescription()).contains("Java"));
		}
	}

	@Test
	public void feedGroupListsItsFeedsOfTwoModules() throws Exception {
		syncAll();
		// Module 4's JSON names its feeds, and its items come from the tech and podcast feeds
		// only: 5 + 3 = 8.
		FeedGroupJson group = new Gson().fromJson(app.database.getModule(4).getJsonData(), FeedGroupJson.class);
		List<FeedItem> items = app.database.getFeedGroupItems(group, 50, 0);
		assertEquals(8, items.size());
		for (FeedItem item : items) {
			assertTrue(item.getFeed().getGuid().equals("feed-tech") || item.getFeed().getGuid().equals("feed-podcast"));
		}
		// Marking group 4 read also marks the tech items read, leaving module 1 with its 3 items
		// from other feeds unread.
		app.database.markModuleRead(4L);
		assertEquals(0, app.database.getUnreadCount(4L));
		assertEquals(3, app.database.getUnreadCount(1L));
	}

	@Test
	public void pagesAreFiftyNewestFirstUntilAShortPage() {
		Feed tech = app.database.getFeeds().get(0);
		List<FeedItem> items = new ArrayList<>();
		// 120 items one minute apart, so Item 119 is the newest and Item 0 the oldest.
		for (int i = 0; i < 120; i++) {
			FeedItem item = new FeedItem();
			item.setFeed(tech);
			item.setGuid("g" + i);
			item.setTitle("Item " + i);
			item.setPubDate(new Date(1_700_000_000_000L + i * 60_000L));
			items.add(item);
		}
		assertEquals(120, app.database.insertItems(items));
		List<FeedItem> second = app.database.getModuleItems(1L, 50, 50);
		assertEquals(50, second.size());
		// Newest first, the page at offset 50 starts at Item 119 - 50 = Item 69, and offset 100
		// leaves a short page of 20 ending with Item 0.
		assertEquals("Item 69", second.get(0).getTitle());
		List<FeedItem> last = app.database.getModuleItems(1L, 50, 100);
		assertEquals(20, last.size());
		assertEquals("Item 0", last.get(19).getTitle());

		// Sort order 1 puts the oldest first; once Item 0 is marked read, hiding read items makes
		// Item 1 the first.
		app.settings.setSortOrder(1);
		assertEquals("Item 0", app.database.getAllItems(50, 0).get(0).getTitle());
		app.database.setRead(app.database.getAllItems(1, 0).get(0), true);
		app.settings.setHideRead(true);
		assertEquals("Item 1", app.database.getAllItems(50, 0).get(0).getTitle());
	}
}
