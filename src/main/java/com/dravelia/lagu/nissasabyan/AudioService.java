/*
 * Holds in one static volatile field the playlist last handed over by the PlaylistManager, loaded
 * from a file or expanded from resources; each call replaces it.
 */
package com.dravelia.lagu.nissasabyan;

/**
 * Stand-in for the app's playback service, which is not part of this back
 * end: only the two calls that the {@link PlaylistManager} makes.
 * It keeps the playlist to be played; there is no player.
 */
final class AudioService {
	/** The playlist that the audio service plays. */
	static volatile Playlist playlist;

	private AudioService() {
	}

	/** Called when a playlist has been loaded from a file. */
	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/** Called when the current playlist has been expanded. */
	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
