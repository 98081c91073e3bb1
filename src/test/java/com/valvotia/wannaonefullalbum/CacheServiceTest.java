/*
 * Tests the audio cache service together with the services it starts. Audio comes from an
 * in-process HTTP server with three endpoints: a normal MP3, one answered as HTML, and one that
 * stalls after its first 1000 bytes. The test catches service starts that the shadow application
 * recorded and starts them itself, keeping one instance per class. `settle` then runs each
 * IntentService's own looper and the main looper, repeating until no new service starts. Static
 * singletons are reset before each test, so the broadcast manager and the cache registry begin
 * empty.
 */
package com.valvotia.wannaonefullalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService with the services it starts, driven by intents and its bound API; downloads
 * come from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
	/**
	 * Every extra name used with the cache service begins with this prefix.
	 */
	private static final String					EXTRA		= "com.valvotia.wannaonefullalbum.extra.";
	/**
	 * The body served for every download: 5000 bytes, all set to 7 in setUp, so a cached file can
	 * be compared byte for byte.
	 */
	private static final byte[]					AUDIO		= new byte[5000];
	private final Application					app			= RuntimeEnvironment.getApplication();
	private final List<Intent>					heard		= new ArrayList<>();
	/**
	 * One service instance per class, reused for later starts the way the system reuses a running
	 * service.
	 */
	private final Map<Class<?>, Service>		started		= new HashMap<>();
	/**
	 * Every start intent delivered by startServices, so a test can check whether anything was
	 * started.
	 */
	private final List<Intent>					starts		= new ArrayList<>();
	/**
	 * Holds the slow endpoint after its first 1000 bytes until counted down; tearDown counts it
	 * down so a stalled server thread is freed.
	 */
	private final CountDownLatch				release		= new CountDownLatch(1);
	private HttpServer							server;
	/**
	 * The server's base URL, including the port actually bound.
	 */
	private String								base;
	/**
	 * The Accept header of the most recent request, checked after a download.
	 */
	private String								accept;
	private ServiceController<AudioCacheService>
												controller;
	private AudioCacheService					service;
	/**
	 * Start ids increase across every start command in a test, whether sent directly or through
	 * startServices.
	 */
	private int									startId;

	@Before
	public void setUp() throws IOException {
		Arrays.fill(AUDIO, (byte) 7);
		// Clears the broadcast manager singleton, so a new one is made for this test's application
		// and no receivers remain from earlier tests.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Empties the static registry of cache maps so one test's entries cannot show up in the
		// next.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// Port 0 lets the system pick a free port; the base URL is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", ex -> answer(ex, "audio/mpeg", false));
		server.createContext("/page.mp3", ex -> answer(ex, "text/html; charset=utf-8", false));
		server.createContext("/slow.mp3", ex -> answer(ex, "audio/mpeg", true));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		// Listens to the cache service's broadcasts and also to the downloader's own, so a test
		// can tell which side reported a result.
		for (String a : new String[] { AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
		        AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
		        AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED,
		        AudioCacheService.BROADCAST_STATUS_CHANGE, FileDownloader.BROADCAST_CANCELLED,
		        FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_DOWNLOADED })
			filter.addAction(a);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		// Each test begins with a created cache service.
		startCacheService();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	/**
	 * Runs on the server's thread for every request, and records the request's Accept header for
	 * the tests.
	 */
	private void answer(HttpExchange ex, String type, boolean slow) throws IOException {
		accept = ex.getRequestHeaders().getFirst("Accept");
		ex.getResponseHeaders().add("Content-Type", type);
		// A length of 0 makes the server send a chunked body of open length, so the slow reply can
		// stall partway; the others declare the full 5000 bytes.
		ex.sendResponseHeaders(200, slow ? 0 : AUDIO.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(AUDIO, 0, 1000);
			// Flushing pushes the first 1000 bytes to the client before the slow reply waits.
			out.flush();
			if (slow)
				release.await(5, TimeUnit.SECONDS);
			out.write(AUDIO, 1000, AUDIO.length - 1000);
		} catch (InterruptedException e) {
			// The handler may throw only IOException, so an interrupted wait is wrapped.
			throw new IOException(e);
		}
	}

	private void startCacheService() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	/** Starts the services the app asked for, as the system would, without waiting for them. */
	@SuppressWarnings("unchecked")
	private boolean startServices() throws Exception {
		boolean any = false;
		// Drains the queue of recorded service starts; `any` becomes true after each start
		// handled, so the result says whether anything was started.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; any = true) {
			// The service class is taken from the intent's component name.
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
			if (!started.containsKey(cls))
				started.put(cls, Robolectric.buildService(cls, i).create().get());
			started.get(cls).onStartCommand(i, 0, ++startId);
			starts.add(i);
		}
		return any;
	}

	/** Runs started services and their workers and delivers the broadcasts, until all is quiet. */
	private void settle() throws Exception {
		do {
			// An IntentService handles its work on its own looper, read here from the private
			// mServiceLooper field, so each looper is idled by hand.
			for (Service s : started.values())
				if (s instanceof IntentService)
					shadowOf((Looper) ReflectionHelpers.getField(s, "mServiceLooper")).idle();
			// The main looper delivers the broadcasts the workers posted.
			shadowOf(Looper.getMainLooper()).idle();
		} while (startServices());
	}

	private void await(BooleanSupplier done) throws Exception {
		// Polls for up to 500 × 10 ms = 5 s, idling the main looper each time so broadcasts posted
		// from other threads are delivered.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition never held within the polling window.
		assertTrue(done.getAsBoolean());
	}

	private Intent cacheIntent(String action, String url) {
		return new Intent(action).putExtra(EXTRA + "FROM_URI", url);
	}

	/**
	 * For status changes the STATUS extra is returned; for all other actions, the FROM_URI extra.
	 */
	private List<String> heard(String action) {
		List<String> found = new ArrayList<>();
		for (Intent i : heard)
			if (i.getAction().equals(action))
				found.add(action.equals(AudioCacheService.BROADCAST_STATUS_CHANGE) ? i.getStringExtra(EXTRA + "STATUS")
				        : i.getStringExtra(EXTRA + "FROM_URI"));
		return found;
	}

	/**
	 * The most recent broadcast with the action, or null if there was none.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent i : heard)
			if (i.getAction().equals(action))
				found = i;
		return found;
	}

	private String download(String url) throws Exception {
		// The PendingIntent wraps a broadcast named "test.AUTOPLAY", so the test can see whether
		// the service fired it when the download finished.
		Intent autoplay = new Intent("test.AUTOPLAY");
		service.onStartCommand(cacheIntent(AudioCacheService.ACTION_DOWNLOAD, url).putExtra(EXTRA + "AUTOPLAY", true)
		        .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, autoplay, PendingIntent.FLAG_IMMUTABLE)),
		        0, ++startId);
		// Settling runs the download started by the service, and any further starts, until all is
		// quiet.
		settle();
		// The returned path is where the URL maps in the selected cache, whether or not a file
		// exists there.
		return service.getCachePath(url);
	}

	@Test
	public void downloadLandsInCacheAndFiresAutoplay() throws Exception {
		String url = base + "/song.mp3";
		File file = new File(download(url));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		// Cached files are kept under the app's files directory, in audio_cache.
		assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
		// The download requested any audio type.
		assertEquals("audio/*", accept);
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard(AudioCacheService.BROADCAST_STATUS_CHANGE));
		assertEquals(Arrays.asList(url), heard(AudioCacheService.BROADCAST_DOWNLOADING));
		assertEquals(Arrays.asList(url), heard(AudioCacheService.BROADCAST_DOWNLOADED));
		assertTrue(service.isCached(url));
		// Local broadcasts go through the broadcast manager, so the first broadcast recorded on
		// the application is the autoplay intent.
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// The service leaves the foreground once the download is over.
		assertTrue(shadowOf(service).isForegroundStopped());

		// Once cached, a second request only says so and leaves the foreground.
		starts.clear();
		download(url);
		assertEquals(Arrays.asList(url), heard(AudioCacheService.BROADCAST_ALREADY_IN_CACHE));
		// No downloader is started for a URL that is already cached.
		assertTrue(starts.isEmpty());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void htmlAnswerEndsInError() throws Exception {
		String url = base + "/page.mp3";
		// The server sends the full body but labels it text/html, so the download must fail on its
		// content type.
		String path = download(url);
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
		Intent error = last(AudioCacheService.BROADCAST_ERROR);
		assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
		// The error message names the content type that was refused.
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		// Nothing is left at the path where the file would have been cached.
		assertFalse(new File(path).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		String url = base + "/slow.mp3";
		// Uses the bound API instead of an intent, and without autoplay.
		service.download(url);
		// The downloader is started but not settled, so the download stalls at the server after
		// 1000 bytes.
		startServices();
		// The worker is held by the server, so only the main looper runs here.
		await(() -> service.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);
		// The path is taken before cancelling, to check afterwards that the partial file is gone.
		String path = service.getCachePath(url);
		service.cancelDownload(url);
		// Delivers whatever start commands the cancel produced to the running services.
		startServices();
		// Freeing the server only after the cancel means the download cannot have completed first.
		release.countDown();
		settle();
		assertEquals(Arrays.asList(url), heard(FileDownloader.BROADCAST_CANCELLED));
		// A cancelled download reports only the cancellation, with no error and no completion.
		assertTrue(heard(FileDownloader.BROADCAST_ERROR).isEmpty());
		assertTrue(heard(FileDownloader.BROADCAST_DOWNLOADED).isEmpty());
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
		assertFalse(new File(path).exists());
	}

	@Test
	public void downloadForAnotherFileIsRecordedThere() throws Exception {
		String url = base + "/song.mp3";
		// The download is requested while x.dat is selected; y.dat is selected before the download
		// runs.
		service.selectFile("x.dat");
		service.download(url);
		service.selectFile("y.dat");
		settle();
		assertEquals(Arrays.asList(url), heard(AudioCacheService.BROADCAST_DOWNLOADED));
		// The currently selected cache, y.dat, does not receive the entry.
		assertFalse(service.isInCache(url));
		// x.dat is read back from disk into a new map, so the check covers what the service saved
		// there.
		AudioCacheMap x = new AudioCacheMap(null);
		AudioCacheLoader.load(app.getFileStreamPath("x.dat"), x);
		assertTrue(x.isDownloaded(url));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(x.getPath(url)).toPath()));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesFile() throws Exception {
		String url = base + "/song.mp3";
		File file = new File(download(url));
		// Delete is sent as an intent; the result comes as a broadcast from another thread, hence
		// the wait.
		service.onStartCommand(cacheIntent(AudioCacheService.ACTION_DELETE, url), 0, ++startId);
		await(() -> !heard(AudioCacheService.BROADCAST_DELETED).isEmpty());
		assertEquals(Arrays.asList(url), heard(AudioCacheService.BROADCAST_DELETED));
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		// A deleted entry stays in the map and goes back to READY; it is not removed.
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
	}

	@Test
	public void saveLoadAndPrefetchRoundTrip() throws Exception {
		// The prefetch file is a second cache file, handed to the service to merge.
		String name = "audio_cache.dat", prefetch = "Audio483045_cache.dat", a = base + "/a.mp3", b = base + "/b.mp3";
		service.selectFile(name);
		service.setItemState(a, CacheItem.CacheState.QUEUED);
		// A flag is set as well as the state, and the flag is later expected to read back as
		// cached.
		service.setItemFlag(a, true);
		service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(EXTRA + "FILENAME", name), 0, ++startId);
		settle();
		assertEquals(name, last(AudioCacheService.BROADCAST_SAVED).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(app.getFileStreamPath(name).exists());

		// A new service (the registry emptied, as after a restart) reads the file back.
		controller.destroy();
		settle();
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		startCacheService();
		service.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(EXTRA + "FILENAME", name), 0, ++startId);
		settle();
		// The loaded cache is registered under its file name.
		assertNotNull(AudioCacheService.findCache(name));
		service.selectFile(name);
		CacheItem item = service.getCacheItem(a);
		assertEquals(CacheItem.CacheState.QUEUED, item.state);
		assertTrue(item.cached);

		// A screen's own file is merged in once, then deleted and never asked for again.
		AudioCacheMap map = new AudioCacheMap(null);
		map.setState(b, CacheItem.CacheState.DOWNLOADED);
		// A separate cache file holding b as DOWNLOADED is written directly to disk.
		AudioCacheSaver.save(app.getFileStreamPath(prefetch), map);
		service.prefetchCache(prefetch);
		settle();
		// The prefetch file is deleted off the main thread, so the test polls until it is gone.
		await(() -> !app.getFileStreamPath(prefetch).exists());
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(b).state);
		// Merging adds b and leaves a's existing state as it was.
		assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(a).state);
		// The merged file is not registered as a cache of its own.
		assertNull(AudioCacheService.findCache(prefetch));
		starts.clear();
		service.prefetchCache(prefetch);
		settle();
		// A second prefetch of the same name starts no service.
		assertTrue(starts.isEmpty());
	}
}
