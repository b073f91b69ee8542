/*
 * Robolectric tests that drive the PlaylistManager intent service through save, load, expand and
 * cancel requests and check the broadcasts it sends and the playlist it leaves behind. Each
 * request builds the service with an intent, handles it synchronously and calls Broadcasts.idle
 * before the recorded intents are inspected. The current playlist is static, shared by the
 * service, AudioService and every test, so setUp clears it first. Status queries read shared
 * preferences directly, with no service running.
 */
package com.dravelia.lagu.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions and broadcasts use this prefix, and with its trailing dot dropped it is also the
	 * shared-preferences file name used in the last test.
	 */
	private static final String PREFIX = "com.dravelia.lagu.nissasabyan.Audio438286.PlaylistManager.";
	/**
	 * Extra keys use this separate prefix, which lacks the Audio438286 segment, so they are always
	 * built as EXTRA plus the key name.
	 */
	private static final String EXTRA = "com.dravelia.lagu.nissasabyan.PlaylistManager.extra.";
	private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = PREFIX + "broadcast.ERROR";

	private final Application app = RuntimeEnvironment.getApplication();
	private Broadcasts broadcasts;

	@Before
	public void setUp() {
		broadcasts = new Broadcasts(app, LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
		// Without this reset, a playlist set by an earlier test would still be current and would
		// change the expand-error and load results.
		PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * Runs one request to completion: create, then handleIntent on the test thread, then idle so
	 * the resulting broadcast is in broadcasts.received before the caller asserts.
	 */
	private IntentServiceController<PlaylistManager> handle(Intent intent) {
		IntentServiceController<PlaylistManager> manager =
				Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent();
		Broadcasts.idle();
		return manager;
	}

	private static Intent intent(String action, String filename) {
		return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
	}

	/** The statuses of the broadcasts received, in order. */
	private List<String> statuses() {
		List<String> result = new ArrayList<>();
		for (Intent i : broadcasts.received) {
			// Gives entries such as "broadcast.PLAYLIST_SAVED null" when the broadcast carries no
			// STATUS extra.
			result.add(i.getAction().substring(PREFIX.length()) + " " + i.getStringExtra(EXTRA + "STATUS"));
		}
		return result;
	}

	private static Playlist playlist(String... files) {
		Playlist.Expander expander = new Playlist.Expander("id1", "url%201");
		expander.title = "Title";
		expander.artist = "Artist";
		return expander.expand(files, files, files, files).toPlaylist();
	}

	@Test
	public void savedPlaylistLoadsBackWhole() {
		PlaylistManager.setCurrentPlaylist(playlist("a.mp3", "b.mp3"));
		handle(intent("SAVE", "saved.playlist"));
		assertEquals(List.of("broadcast.PLAYLIST_SAVED null"), statuses());

		PlaylistManager.setCurrentPlaylist(null);
		handle(PlaylistManager.createLoadIntent(app, "saved.playlist"));

		Intent loaded = broadcasts.received.get(1);
		assertEquals(LOADED, loaded.getAction());
		assertEquals("id1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = PlaylistManager.getCurrentPlaylist();
		assertSame(playlist, AudioService.playlist);
		// No description is set, so it is empty and the expected string ends with a space.
		assertEquals("url%201 Title Artist ", playlist.urlEncoded + " " + playlist.title + " " + playlist.artist
				+ " " + playlist.description);
		assertEquals(2, playlist.tracks.size());
		assertEquals("b.mp3", playlist.tracks.get(1).title);
		assertEquals(LoadState.FRESH, PlaylistManager.readStatus(app));
	}

	@Test
	public void loadReportsStaleMissingAndEmptyName() throws InterruptedException {
		PlaylistManager.setCurrentPlaylist(playlist("a.mp3"));
		handle(intent("SAVE", "old.playlist"));
		// Sleeping 5 ms makes the saved file older than the 1 ms maximum age used below, so the
		// load reports STALE.
		Thread.sleep(5);
		broadcasts.received.clear();

		handle(intent("LOAD", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		handle(intent("LOAD", "missing.playlist"));
		// An empty name gives an ERROR broadcast, not NOT_FOUND like a missing file.
		handle(intent("LOAD", ""));
		assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED STALE", "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND",
				"broadcast.ERROR ERROR_LOADING"), statuses());
	}

	@Test
	public void expandsFromResourcesAndSaves() {
		PlaylistManager.setCurrentPlaylist(playlist());
		handle(intent("EXPAND", "expanded.playlist")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

		assertEquals(List.of("broadcast.PLAYLIST_EXPANDED null", "broadcast.PLAYLIST_SAVED null"), statuses());
		Playlist expanded = PlaylistManager.getCurrentPlaylist();
		assertSame(expanded, AudioService.playlist);
		assertEquals("id1", expanded.id);
		assertEquals("Title", expanded.title);
		Playlist.Track track = expanded.tracks.get(2);
		assertEquals("track3.mp3 Track 3 Third track audio",
				track.file + " " + track.title + " " + track.description + " " + track.type);

		// Reloading from the file shows that the save after expanding stored all three expanded
		// tracks.
		handle(PlaylistManager.createLoadIntent(app, "expanded.playlist"));
		assertEquals(3, PlaylistManager.getCurrentPlaylist().tracks.size());
	}

	@Test
	public void expandWithoutPlaylistIsAnError() {
		// setUp left no current playlist, so there is nothing to expand.
		handle(intent("EXPAND", "x.playlist"));
		assertEquals(List.of("broadcast.ERROR ERROR_EXPANDING"), statuses());
	}

	@Test
	public void cancelBeforeLoadOrExpand() {
		PlaylistManager.setCurrentPlaylist(playlist("a.mp3"));
		for (Intent request : new Intent[] { intent("LOAD", "any.playlist"), intent("EXPAND", "") }) {
			IntentServiceController<PlaylistManager> manager =
					Robolectric.buildIntentService(PlaylistManager.class, request).create();
			// CANCEL arrives through onStartCommand before the queued request is handled, so the
			// request ends as cancelled instead of running.
			manager.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
			manager.handleIntent();
			Broadcasts.idle();
		}
		assertEquals(List.of("broadcast.ERROR CANCELLED_LOADING", "broadcast.ERROR CANCELLED_EXPANDING"), statuses());
		// The stored status is the one from the last cancelled request.
		assertEquals(LoadState.CANCELLED_EXPANDING, PlaylistManager.readStatus(app));
		assertEquals("id1", broadcasts.received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
	}

	@Test
	public void statusIsReadWithoutService() {
		assertEquals(LoadState.UNKNOWN, PlaylistManager.readStatus(app));
		// Each case pairs a stored STATUS with the expected isLoading, isExpanding and
		// isSavingOrExpanding results. For example, SAVING gives only the third as true.
		String[][] cases = { { "LOADING", "true false false" }, { "EXPANDING", "true true true" },
				{ "SAVING", "false false true" }, { "SAVED", "false false false" } };
		for (String[] c : cases) {
			// commit writes synchronously, so the static checks below read the new value.
			app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit()
					.putString("STATUS", c[0]).commit();
			assertEquals(c[0], PlaylistManager.isLoading(app) + " "
					+ PlaylistManager.isExpanding(app) + " "
					+ PlaylistManager.isSavingOrExpanding(app), c[1]);
		}
	}
}
