package com.branotor.punchsoundeffect;

/**
 * Stand-in for the app's audio player, which is not in this code: it only keeps the playlist that
 * the playlist manager hands it, as the one to play.
 */
public class AudioService {

    static Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
