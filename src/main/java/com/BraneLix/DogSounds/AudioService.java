package com.BraneLix.DogSounds;

/**
 * The playback service is not in this program; this class holds only the hooks through which
 * Audioplayer_1609950222_db211148b6_PlaylistManager hands it playlists, and keeps what it is handed.
 */
public class AudioService {

    /**
     * volatile: written by the thread that delivers a playlist and read by others. Only the latest
     * of each is kept.
     */
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
