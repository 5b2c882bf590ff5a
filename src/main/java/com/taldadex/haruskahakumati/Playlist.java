/*
 * Holds a playlist's details and its tracks as four index-aligned arrays, and offers two ways to
 * obtain one. PlaylistFile keeps a playlist in an app-private properties file: save writes keys
 * from the playlist it holds, load parses them into a new Playlist that build then returns, and a
 * volatile state lets another thread cancel a load between tracks. PlaylistBuilder collects
 * details and joined track arrays, and its build copies those references into a new Playlist,
 * checking a volatile cancel flag before and after.
 */
package com.taldadex.haruskahakumati;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

/**
 * A playlist: its id, title and details, and its tracks as four parallel arrays.
 */
public class Playlist {

    public final String playlistId;
    public final String title;
    public String description;
    public String image;
    public String author;
    public String language;
    /**
     * Track i is files[i], titles[i], descriptions[i] and trackTypes[i]; nothing here forces equal
     * lengths, and save takes the count from files and reads a missing or shorter array as null
     * entries.
     */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    /**
     * Package-private: code outside this package cannot construct a Playlist directly.
     */
    Playlist(String playlistId, String title) {
        this.playlistId = playlistId;
        this.title = title;
    }

    /**
     * A playlist in an app-private file, kept as properties: id, title, description, image,
     * author, language, tracks (the count), and file.N, title.N, description.N and type.N for each
     * track. Text that is not UTF-8 cannot be read; text without an id or a track count stops the
     * load.
     */
    public static class PlaylistFile {

        /**
         * Load sets WORKING and ends at DONE or STOPPED, or returns with CANCELLED left in place.
         * A CANCELLED set before load begins is overwritten by WORKING, and a failed read leaves
         * WORKING, since the IOException propagates.
         */
        public enum LoadState { PENDING, WORKING, DONE, STOPPED, CANCELLED }

        /**
         * Callers set CANCELLED, from any thread, to stop a load in progress.
         */
        public volatile LoadState loadState = LoadState.PENDING;
        /**
         * When the file loaded was last written.
         */
        public long lastModified;
        /**
         * Null unless given to the constructor or set by a load that reaches DONE; save
         * dereferences it, so save needs one of those first.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String name) throws IOException {
            loadState = LoadState.WORKING;
            Properties properties = new Properties();
            // The decoder from newDecoder() reports malformed input instead of replacing it, so
            // bytes that are not UTF-8 surface from load as a CharacterCodingException, which is
            // an IOException.
            try (Reader reader = new InputStreamReader(context.openFileInput(name), StandardCharsets.UTF_8.newDecoder())) {
                // openFileInput has already succeeded, so the file exists; the time is kept even
                // if the load then stops.
                lastModified = context.getFileStreamPath(name).lastModified();
                properties.load(reader);
            }
            Playlist read = new Playlist(properties.getProperty("id"), properties.getProperty("title"));
            read.description = properties.getProperty("description");
            read.image = properties.getProperty("image");
            read.author = properties.getProperty("author");
            read.language = properties.getProperty("language");
            int count;
            try {
                // parseInt(null) also throws NumberFormatException, so a missing tracks key and a
                // value such as abc both become -1 and stop the load.
                count = Integer.parseInt(properties.getProperty("tracks"));
            } catch (NumberFormatException e) {
                count = -1;
            }
            // A count of 0 passes and yields empty arrays; the title may be null, since only the
            // id is required.
            if (read.playlistId == null || count < 0) {
                loadState = LoadState.STOPPED;
                return;
            }
            read.files = new String[count];
            read.titles = new String[count];
            read.descriptions = new String[count];
            read.trackTypes = new String[count];
            // Absent per-track keys read as null, and keys past the count are ignored: tracks=2
            // reads file.0 and file.1 but never file.2.
            for (int i = 0; i < count; i++) {
                // Checked once per track; a cancel returns here with the held playlist unchanged.
                if (loadState == LoadState.CANCELLED) {
                    return;
                }
                read.files[i] = properties.getProperty("file." + i);
                read.titles[i] = properties.getProperty("title." + i);
                read.descriptions[i] = properties.getProperty("description." + i);
                read.trackTypes[i] = properties.getProperty("type." + i);
            }
            // Assigned before DONE is written to the volatile field, so a thread that reads DONE
            // also sees this playlist.
            playlist = read;
            loadState = LoadState.DONE;
        }

        /**
         * The playlist load read, or the one this file was made with.
         */
        public Playlist build(Context context) {
            return playlist;
        }

        /**
         * Null details get no key, so a reload reads them as null; e.g. 3 files and 2 titles write
         * title.0 and title.1 but no title.2. MODE_PRIVATE replaces any existing file of that
         * name.
         */
        public void save(Context context, String name) throws IOException {
            Properties properties = new Properties();
            put(properties, "id", playlist.playlistId);
            put(properties, "title", playlist.title);
            put(properties, "description", playlist.description);
            put(properties, "image", playlist.image);
            put(properties, "author", playlist.author);
            put(properties, "language", playlist.language);
            int count = playlist.files != null ? playlist.files.length : 0;
            properties.setProperty("tracks", String.valueOf(count));
            for (int i = 0; i < count; i++) {
                put(properties, "file." + i, playlist.files[i]);
                put(properties, "title." + i, at(playlist.titles, i));
                put(properties, "description." + i, at(playlist.descriptions, i));
                put(properties, "type." + i, at(playlist.trackTypes, i));
            }
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                properties.store(writer, null);
            }
        }

        /**
         * Properties, a Hashtable, throws on a null value, so null is left out instead of stored.
         */
        private static void put(Properties properties, String key, String value) {
            if (value != null) {
                properties.setProperty(key, value);
            }
        }

        /**
         * Lets save index titles, descriptions and trackTypes up to the files count even when one
         * is null or shorter.
         */
        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        public boolean isPending() {
            return loadState == LoadState.PENDING;
        }

        public boolean isWorking() {
            return loadState == LoadState.WORKING;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        public boolean isStopped() {
            return loadState == LoadState.STOPPED;
        }
    }

    /**
     * Builds a playlist from the tracks in files, titles, descriptions and trackTypes, to which
     * withResources adds more.
     */
    public static class PlaylistBuilder {

        /**
         * cancel can set CANCELLED from any state, even after DONE, and nothing sets another state
         * after it, so from then on build always returns null.
         */
        private enum BuildState { WAITING, BUILDING, DONE, CANCELLED }

        /**
         * build hands these very arrays to the playlist, not copies.
         */
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        public String description;
        public String image;
        public String author;
        public String language;
        private final String playlistId;
        private final String title;
        private volatile BuildState buildState = BuildState.WAITING;

        public PlaylistBuilder(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * Adds the tracks after the builder's own, in new arrays, so arrays shared with another
         * playlist are left as they are.
         */
        public PlaylistBuilder withResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = join(this.files, files);
            this.titles = join(this.titles, titles);
            this.descriptions = join(this.descriptions, descriptions);
            this.trackTypes = join(this.trackTypes, trackTypes);
            return this;
        }

        /**
         * If either side is null the other is returned itself, uncopied; otherwise a new array of
         * the summed length holds first then second, e.g. [a] and [b, c] give [a, b, c].
         */
        private static String[] join(String[] first, String[] second) {
            if (first == null || second == null) {
                return first == null ? second : first;
            }
            String[] joined = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, joined, first.length, second.length);
            return joined;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            if (buildState == BuildState.CANCELLED) {
                return null;
            }
            buildState = BuildState.BUILDING;
            Playlist playlist = new Playlist(playlistId, title);
            playlist.description = description;
            playlist.image = image;
            playlist.author = author;
            playlist.language = language;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            if (buildState == BuildState.CANCELLED) {
                return null;
            }
            buildState = BuildState.DONE;
            return playlist;
        }

        public void cancel() {
            buildState = BuildState.CANCELLED;
        }

        public boolean isWaiting() {
            return buildState == BuildState.WAITING;
        }

        public boolean isBuilding() {
            return buildState == BuildState.BUILDING;
        }

        public boolean isCancelled() {
            return buildState == BuildState.CANCELLED;
        }
    }
}
