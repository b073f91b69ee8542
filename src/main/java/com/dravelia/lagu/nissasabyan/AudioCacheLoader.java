package com.dravelia.lagu.nissasabyan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an {@link AudioCacheMap} from a file and registers it with the
 * {@link AudioCacheService}.
 * 
 */
public class AudioCacheLoader extends IntentService {
	// Actions handled
	/** Cancel command. */
	private static final String ACTION_CANCEL = "com.dravelia.lagu.nissasabyan.AudioCacheLoader.action.CANCEL";

	// Extras needed by this class
	/** The filename. */
	private static final String EXTRA_FILENAME = "com.dravelia.lagu.nissasabyan.extra.FILENAME";

	/** Broadcast for when a cache is loaded successfully. */
	private static final String BROADCAST_LOADED = "com.dravelia.lagu.nissasabyan.AudioCacheLoader.broadcast.LOADED";
	/** Broadcast for when a cache load is cancelled. */
	private static final String BROADCAST_CANCELLED = "com.dravelia.lagu.nissasabyan.AudioCacheLoader.broadcast.CANCELLED";
	/** Broadcast for general errors. */
	private static final String BROADCAST_ERROR = "com.dravelia.lagu.nissasabyan.AudioCacheLoader.broadcast.ERROR";
	/** Broadcast for file not found error. */
	private static final String BROADCAST_FILE_NOT_FOUND = "com.dravelia.lagu.nissasabyan.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

	// Service instance data
	private LocalBroadcastManager broadcaster;
	private volatile Cancelable cancelable;

	/**
	 * Creates the service and names its worker thread.
	 */
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/** Method called by the system to create a new Service. */
	@Override
	public void onCreate() {
		super.onCreate();

		// Cache the broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Overrides the method that invokes when the system is about to kill us.
	 * Good time to kill any background threads.
	 */
	@Override
	public void onDestroy() {
		// Time to kill
		if (cancelable != null) {
			cancelable.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Loads the cache map from the file named in the intent and broadcasts
	 * the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing or empty filename falls through to the ERROR broadcast.
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		if (filename != null && filename.length() > 0) {
			// A new token is made for each request and kept in the field, so onStartCommand and
			// onDestroy can cancel it from the main thread.
			cancelable = new CancelToken();
			try {
				AudioCacheMap cacheMap = new AudioCacheMap(null);
				cacheMap.load(this, filename, cancelable);

				// Cancellation is checked only after load returns. A cancelled map is never
				// registered.
				if (cancelable.isCancelled()) {
					// The load was cancelled.
					Intent i = new Intent();
					i.setAction(BROADCAST_CANCELLED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						// The request extras are copied so receivers can match the broadcast to
						// their request.
						i.putExtras(intent.getExtras());
					}
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
					return;
				} else {
					// Successful load. Register it as the current cache.
					AudioCacheService.registerCacheMap(filename, cacheMap);
					Intent i = new Intent();
					i.setAction(BROADCAST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						i.putExtras(intent.getExtras());
					}
					broadcaster.sendBroadcast(i);
					return;
				}
			} catch (FileNotFoundException fnf) {
				// This catch must precede the IOException catch because it is a subclass, and it
				// gives a missing file its own broadcast.
				Intent i = new Intent();
				i.setAction(BROADCAST_FILE_NOT_FOUND);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					i.putExtras(intent.getExtras());
				}
				broadcaster.sendBroadcast(i);
				return;
			} catch (IOException e) {
				// Other I/O failures fall through to the ERROR broadcast.
				e.printStackTrace();
			}
		}

		// Getting here = error
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			i.putExtras(intent.getExtras());
		}
		broadcaster.sendBroadcast(i);
	}

	/** Callback invoked each time we are given a command. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_CANCEL)) {
					if (cancelable != null) {
						// Cancel is handled here because queued intents reach onHandleIntent only
						// after the current load ends.
						cancelable.cancel();
					}
					stopSelf();
					return START_NOT_STICKY;
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
