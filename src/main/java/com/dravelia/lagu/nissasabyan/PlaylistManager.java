/*
 * Runs playlist jobs one at a time on an IntentService worker thread. LOAD reads a saved playlist
 * and checks its age, EXPAND builds a new track list for the current playlist from four
 * string-array resources and may then save it, and SAVE writes the current playlist. Each job
 * records its progress as a LoadState both in a field and in shared preferences, so other
 * components can query it through the static helpers without binding. Results go out as local
 * broadcasts, and the loaded or expanded playlist is kept in a static field and handed to
 * AudioService. CANCEL is acted on in onStartCommand.
 */
package com.dravelia.lagu.nissasabyan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages and coordinates loading, expanding, and saving of
 * {@link Playlist} objects.
 * 
 */
public class PlaylistManager extends IntentService {
	/** Action for loading a playlist. */
	private static final String ACTION_LOAD = "com.dravelia.lagu.nissasabyan.Audio438286.PlaylistManager.action.LOAD";
	/** Filename extra for any action. */
	private static final String EXTRA_FILENAME = "com.dravelia.lagu.nissasabyan.PlaylistManager.extra.FILENAME";
	/** Action for expanding a playlist. */
	private static final String ACTION_EXPAND = "com.dravelia.lagu.nissasabyan.Audio438286.PlaylistManager.action.EXPAND";
	/** Extra for specifying resource ID for the array of files/URLs. */
	private static final String EXTRA_FILES_RES_ID = "com.dravelia.lagu.nissasabyan.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Extra for specifying resource ID for the array of titles for the files.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.dravelia.lagu.nissasabyan.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Extra for specifying resource ID for the array of descriptions for the
	 * files.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dravelia.lagu.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra for specifying resource ID for the array of track types for
	 * each.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dravelia.lagu.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Extra for specifying whether to save the expanded playlist to the filename. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dravelia.lagu.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Action for saving a playlist. */
	private static final String ACTION_SAVE = "com.dravelia.lagu.nissasabyan.Audio438286.PlaylistManager.action.SAVE";
	/** Action for cancelling pending operation. */
	private static final String ACTION_CANCEL = "com.dravelia.lagu.nissasabyan.Audio438286.PlaylistManager.action.CANCEL";
	/** Status update to be used in SharedPreferences and broadcasts. */
	private static final String EXTRA_STATUS = "com.dravelia.lagu.nissasabyan.PlaylistManager.extra.STATUS";
	/** Playlist ID for a resulting Playlist in a broadcast. */
	private static final String EXTRA_PLAYLIST_ID = "com.dravelia.lagu.nissasabyan.PlaylistManager.extra.PLAYLIST_ID";
	/** Broadcast for when a playlist fails to load. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dravelia.lagu.nissasabyan.Audio438286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast for when an error occurs. */
	private static final String BROADCAST_ERROR = "com.dravelia.lagu.nissasabyan.Audio438286.PlaylistManager.broadcast.ERROR";
	/** Broadcast for when a playlist loads successfully. */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dravelia.lagu.nissasabyan.Audio438286.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast for when a playlist expands successfully. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dravelia.lagu.nissasabyan.Audio438286.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast for when a playlist is saved successfully. */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dravelia.lagu.nissasabyan.Audio438286.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Extra to allow caller to set max age of the cached items. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dravelia.lagu.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** The current playlist. */
	private static Playlist currentPlaylist;

	/** Default freshness value in milliseconds. */
	private static final long DEFAULT_NUM_DAYS_FRESHNESS_MILLISECS = 24 * 60 * 60 * 1000;

	/** Preferences file used to read status from application-wide. */
	private final static String PLAYLIST_MANAGER_PREFS = "com.dravelia.lagu.nissasabyan.Audio438286.PlaylistManager";
	/** Key in {@link #PLAYLIST_MANAGER_PREFS} for the current status. */
	private final static String PREFS_STATUS = "STATUS";

	// Instance data for the service
	private LocalBroadcastManager broadcaster;
	/**
	 * Loader of the latest load or save; volatile because the worker thread sets it while the main
	 * thread reads it.
	 */
	private volatile Playlist.Loader loader;
	/**
	 * Expander of the latest expand; it is not cleared afterwards, so a later LOAD by the same
	 * instance still checks it and reports CANCELLED_LOADING if it was cancelled.
	 */
	private volatile Playlist.Expander expander;
	/**
	 * In-memory copy of the status; setStatus keeps it in step with the preference that readStatus
	 * reads.
	 */
	private volatile LoadState status = LoadState.UNKNOWN;

	/** Convenience method for creating a load intent. */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component intent, so it starts this service directly.
		Intent i = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 turns off the freshness check in loadPlaylist, so any saved playlist loads.
		// The one-day default (86,400,000 ms) applies only when this extra is absent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/** Flag for cancelling pending operation. */
	private volatile boolean cancelled;
	/** The status of the playlist manager. */
	static LoadState readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		LoadState result = LoadState.UNKNOWN;
		// The same app-wide preferences file that setStatus writes.
		SharedPreferences managerPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (managerPrefs != null && managerPrefs.contains(PREFS_STATUS)) {
			String statusName = managerPrefs.getString(PREFS_STATUS, LoadState.UNKNOWN.name());
			// The stored string must be the name of a LoadState constant. setStatus always writes
			// status.name(), and valueOf rejects anything else.
			result = LoadState.valueOf(statusName);
		}
		return result;
	}

	/** Prefix for custom actions for the PlaylistManager. */
	public static String getActionPrefix() {
		// The actions and broadcasts start with this prefix, so callers can match them by it; the
		// extras do not.
		return "com.dravelia.lagu.nissasabyan.Audio438286.PlaylistManager.";
	}

	/**
	 * Convenience method for checking whether we are busy expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This reads the shared-preferences copy of the status, not the service instance, so it
		// works with no service running.
		return readStatus(context) == LoadState.EXPANDING;
	}

	/**
	 * Convenience method for checking whether we are busy loading or expanding
	 * a playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		LoadState status = readStatus(context);
		// Expanding also counts as loading, so callers see the manager as busy through both
		// phases.
		return status == LoadState.LOADING || status == LoadState.EXPANDING;
	}

	/**
	 * Convenience method for checking whether we are busy saving or expanding a
	 * playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// SAVING covers both ACTION_SAVE and the save after an expand.
		LoadState status = readStatus(context);
		return status == LoadState.SAVING || status == LoadState.EXPANDING;
	}

	/**
	 * Gets the current playlist which was loaded most recently.
	 */
	static Playlist getCurrentPlaylist() {
		// Null until a LOAD finds a fresh playlist, an EXPAND succeeds or setCurrentPlaylist is
		// called; until then EXPAND and SAVE fail.
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist. See {@link #getCurrentPlaylist()}
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Sets the playlist that a later EXPAND extends and SAVE writes.
		currentPlaylist = playlist;
	}

	/** Creates the service and names its worker thread. */
	public PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("PlaylistManager");
	}

	/**
	 * Loads a playlist from the given file and returns it if it is fresh
	 * enough, otherwise {@code null}.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stays null for a stale, missing, unreadable or cancelled playlist; onHandleIntent tells
		// these apart by the status set here and by the cancel flags.
		Playlist result = null;
		// The new loader is stored in the field so onStartCommand and onDestroy, on the main
		// thread, can cancel it.
		loader = new Playlist.Loader();
		try {
			// The age is measured from the start of the read, so a slow read does not age the
			// playlist.
			long startTimeMillis = System.currentTimeMillis();
			// load returns normally when cancelled and sets no status, so LOADING stays until
			// onHandleIntent replaces it.
			loader.load(this, filename);
			// We need to make sure it's fresh.
			if (!loader.isCancelled() && loader.state != Playlist.Loader.State.FAILED) {
				// A negative age means the timestamp is later than now, and it is treated as
				// stale. Example: max age 86,400,000 ms and a file written 25 hours ago gives
				// age 90,000,000 ms, which is STALE.
				long ageOfPlaylistInMillis = startTimeMillis - loader.timestamp;
				if (maxAgeMillis > 0
						&& (ageOfPlaylistInMillis < 0 || ageOfPlaylistInMillis > maxAgeMillis)) {
					// It's not fresh.
					setStatus(LoadState.STALE);
				} else {
					// We have a playlist and it's fresh!
					result = new Playlist(loader, this);
					setStatus(LoadState.FRESH);

					// AudioService is told before onHandleIntent broadcasts
					// BROADCAST_PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException fnf) {
			// This catch must stay above the IOException catch because FileNotFoundException
			// is a subclass of it.
			setStatus(LoadState.NOT_FOUND);
		} catch (IOException e) {
			// Any other read failure, such as a file cut off mid-record, reports ERROR_LOADING.
			e.printStackTrace();
			setStatus(LoadState.ERROR_LOADING);
		}
		// Non-null only for FRESH.
		return result;
	}

	/** Saves the playlist to the requested file. */
	private void savePlaylist(Playlist playlist, String filename) {
		// An invalid request still sets a status and broadcasts an error, so callers waiting for a
		// result always get one.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadState.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// For ACTION_SAVE the status is already SAVING; setting it here also covers the save that
		// follows an expand.
		setStatus(LoadState.SAVING);
		// This replaces the loader field, so cancellation and onDestroy now see the save loader
		// instead of any load loader.
		loader = new Playlist.Loader(playlist);
		try {
			// write never checks for cancel, so a save that has started runs to the end even if
			// CANCEL marks this loader.
			loader.state = Playlist.Loader.State.RUNNING;
			DataOutputStream dos = null;

			try {
				// Open the output file and save
				dos = new DataOutputStream(new BufferedOutputStream(
						openFileOutput(filename, Context.MODE_PRIVATE)));
				// MODE_PRIVATE replaces the file, and write stamps it with the current time.
				loader.write(dos);
				loader.state = Playlist.Loader.State.FINISHED;
			} catch (IOException ioe) {
				loader.state = Playlist.Loader.State.FAILED;
				throw ioe;
			} finally {
				// The stream is flushed and closed even after a write failure. An IOException
				// from close reaches the outer catch and reports ERROR_SAVING.
				if (dos != null) {
					try {
						dos.flush();
					} finally {
						dos.close();
					}
				}
			}
			// SAVED is reached only if the write, flush and close all succeeded.
			setStatus(LoadState.SAVED);
			// Sent only after SAVED is stored, with the file name so receivers know which save
			// finished.
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadState.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(LoadState status) {
		// The field is set first because broadcastError reads this.status. commit() writes
		// synchronously, so readStatus sees the new value before any broadcast that follows.
		this.status = status;
		// Save the status in app-wide SharedPreferences
		SharedPreferences managerPrefs = getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (managerPrefs != null) {
			SharedPreferences.Editor editor = managerPrefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error when a playlist cannot be loaded, expanded, or saved.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports whatever status was last set, so callers must call setStatus before calling
		// this.
		i.putExtra(EXTRA_STATUS, this.status.name());
		// A null file name or playlist id is left out, so receivers must allow either extra to be
		// absent.
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, the
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// An intent with no action or an unknown one passes every branch and does nothing.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Try to load a saved playlist from the file.
				setStatus(LoadState.LOADING);
				// LOADING is stored before the file name is checked, so even a rejected request
				// passes through it.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Read as a long extra; a value put as an int under this key is not returned here,
				// and the default applies instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_NUM_DAYS_FRESHNESS_MILLISECS);
				// A missing or empty name is reported as ERROR_LOADING without opening any file.
				if (filename == null || "".equals(filename)) {
					setStatus(LoadState.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Blocks the worker thread for the whole read; a CANCEL meanwhile arrives
					// through onStartCommand.
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three counts as a cancel: the flag set by ACTION_CANCEL, the
					// loader, or an expander still held in the field.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Cancellation wins even when the load finished with a fresh playlist;
						// that playlist is then neither stored as current nor broadcast.
						setStatus(LoadState.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// If `playlist` is `null` at this point, then we tell
						// the caller that we did not find a fresh playlist and
						// they need to fetch one from the server.
						if (playlist != null) {
							// Say that we have a fresh playlist and return
							// it.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							// Receivers' filters must list CATEGORY_DEFAULT, as for every
							// broadcast this service sends.
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static is set before the broadcast, so receivers calling
							// getCurrentPlaylist get this playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							// Only the id travels in the broadcast; receivers get the playlist
							// itself from getCurrentPlaylist.
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						} else {
							// Either the file was not found, could not be
							// loaded, or the playlist was stale.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING, so the receiver knows why
							// there is no playlist.
							i.putExtra(EXTRA_STATUS, this.status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the current playlist using the remaining parameters
				// from the intent.
				setStatus(LoadState.EXPANDING);

				// Stays null if getResources returns null, which leads to ERROR_EXPANDING below.
				Playlist expandedPlaylist = null;
				// This local shadows the static field and keeps the pre-expansion playlist for the
				// rest of this branch.
				Playlist currentPlaylist = getCurrentPlaylist();
				// With no current playlist there is nothing to extend, so EXPAND needs an earlier
				// LOAD or setCurrentPlaylist.
				if (currentPlaylist == null) {
					setStatus(LoadState.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so the cancel and error broadcasts below can name the playlist.
				String id = currentPlaylist.id;
				// The four IDs must name string-array resources. The default 0 names none, and
				// getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				// Used only for the optional save after expanding.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this check. If saving is requested, savePlaylist then
				// reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// Only the flag is checked here; a CANCEL that arrives once the expander below is
				// stored cancels it, and the expander check after the expansion reports it.
				if (cancelled) {
					setStatus(LoadState.CANCELLED_EXPANDING);
					// FIXME:
					// Not sure the filename is relevant.
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// The expander is stored in the field so onStartCommand and onDestroy
						// can cancel it from the main thread.
						expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.urlEncoded);
						String[] files = res.getStringArray(filesResId);
						String[] titles = res
								.getStringArray(titlesResId);
						String[] descriptions = res
								.getStringArray(descriptionsResId);
						String[] trackTypeStrings = res
								.getStringArray(trackTypesResId);
						// In addition to the file names (or URLs), we
						// also need the titles, descriptions, and
						// track types.

						expander.title = currentPlaylist.title;
						expander.description = currentPlaylist.description;
						expander.artist = currentPlaylist.artist;
						expander.artwork = currentPlaylist.artwork;
						// expand returns the expander even when cancelled, so toPlaylist still
						// runs and the cancel is caught by the check that follows.
						expandedPlaylist = expander.expand(files, titles,
								descriptions, trackTypeStrings).toPlaylist();
					}
				}
				// Cancellation is checked before success, so a cancelled expansion is reported as
				// cancelled even if it returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(LoadState.CANCELLED_EXPANDING);
					// FIXME:
					// Not sure the filename is relevant.
					broadcastError(null, id);
				} else if (expandedPlaylist != null) {
					// Say that we have made a playlist and return it.
					setStatus(LoadState.EXPANDED);

					// AudioService gets the playlist before the broadcast and before the static
					// field is updated.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The class name is needed here to reach the static field past the local
					// of the same name. It is set before the broadcast so receivers can read
					// it.
					PlaylistManager.currentPlaylist = expandedPlaylist;
					i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(i);

					// The save runs after the EXPANDED broadcast, and the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						// This handles setting the status and sending the
						// broadcast if successful.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Reached when getResources returned null.
					setStatus(LoadState.ERROR_EXPANDING);
					// FIXME:
					// Not sure the filename is relevant.
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the current playlist to the filename specified in the
				// intent, and send an error/completion broadcast at task
				// termination/completion.
				setStatus(LoadState.SAVING);
				// Save the current playlist into the requested filename
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/** Method called by the system to create a new Service. */
	@Override
	public void onCreate() {
		// super.onCreate starts the IntentService worker thread.
		super.onCreate();
		// This is created before any intent is handled, because every result path depends on
		// broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Overrides the method that invokes when the system is about to kill us.
	 * Good time to kill any background threads.
	 */
	@Override
	public void onDestroy() {
		// Time to kill
		if (status != LoadState.SAVING) {
			// While a save is in progress its loader state is left untouched; only the expander is
			// still cancelled.
			if (loader != null) {
				// Only a pending or running loader is cancelled; a finished or failed one keeps
				// its state.
				if (loader.state == Playlist.Loader.State.PENDING
						|| loader.state == Playlist.Loader.State.RUNNING) {
					loader.state = Playlist.Loader.State.CANCELLED;
				}
			}
		}
		// Unlike the loader, the expander is cancelled whatever the status.
		if (expander != null) {
			if (expander.status == Playlist.Expander.Status.PENDING
					|| expander.status == Playlist.Expander.Status.RUNNING) {
				expander.cancel();
			}
		}
		// super.onDestroy quits the worker looper, so intents still queued are dropped.
		super.onDestroy();
	}

	/** Callback invoked each time we are given a command. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start request, before the intent is queued for the
		// worker.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Cancel must be handled here on the main thread. IntentService queues intents, so
				// a CANCEL would reach onHandleIntent only after the running job finished.
				cancelled = true;
				// Unlike onDestroy, this marks the loader whatever its state, even during a save;
				// a save already writing still finishes, because write does not check the state.
				if (loader != null) {
					loader.state = Playlist.Loader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels a pending or running expander.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
