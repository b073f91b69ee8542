/*
 * Drives AudioCacheService under Robolectric through its bound methods and its start intents, with
 * a local HTTP server supplying the downloads. setUp registers a Broadcasts recorder for the
 * cache's actions, creates the service and reaches it through the ServiceBinder from onBind, and
 * starts the server. Services that the service starts are not run on their own: each test pulls
 * the started intents and runs them with runNext or runStarted, then reads the results with await.
 * tearDown stops the server, destroys the service and unregisters the recorder, so one test's
 * broadcasts never reach the next.
 */
package com.dravelia.lagu.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Action and extra names are built as literal strings from these prefixes, so the tests check
	 * the exact names that the app's receivers would see.
	 */
	private static final String CACHE = "com.dravelia.lagu.nissasabyan.AudioCache.";
	private static final String EXTRA = "com.dravelia.lagu.nissasabyan.extra.";
	private static final String LOADED = CACHE + "broadcast.LOADED";
	private static final String ERROR = CACHE + "broadcast.ERROR";
	private static final String SAVED = CACHE + "broadcast.SAVED";
	private static final String DOWNLOADED = CACHE + "broadcast.DOWNLOADED";
	private static final String DELETED = CACHE + "broadcast.DELETED";

	private final Application app = RuntimeEnvironment.getApplication();
	private Broadcasts broadcasts;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private HttpServer server;

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		// Registered before the service is created, so broadcasts sent while it is created are
		// recorded too.
		broadcasts = new Broadcasts(app, LOADED, ERROR, SAVED, DOWNLOADED, DELETED, CACHE + "broadcast.STATUS_CHANGE",
				CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.CANCELLED");
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// The service instance is taken out of the binder so tests can call its methods directly;
		// this generic cast is why setUp suppresses unchecked warnings.
		service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();

		// Port 0 lets the system pick a free port, which url reads back from the server's address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every response body is the request path itself, so a downloaded file's contents show
		// which URL it came from: /one/a.mp3 is served as the 10 bytes "/one/a.mp3". Paths under
		// /page are sent as text/html and paths under /missing get 404, while still sending a
		// body.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.getBytes();
			exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(broadcasts);
	}

	/** A URL of the test server, whose audio is its path. */
	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void start(Intent intent) {
		// Every start uses flags 0 and start id 1.
		controller.withIntent(intent).startCommand(0, 1);
	}

	/** Runs the next service started by the app, as Android would, and delivers its broadcasts. */
	private boolean runNext() throws ClassNotFoundException {
		// Idles first, so main-looper work queued by earlier steps runs before the queue of
		// started services is read.
		Broadcasts.idle();
		Intent next = shadowOf(app).getNextStartedService();
		if (next == null) {
			return false;
		}
		// Fails with ClassCastException if the started component is not an IntentService.
		Class<? extends IntentService> type =
				Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
		// handleIntent runs onHandleIntent on this thread, so the work is finished before the
		// broadcasts it posted are delivered by the next idle.
		Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
		Broadcasts.idle();
		return true;
	}

	private void runStarted() throws ClassNotFoundException {
		// Repeats until no service is pending, so services that are started by the services being
		// run also run.
		while (runNext()) {
		}
	}

	private static String read(String path) throws Exception {
		// Decoded with the platform charset, which is enough for the ASCII paths that the server
		// sends.
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	private AudioCacheMap load(String filename) throws Exception {
		AudioCacheMap map = new AudioCacheMap(null);
		map.load(app, filename, new CancelToken());
		return map;
	}

	@Test
	public void setCurrentFileLoadsSavedCache() throws Exception {
		// A saved map with one cached entry; setCurrentFile then only starts a load, which
		// runStarted performs.
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.setPath("http://a", "/music/a.mp3");
		saved.setCached("http://a", true);
		saved.save(app, "loaded.cache", new CancelToken());

		service.setCurrentFile("loaded.cache", false);
		runStarted();
		assertEquals("loaded.cache", broadcasts.await(LOADED).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached("http://a"));
		assertEquals("/music/a.mp3", service.getFilePath("http://a"));

		service.setCurrentFile("missing.cache", false);
		runStarted();
		assertEquals(ERROR, broadcasts.received.get(broadcasts.received.size() - 1).getAction());
		assertFalse(service.contains("http://a"));
	}

	@Test
	public void saveCacheWritesMapOnlyIfChanged() throws Exception {
		service.setCurrentFile("saved.cache", false);
		runStarted();
		// Changing an entry marks the map as changed, so the first ONLY_IF_CHANGED save is
		// written.
		service.setCached("http://a", true);
		service.setState("http://a", CacheItem.State.READY);
		Intent save = new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		start(save);
		runStarted();

		assertEquals("saved.cache", broadcasts.await(SAVED).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(load("saved.cache").isCached("http://a"));
		// With nothing changed since that save, the same request starts no service at all.
		start(save);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void boundContractReadsAndSetsItems() throws Exception {
		assertFalse(service.contains("http://a"));
		// An unknown key gives an empty path, not null.
		assertEquals("", service.getFilePath("http://a"));
		// Setting the state of an unknown key creates its entry and broadcasts STATUS_CHANGE with
		// the state name and the key.
		service.setState("http://a", CacheItem.State.QUEUED);
		Intent change = broadcasts.await(CACHE + "broadcast.STATUS_CHANGE");
		assertEquals("QUEUED http://a", change.getStringExtra(EXTRA + "STATUS") + " " + change.getStringExtra(EXTRA + "FILE"));
		assertTrue(service.contains("http://a"));
		assertFalse(service.isCached("http://a"));

		service.setCached("http://a", true);
		// Neither setCached nor setProgress changes the state, which stays QUEUED.
		service.setProgress("http://a", 40);
		assertTrue(service.isCached("http://a"));
		assertEquals(40, service.getItem("http://a").progress);
		assertEquals(CacheItem.State.QUEUED, service.getItem("http://a").state);
	}

	@Test
	public void downloadsIntoCacheAndSavesAfter() throws Exception {
		service.setCurrentFile("downloads.cache", false);
		runStarted();
		String one = url("/one/a.mp3");
		String two = url("/two/a.mp3");
		// A broadcast PendingIntent, so its sending shows up among the shadow's broadcast intents.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		start(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", one)
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		// Two downloads are queued, one by a start intent and one through the bound call; both
		// URLs end in a.mp3.
		assertTrue(service.downloadFile(two));

		// Runs only the first started service, the download of one, so the notification and the
		// autoplay can be checked before the second download.
		runNext();
		assertEquals(CacheItem.State.DOWNLOADED, service.getItem(one).state);
		Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification);
		assertEquals(10, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		// Local broadcasts are not recorded by the shadow application, so the first recorded
		// broadcast is the autoplay PendingIntent.
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// Runs the second download and whatever the downloads start afterwards, including the
		// save.
		runStarted();

		// Each file holds its own URL's path, so the two a.mp3 downloads went to separate files.
		assertEquals("/one/a.mp3", read(service.getFilePath(one)));
		assertEquals("/two/a.mp3", read(service.getFilePath(two)));
		for (String action : new String[] { CACHE + "broadcast.DOWNLOADING", DOWNLOADED }) {
			assertEquals(2, broadcasts.received.stream().filter(i -> action.equals(i.getAction())).count());
		}
		assertTrue(load("downloads.cache").isCached(two));
		assertEquals("downloads.cache", broadcasts.await(SAVED).getStringExtra(EXTRA + "FILENAME"));

		// A key that is already cached still returns true, but only ALREADY_IN_CACHE with the
		// existing path is sent and no service is started.
		assertTrue(service.downloadFile(one));
		assertEquals(service.getFilePath(one),
				broadcasts.await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void httpErrorAndRefusedTypeAreErrors() throws Exception {
		for (String key : new String[] { url("/missing/a.mp3"), url("/page/a.mp3") }) {
			assertTrue(service.downloadFile(key));
			runStarted();
			Intent error = broadcasts.await(ERROR);
			assertEquals(key, error.getStringExtra(EXTRA + "FILE"));
			// The message itself is the failure text, so a mismatch shows what was received.
			assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE"), error.getStringExtra(EXTRA + "ERROR_MESSAGE")
					.contains(key.contains("missing") ? "404" : "text/html"));
			assertEquals(CacheItem.State.ERROR, service.getItem(key).state);
			assertFalse(service.isCached(key));
			// A failed download leaves no file at the path that was reserved for it.
			assertFalse(new File(service.getFilePath(key)).exists());
		}
	}

	@Test
	public void deleteRemovesCachedFile() throws Exception {
		String key = url("/deleted/a.mp3");
		service.downloadFile(key);
		runStarted();
		String path = service.getFilePath(key);
		assertTrue(new File(path).exists());

		// Deleting removes the file and clears cached, but the entry stays, with state READY.
		assertTrue(service.delete(key));
		assertEquals(path, broadcasts.await(DELETED).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(key));
		assertEquals(CacheItem.State.READY, service.getItem(key).state);
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		service.setCurrentFile("first.cache", false);
		runStarted();
		String key = url("/other/a.mp3");
		service.downloadFile(key);
		// The current file is switched before the download runs, so its result must go to
		// first.cache, the map that was current when it was queued.
		service.setCurrentFile("second.cache", false);
		runStarted();

		Intent downloaded = broadcasts.await(DOWNLOADED);
		assertEquals(key, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		AudioCacheMap first = load("first.cache");
		assertTrue(first.isCached(key));
		assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), first.getFilePath(key));
		assertFalse(service.contains(key));
	}

	@Test
	public void mergeAndDeleteJoinsOtherCacheFile() throws Exception {
		service.setCurrentFile("current.cache", false);
		runStarted();
		File dir = app.getCacheDir();
		String[] paths = new String[3];
		for (int i = 0; i < paths.length; i++) {
			// Three real one-byte files, so the test can see which of them the merge deletes.
			paths[i] = new File(dir, "merged" + i + ".mp3").getPath();
			Files.write(new File(paths[i]).toPath(), new byte[] { 1 });
		}
		// Set through the map field, without going through the service, so only the path and the
		// cached flag change.
		service.cacheMap.setPath("http://both", paths[0]);
		service.cacheMap.setCached("http://both", true);
		service.setCached("http://mine", true);
		AudioCacheMap other = new AudioCacheMap(null);
		other.setPath("http://both", paths[1]);
		other.setCached("http://both", true);
		other.setPath("http://theirs", paths[2]);
		other.save(app, "other.cache", new CancelToken());

		// Runs the loader directly with MERGE_AND_DELETE, without going through the service's own
		// start path.
		Robolectric.buildIntentService(AudioCacheLoader.class, new Intent().putExtra(EXTRA + "FILENAME", "other.cache")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true)).create().handleIntent();
		assertEquals("other.cache", broadcasts.await(LOADED).getStringExtra(EXTRA + "FILENAME"));
		// For a key in both maps the current file is deleted and announced, and the other map's
		// path wins.
		assertEquals(paths[0], broadcasts.await(DELETED).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(paths[0]).exists());
		assertEquals(paths[1], service.getFilePath("http://both"));
		assertTrue(service.isCached("http://mine"));
		assertEquals(paths[2], service.getFilePath("http://theirs"));
		// The cache file is deleted off this thread, so this polls for up to 500 × 10 ms, about 5
		// s.
		for (int i = 0; i < 500 && app.getFileStreamPath("other.cache").exists(); i++) {
			Thread.sleep(10);
		}
		assertFalse(app.getFileStreamPath("other.cache").exists());
		assertTrue(AudioCacheService.isNotFound(app, "other.cache"));
	}

	@Test
	public void mergedFileThatCannotBeDeletedIsAnError() throws Exception {
		service.setCurrentFile("kept.cache", false);
		new AudioCacheMap(null).save(app, "undeletable.cache", new CancelToken());
		Intent merge = new Intent().putExtra(EXTRA + "FILENAME", "undeletable.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true);
		// Calling onHandleIntent directly finishes the load on this thread, but leaves its
		// main-looper posts pending until await idles.
		Robolectric.buildIntentService(AudioCacheLoader.class, merge).create().get().onHandleIntent(merge);
		// Before LOADED is delivered, a folder with a file in it, which can't be deleted, takes the file's place.
		File file = app.getFileStreamPath("undeletable.cache");
		// The plain file is removed, then a non-empty folder of the same name is made, which
		// File.delete can't remove.
		assertTrue(file.delete() && new File(file, "inside").mkdirs());

		Intent error = broadcasts.await(ERROR);
		// The message must be exactly the formatted resource string, with the folder's path.
		assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
				error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}

	@Test
	public void cancelStopsCacheLoad() throws Exception {
		service.setCurrentFile("slow.cache", false);
		// The load intent is taken from the queue, so it is never run through runNext.
		Intent load = shadowOf(app).getNextStartedService();
		File fifo = app.getFileStreamPath("slow.cache");
		// Needs a host with mkfifo: a named pipe makes the loader's read block until data is
		// written, so the cancel arrives mid-load.
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		IntentServiceController<AudioCacheLoader> loader =
				Robolectric.buildIntentService(AudioCacheLoader.class, load).create();
		// onStartCommand hands the intent to the IntentService's worker thread, unlike
		// handleIntent, so this test can act while the load runs.
		loader.get().onStartCommand(load, 0, 1);

		// Opening the pipe waits for the loader's worker thread to open it: the load is then running.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(fifo))) {
			loader.get().onStartCommand(new Intent("com.dravelia.lagu.nissasabyan.AudioCacheLoader.action.CANCEL"), 0, 2);
			// The pipe is written only after the cancel and destroy, so the load ends by being
			// cancelled.
			loader.destroy();
			out.writeInt(0);
		}
		assertEquals("slow.cache", broadcasts.await(CACHE + "broadcast.CANCELLED").getStringExtra(EXTRA + "FILENAME"));
		assertFalse(service.contains("http://a"));

		// A CANCEL with no load running is not handled as a load: the next load is the only result.
		new AudioCacheMap(null).save(app, "next.cache", new CancelToken());
		service.setCurrentFile("next.cache", false);
		// A fresh loader; its build intent is not handled, only the two onStartCommand calls are.
		loader = Robolectric.buildIntentService(AudioCacheLoader.class, load).create();
		loader.get().onStartCommand(new Intent("com.dravelia.lagu.nissasabyan.AudioCacheLoader.action.CANCEL"), 0, 1);
		loader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		assertEquals("next.cache", broadcasts.await(LOADED).getStringExtra(EXTRA + "FILENAME"));
		// No ERROR appears, so the early CANCEL was not handled as a load with no filename.
		assertFalse(broadcasts.received.stream().anyMatch(i -> ERROR.equals(i.getAction())));
	}
}
