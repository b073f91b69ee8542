/*
 * Holds one playlist's details and tracks, with two helpers. Loader reads a playlist from an
 * app-private file into itself or writes a given playlist to a stream, and Expander builds a track
 * list from parallel string arrays. Both poll a volatile state that another thread may set to
 * cancelled, and stop between tracks when it is. The file holds a long timestamp, six UTF strings
 * for the details, an int track count, then four UTF strings per track, and write and load must
 * keep that order.
 */
package com.dravelia.lagu.nissasabyan;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks. {@link Loader} reads and writes it,
 * {@link Expander} builds it from resource arrays.
 */
class Playlist {
	/** One track of a playlist. */
	static final class Track {
		/** The file or URL of the track. */
		final String file;
		final String title;
		final String description;
		final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	final String id;
	final String urlEncoded;
	final String title;
	final String description;
	final String artist;
	final String artwork;
	/**
	 * The list passed in is kept, not copied, so a playlist made by an Expander shares the
	 * expander's list.
	 */
	final List<Track> tracks;

	private Playlist(String id, String urlEncoded, String title, String description, String artist,
			String artwork, List<Track> tracks) {
		this.id = id;
		this.urlEncoded = urlEncoded;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.artwork = artwork;
		this.tracks = tracks;
	}

	/** Creates the playlist that a loader has read. */
	Playlist(Loader loader, Context context) {
		// The loader's playlist is null until a load has finished reading, and calling this before
		// then throws NullPointerException.
		this(loader.playlist.id, loader.playlist.urlEncoded, loader.playlist.title,
				loader.playlist.description, loader.playlist.artist, loader.playlist.artwork,
				loader.playlist.tracks);
	}

	/** Reads a playlist from a private file of the app, or writes one. */
	static final class Loader {
		enum State {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/**
		 * Volatile so a cancel set by another thread is seen by the read loop.
		 */
		volatile State state = State.PENDING;
		/** When the playlist was written, in milliseconds. */
		long timestamp;
		private Playlist playlist;

		/** Creates a loader for loading a playlist. */
		Loader() {
		}

		/** Creates a loader for saving the playlist. */
		Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads the playlist from the file. A missing file throws
		 * FileNotFoundException; a cancelled load stops.
		 */
		void load(Context context, String filename) throws IOException {
			// A loader cancelled before it starts reads nothing, stays CANCELLED and has no
			// playlist.
			if (isCancelled()) {
				return;
			}
			state = State.RUNNING;
			try (DataInputStream in = new DataInputStream(
					new BufferedInputStream(context.openFileInput(filename)))) {
				// The reads here must follow write: timestamp, six details, track count, then
				// file, title, description and type per track.
				timestamp = in.readLong();
				String id = in.readUTF();
				String urlEncoded = in.readUTF();
				String title = in.readUTF();
				String description = in.readUTF();
				String artist = in.readUTF();
				String artwork = in.readUTF();
				List<Track> tracks = new ArrayList<>();
				// A cancel between tracks stops reading but still builds a playlist from the
				// tracks read so far, and the state stays CANCELLED.
				for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
					// Java evaluates arguments left to right, so the four reads fill file, title,
					// description and type in that order.
					tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				playlist = new Playlist(id, urlEncoded, title, description, artist, artwork, tracks);
			} catch (IOException e) {
				// A FileNotFoundException from opening the file lands here too, since the stream
				// is opened inside the try.
				state = State.FAILED;
				throw e;
			}
			// Leaves a CANCELLED state set by another thread during the read in place.
			if (!isCancelled()) {
				state = State.FINISHED;
			}
		}

		/** Writes the playlist and the time now. */
		void write(DataOutputStream out) throws IOException {
			// The write time becomes the timestamp that loadPlaylist later compares with its max
			// age.
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
			for (String value : new String[] { playlist.id, playlist.urlEncoded, playlist.title,
					playlist.description, playlist.artist, playlist.artwork }) {
				writeString(out, value);
			}
			out.writeInt(playlist.tracks.size());
			for (Track track : playlist.tracks) {
				writeString(out, track.file);
				writeString(out, track.title);
				writeString(out, track.description);
				writeString(out, track.type);
			}
		}

		private static void writeString(DataOutputStream out, String value) throws IOException {
			// writeUTF does not take null, so a null field is written as an empty string and reads
			// back as empty, not null.
			out.writeUTF(value != null ? value : "");
		}
	}

	/** Makes a playlist of the files in resource arrays. */
	static final class Expander {
		enum Status {
			PENDING, RUNNING, FINISHED, CANCELLED
		}

		/**
		 * Volatile so a cancel from the main thread is seen by the expand loop.
		 */
		volatile Status status = Status.PENDING;
		String title;
		String description;
		String artist;
		String artwork;
		private final String id;
		private final String urlEncoded;
		private final List<Track> tracks = new ArrayList<>();

		Expander(String id, String urlEncoded) {
			this.id = id;
			this.urlEncoded = urlEncoded;
		}

		/**
		 * Adds a track for each file, with the title, description and type at
		 * the same index, until cancelled.
		 */
		Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// moveTo never leaves CANCELLED, so a cancel before or during expand keeps the status
			// CANCELLED.
			moveTo(Status.RUNNING);
			// The other three arrays must be at least as long as files, or the index throws
			// ArrayIndexOutOfBoundsException; entries past the length of files are ignored.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			moveTo(Status.FINISHED);
			return this;
		}

		/**
		 * Synchronized with moveTo, so a cancel cannot land between moveTo's check and its write
		 * and be overwritten.
		 */
		synchronized void cancel() {
			status = Status.CANCELLED;
		}

		boolean isCancelled() {
			return status == Status.CANCELLED;
		}

		private synchronized void moveTo(Status next) {
			if (!isCancelled()) {
				status = next;
			}
		}

		Playlist toPlaylist() {
			// Every call shares the same track list, so tracks added later also appear in
			// playlists already returned.
			return new Playlist(id, urlEncoded, title, description, artist, artwork, tracks);
		}
	}
}
