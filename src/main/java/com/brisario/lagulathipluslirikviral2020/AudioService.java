/*
 * Holds the playlist last passed in; loading and expanding both simply replace it.
 */
package com.brisario.lagulathipluslirikviral2020;

/**
 * The player's side of the playlists: the PlaylistManagers hand it each playlist they load or
 * expand, and it keeps the latest as the one playback works from.
 */
final class AudioService {
    /**
     * volatile, so a playlist set on one thread is seen by readers on others.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
