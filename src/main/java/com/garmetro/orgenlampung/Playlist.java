/*
 * Keeps an ordered list of AudioItem tracks, a separate play order of their indexes for shuffling,
 * and the index of the current track. next and previous step through play positions and turn them
 * into item indexes, so the current track stays the same when the mode or order changes. Three
 * nested helpers produce playlists: PlaylistExpander from a screen's resource arrays,
 * PlaylistBuilder by fetching remote .m3u and .pls entries on a worker thread, and PlaylistLoader
 * by reading back the JSON that its own save writes.
 */
package com.garmetro.orgenlampung;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with its play modes and current track, shared by a screen and the
 * AudioService.
 */
public class Playlist {
    /**
     * Under SHUFFLE, next and previous walk the order list; under SEQUENTIAL they walk the item
     * indexes directly.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * A manual next wraps past the last track in every mode. OFF stops at the end only when a
     * track ended, ONE_TRACK repeats only when a track ended, and ALL_TRACKS always wraps.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    // MANUAL is a user's next or previous; TRACK_ENDED is the end of the playing track.
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistType { AUTOMATIC }

    /**
     * isSamePlaylist compares only this value, so a playlist whose id is null never counts as the
     * same list as any other.
     */
    public String id;
    public String name;
    // Asset sub-folder of the bundled tracks; empty when their paths start at the assets root.
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    // The screen that shows this list, reopened from the player's notification.
    public String ownerClassName;
    public String description;
    public String category;
    public String author;
    public String version;
    public String date;
    public String imageUrl;
    public String duration;
    public String album;
    public String year;
    public String cover;
    public String options;

    /**
     * The constructor keeps the list it is given rather than a copy, so the builders' item lists
     * become the playlist's own list.
     */
    private final List<AudioItem> items;
    // Play order of the item indexes while shuffling.
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * An item index, not a play position; -1 means there is no current track.
     */
    private int currentIndex = -1;

    /**
     * The play order starts as 0..n-1, so until shuffle() is called the shuffled order equals list
     * order. It is set only here, so it stays the length the items list had at construction.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * True when a track entry is a remote .m3u or .pls playlist that the manager must fetch.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Only the files array is checked; true as soon as any one entry is a remote playlist.
        for (String file : context.getResources().getStringArray(filesArrayRes)) {
            if (isRemotePlaylist(file)) {
                return true;
            }
        }
        return false;
    }

    static boolean isRemotePlaylist(String file) {
        // Case is ignored and any query string is dropped before the extension test, so an http or
        // https entry ending in ".PLS?x=1" counts. A local ".m3u" path does not count.
        String path = file.toLowerCase(Locale.US);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return (path.startsWith("http://") || path.startsWith("https://")) && (path.endsWith(".m3u") || path.endsWith(".pls"));
    }

    /**
     * Nothing is cached between comparisons, so there is no state to clear.
     */
    public static void resetComparison() {
    }

    public int size() {
        return items.size();
    }

    // The same logical list, whatever its contents.
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    // The same object, or the same list with the same tracks.
    public boolean matches(Object other) {
        // The identity check comes first, so a playlist with a null id still matches itself.
        if (this == other) {
            return true;
        }
        // Beyond the same id and size, every track must match pairwise in list order; the shuffle
        // order is not compared here (see hasSameOrder).
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other) || size() != ((Playlist) other).size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Two playlists that were never shuffled and have equal sizes always have the same order.
        return other != null && order.equals(other.order);
    }

    public void shuffle() {
        // Only the play order changes; currentIndex is untouched, so the current track stays
        // current while its play position moves. The order is used only while shuffleMode is
        // SHUFFLE.
        Collections.shuffle(order);
    }

    /**
     * Moves to the next track of the play order. At the end of the list it starts again unless a
     * track ended with repeat off; a track that ended with ONE_TRACK stays current. Returns false
     * when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track needs a current track; with currentIndex -1 it falls through and
        // starts the list.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return true;
        }
        // With no current track, playPosition is -1, so this yields 0, the first track in play
        // order. Example: sequential with 3 items and currentIndex 2 gives 3; a TRACK_ENDED with
        // repeat OFF returns false and leaves index 2 current, while any other case wraps to 0.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        // Example: shuffled order [2,0,1] with currentIndex 0 gives play position 1, so position 2
        // maps to item 1.
        currentIndex = itemAt(position);
        return true;
    }

    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Wraps from the first play position to the last whatever the repeat mode; with no current
        // track, position is -2, which also lands on the last.
        int position = playPosition() - 1;
        currentIndex = itemAt(position < 0 ? items.size() - 1 : position);
    }

    private int playPosition() {
        // In SHUFFLE this is the index's place in order, which is -1 when currentIndex is -1.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    private int itemAt(int position) {
        // position must lie in 0..size-1; order.get throws otherwise.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track instead of failing. Example: a saved
        // index of 5 loaded into a 3-track list becomes -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never reported as current, even while currentIndex is -1.
        return index >= 0 && index == currentIndex;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first track that AudioItem.matches accepts, or -1.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing and gives -1; otherwise it returns the first track with
            // an equal uri.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    static AudioItem.TrackType parseType(String type) {
        // Surrounding spaces and case are ignored; a name that matches no constant throws
        // IllegalArgumentException, and a null one throws NullPointerException.
        return AudioItem.TrackType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    /**
     * Builds a screen's playlist from its four parallel resource arrays.
     */
    public static class PlaylistExpander {
        public String name;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(Context context) {
        }

        /**
         * The four arrays are parallel: entry i of each describes one track, so the other arrays
         * must be at least as long as files. Each call appends, and remote playlist entries are
         * kept here as plain tracks.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(items);
            // The id is the name, so two expanders with the same name build lists that
            // isSamePlaylist treats as the same.
            playlist.id = name;
            playlist.name = name;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }
    }

    /**
     * Builds a playlist in a manager's worker thread, fetching each remote .m3u or .pls entry over
     * HTTP and putting its tracks in its place.
     */
    public static class PlaylistBuilder {
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public String description;
        public String category;
        public String author;
        public String version;
        public String date;
        public String imageUrl;
        public String duration;
        public String album;
        public String year;
        public String cover;
        public String options;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These flags are volatile because another thread polls them and calls cancel while
         * addTracks runs on the worker thread. pending stays true until addTracks starts.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // running is cleared in the finally block even if parseType throws on a bad type name.
            pending = false;
            running = true;
            try {
                // A cancel is seen only between entries; the entry in progress, including its
                // fetch, finishes first.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType trackType = parseType(types[i]);
                    if (!isRemotePlaylist(files[i])) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                        continue;
                    }
                    try {
                        // A remote entry is replaced by the tracks it lists; the entry itself is
                        // not added.
                        addEntries(fetch(files[i]), titles[i], descriptions[i], trackType);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed fetch does not stop the loop; the other entries are still
                        // added, but build then returns null.
                        failed = true;
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Adds the tracks of an .m3u ("#EXTINF:length,title" before each URL) or .pls
         * ("FileN=URL", "TitleN=title") text. Tracks the list gives no title take the entry's.
         */
        private void addEntries(String text, String title, String description, AudioItem.TrackType trackType) {
            // The title from the latest #EXTINF line; the next URL line uses it and clears it.
            String pendingTitle = null;
            List<AudioItem> plsItems = new ArrayList<AudioItem>();
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                int equals = line.indexOf('=');
                // The text before the first '=', lowercased, so "File1=..." gives "file1"; it is
                // "" when there is no '=' or the line starts with one.
                String key = equals > 0 ? line.substring(0, equals).toLowerCase(Locale.US) : "";
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (key.startsWith("file")) {
                    // A .pls file entry first takes the entry's own title; a later TitleN line
                    // replaces it.
                    plsItems.add(new AudioItem(line.substring(equals + 1).trim(), title, description, trackType));
                } else if (key.startsWith("title") && !plsItems.isEmpty()) {
                    // TitleN sets the title of the most recent FileN track, whatever the number; a
                    // title before any file line is ignored.
                    plsItems.get(plsItems.size() - 1).title = line.substring(equals + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && equals < 0) {
                    items.add(new AudioItem(line, pendingTitle != null && pendingTitle.length() > 0 ? pendingTitle : title, description, trackType));
                    pendingTitle = null;
                }
            }
            // Within one fetched text, the .pls tracks follow every .m3u track.
            items.addAll(plsItems);
        }

        private static String fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Only 200 is accepted; any other status, other 2xx codes included, becomes an
                // IOException that addTracks records as a failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                return readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }

        // Null when a remote entry could not be fetched.
        public Playlist build() {
            // A cancelled builder that had no failed fetch still returns a playlist of the tracks
            // added so far.
            if (failed) {
                return null;
            }
            // shuffleMode, repeatMode and ownerClassName are not set here, so the playlist keeps
            // SEQUENTIAL, OFF and null.
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.name = name;
            playlist.type = type;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.version = version;
            playlist.date = date;
            playlist.imageUrl = imageUrl;
            playlist.duration = duration;
            playlist.album = album;
            playlist.year = year;
            playlist.cover = cover;
            playlist.options = options;
            return playlist;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * The whole body is buffered and decoded as UTF-8 only at the end, so a multi-byte character
     * split across two reads still decodes correctly. The stream is closed even if a read fails.
     */
    static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder and loads it back.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile because another thread may set CANCELLED, which load checks between items;
         * nothing in this class sets CANCELLED itself.
         */
        public volatile LoadState state = LoadState.IDLE;
        // When the loaded file was saved, in ms.
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read or parsed. A cancel while loading leaves the state at CANCELLED.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.LOADING;
            try {
                // A missing file makes openFileInput throw FileNotFoundException. A missing
                // trackType, shuffleMode, repeatMode or savedTime throws JSONException, and an
                // unknown enum name throws IllegalArgumentException; both leave the state at
                // FAILED.
                JSONObject json = new JSONObject(readAll(context.openFileInput(fileName)));
                JSONArray jsonItems = json.getJSONArray("items");
                List<AudioItem> loadedItems = new ArrayList<AudioItem>();
                // A cancel stops reading items, but the items read so far still become the loaded
                // playlist.
                for (int i = 0; i < jsonItems.length() && state != LoadState.CANCELLED; i++) {
                    JSONObject jsonItem = jsonItems.getJSONObject(i);
                    // Keys that save left out because their value was null come back as null
                    // through these optString fallbacks.
                    AudioItem item = new AudioItem(jsonItem.optString("uri", null), jsonItem.optString("title", null),
                            jsonItem.optString("description", null), AudioItem.TrackType.valueOf(jsonItem.getString("trackType")));
                    item.album = jsonItem.optString("album", null);
                    item.artist = jsonItem.optString("artist", null);
                    item.year = jsonItem.optString("year", null);
                    loadedItems.add(item);
                }
                // The shuffle order is not saved, so a loaded playlist starts with order 0..n-1
                // even when its mode is SHUFFLE.
                Playlist loaded = new Playlist(loadedItems);
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", "");
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                timestamp = json.getLong("savedTime");
                // The playlist is replaced even after a cancel; only the state shows that the load
                // was cancelled.
                playlist = loaded;
                if (state != LoadState.CANCELLED) {
                    state = LoadState.LOADED;
                }
            } catch (FileNotFoundException e) {
                state = LoadState.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
        }

        /**
         * Needs a playlist, either from the constructor or from an earlier load.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.SAVING;
            try {
                JSONArray jsonItems = new JSONArray();
                for (AudioItem item : playlist.items) {
                    jsonItems.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                // A null value removes its key from the JSON object, so null fields are left out
                // of the file. savedTime is what load later reads into timestamp.
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("savedTime", System.currentTimeMillis())
                        .put("items", jsonItems);
                // MODE_PRIVATE replaces any existing file of the same name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // SAVED is set only after the write and the close have both succeeded.
                state = LoadState.SAVED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unable to write playlist file " + fileName, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            // Returns the playlist given to the constructor or the one from the latest load, and
            // null before either.
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }
    }
}
