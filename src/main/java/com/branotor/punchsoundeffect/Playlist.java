package com.branotor.punchsoundeffect;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its id, name, position, options, flags and extras, and its tracks.
 */
public class Playlist {

    public String id = "";

    public String name = "";

    public int position;

    public int options;

    public int flags;

    public String extras = "";

    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist() {
    }

    /**
     * The playlist that a read file holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist read = file.playlist;
        id = read.id;
        name = read.name;
        position = read.position;
        options = read.options;
        flags = read.flags;
        extras = read.extras;
        tracks.addAll(read.tracks);
    }

    /**
     * A playlist in the app's private file of the given name, as text: the properties timestamp,
     * id, name, position, options, flags, extras, tracks (their count) and track.N.file, .title,
     * .description and .type.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState {
            PENDING, RUNNING, CANCELLED, FAILED, FINISHED
        }

        public volatile PlaylistFileState state = PlaylistFileState.PENDING;

        /**
         * When the file was written, in milliseconds.
         */
        public long timestamp;

        private Playlist playlist;

        /**
         * A file to read.
         */
        public PlaylistFile() {
            playlist = new Playlist();
        }

        /**
         * A file to write the playlist to.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Ends FINISHED, FAILED when the content cannot be read, or CANCELLED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void read(Context context, String filename) throws IOException {
            Properties properties = new Properties();
            try (InputStream in = context.openFileInput(filename)) {
                if (state == PlaylistFileState.PENDING) {
                    state = PlaylistFileState.RUNNING;
                }
                properties.load(in);
            }
            try {
                Playlist read = new Playlist();
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
                read.id = properties.getProperty("id", "");
                read.name = properties.getProperty("name", "");
                read.position = Integer.parseInt(properties.getProperty("position"));
                read.options = Integer.parseInt(properties.getProperty("options"));
                read.flags = Integer.parseInt(properties.getProperty("flags"));
                read.extras = properties.getProperty("extras", "");
                int count = Integer.parseInt(properties.getProperty("tracks"));
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        return;
                    }
                    String track = "track." + i + ".";
                    read.tracks.add(new Track(properties.getProperty(track + "file", ""),
                            properties.getProperty(track + "title", ""),
                            properties.getProperty(track + "description", ""),
                            properties.getProperty(track + "type", "")));
                }
                playlist = read;
                if (state == PlaylistFileState.RUNNING) {
                    state = PlaylistFileState.FINISHED;
                }
            } catch (IllegalArgumentException e) {
                state = PlaylistFileState.FAILED;
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            timestamp = System.currentTimeMillis();
            Properties properties = new Properties();
            properties.setProperty("timestamp", Long.toString(timestamp));
            properties.setProperty("id", playlist.id);
            properties.setProperty("name", playlist.name);
            properties.setProperty("position", Integer.toString(playlist.position));
            properties.setProperty("options", Integer.toString(playlist.options));
            properties.setProperty("flags", Integer.toString(playlist.flags));
            properties.setProperty("extras", playlist.extras);
            properties.setProperty("tracks", Integer.toString(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                Track track = playlist.tracks.get(i);
                properties.setProperty("track." + i + ".file", track.file);
                properties.setProperty("track." + i + ".title", track.title);
                properties.setProperty("track." + i + ".description", track.description);
                properties.setProperty("track." + i + ".type", track.type);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                properties.store(out, null);
            }
            state = PlaylistFileState.FINISHED;
        }
    }

    /**
     * Builds a new playlist with the given id and name, its fields and the tracks that it adds.
     */
    public static class PlaylistBuilder {

        public enum PlaylistBuilderState {
            PENDING, RUNNING, CANCELLED, FINISHED
        }

        public volatile PlaylistBuilderState state = PlaylistBuilderState.PENDING;

        public int position;

        public int options;

        public int flags;

        public String extras = "";

        private final Playlist playlist = new Playlist();

        public PlaylistBuilder(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        public void cancel() {
            state = PlaylistBuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistBuilderState.CANCELLED;
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index
         * ("" where an array is shorter), until cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistBuilderState.PENDING) {
                state = PlaylistBuilderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        public Playlist build() {
            playlist.position = position;
            playlist.options = options;
            playlist.flags = flags;
            playlist.extras = extras;
            if (state == PlaylistBuilderState.RUNNING) {
                state = PlaylistBuilderState.FINISHED;
            }
            return playlist;
        }
    }
}
