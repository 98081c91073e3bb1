package com.valvotia.wannaonefullalbum;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An ordered list of tracks with a current index, a play order and a repeat mode, identified by
 * {@link #id}.
 * <p>
 * A screen's playlist comes from its four parallel string arrays
 * {@code <Screen>_track_files/_titles/_descriptions/_types}. Each entry of {@code _track_types} is
 * one of:
 * <ul>
 * <li>{@link #TYPE_ASSET} "asset": the file entry is a file name in the app's assets, under the
 * playlist's {@link #folder} (which is the playlist id, e.g.
 * {@code assets/Audio483045/playlist_915073_495624_483045/track1.mp3});</li>
 * <li>{@link #TYPE_FILE} "file": the file entry is the URL of a remote audio file;</li>
 * <li>{@link #TYPE_STREAM} "stream": the file entry is the URL of a live stream;</li>
 * <li>{@link #TYPE_PLAYLIST} "playlist": the file entry is the URL of a remote .m3u or .pls
 * playlist, which the expander fetches and replaces by its entries (an entry with a length of -1
 * or none is a live stream, one with a length a remote file). Such a playlist
 * {@link #isExpandable is expandable}: its screen has the playlist manager expand it.</li>
 * </ul>
 */
public class Playlist {

    public static final String TYPE_ASSET = "asset";
    public static final String TYPE_FILE = "file";
    public static final String TYPE_STREAM = "stream";
    public static final String TYPE_PLAYLIST = "playlist";

    public enum PlaylistOrder {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    /** MANUAL: the user moved on. COMPLETED: the current track played to its end. */
    public enum AdvanceReason {MANUAL, COMPLETED}

    private static final String TAG = "Playlist";
    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String image;
    public String info;
    public String language;
    public String album;
    /** the asset folder of the tracks: the playlist id */
    public String folder;
    /** the screen that shows this playlist (the service's notification opens it) */
    public String className;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** the position in the current track (ms), saved with the list */
    public int currentPosition;
    /** the current index (-1 = none) */
    private int currentIndex = -1;

    private final List<AudioItem> items = new ArrayList<>();
    /** the play order under SHUFFLE: a permutation of the item indexes */
    private int[] shuffled;

    Playlist() {
    }

    /** True when any track of the arrays is a remote playlist that must be fetched and expanded. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        for (String type : context.getResources().getStringArray(typesArrayId)) {
            if (TYPE_PLAYLIST.equals(type)) {
                return true;
            }
        }
        return false;
    }

    private static String at(String[] array, int i) {
        return array != null && i < array.length ? array[i] : null;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isCurrentIndex(int index) {
        return index >= 0 && index == getCurrentIndex();
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        if (url != null) {
            for (int i = 0; i < items.size(); i++) {
                if (url.equals(items.get(i).url)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The same playlist (same id), whatever its tracks; false for null. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same play order. */
    public boolean sameContentAs(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.items.size() != items.size() || order != other.order) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        if (order == PlaylistOrder.SHUFFLE) {
            return java.util.Arrays.equals(playOrder(), other.playOrder());
        }
        return true;
    }

    /** This very list, or one with the same id, tracks, order and current index. */
    public boolean isEqualTo(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        return matches(other) && sameContentAs(other) && getCurrentIndex() == other.getCurrentIndex();
    }

    /** Makes a new random play order for SHUFFLE, starting with the current track. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes, RANDOM);
        int current = getCurrentIndex();
        if (current >= 0) {
            indexes.remove(Integer.valueOf(current));
            indexes.add(0, current);
        }
        shuffled = new int[indexes.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = indexes.get(i);
        }
    }

    /** The item indexes in play order. */
    private int[] playOrder() {
        if (order == PlaylistOrder.SHUFFLE) {
            if (shuffled == null || shuffled.length != items.size()) {
                shuffle();
            }
            return shuffled;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private int positionInOrder(int[] playOrder) {
        int current = getCurrentIndex();
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == current) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A manual move wraps from the last track to the first.
     * At the end of a track, ONE_TRACK stays on it, ALL_TRACKS wraps and OFF ends with no current
     * track after the last one.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && getCurrentIndex() >= 0) {
            return;
        }
        int[] playOrder = playOrder();
        int next = positionInOrder(playOrder) + 1;
        if (next >= playOrder.length) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            next = 0;
        }
        currentIndex = playOrder[next];
    }

    /** Moves to the previous track in play order, from the first one to the last. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        int[] playOrder = playOrder();
        int position = positionInOrder(playOrder) - 1;
        currentIndex = playOrder[position >= 0 ? position : playOrder.length - 1];
    }

    // ------------------------------------------------------------------------
    // JSON form, as the loader saves it
    // ------------------------------------------------------------------------

    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id).put("name", name).put("title", title).put("author", author)
                .put("description", description).put("image", image).put("info", info)
                .put("language", language).put("album", album).put("folder", folder)
                .put("className", className).put("order", order.name())
                .put("repeatMode", repeatMode.name()).put("playbackState", playbackState.name())
                .put("currentIndex", currentIndex).put("currentPosition", currentPosition);
        JSONArray list = new JSONArray();
        for (AudioItem item : items) {
            list.put(new JSONObject().put("url", item.url).put("title", item.title)
                    .put("description", item.description).put("album", item.album)
                    .put("artist", item.artist).put("year", item.year)
                    .put("source", item.source.name()));
        }
        o.put("items", list);
        return o;
    }

    static Playlist fromJson(JSONObject o) throws JSONException {
        Playlist p = new Playlist();
        p.id = o.optString("id", null);
        p.name = o.optString("name", null);
        p.title = o.optString("title", null);
        p.author = o.optString("author", null);
        p.description = o.optString("description", null);
        p.image = o.optString("image", null);
        p.info = o.optString("info", null);
        p.language = o.optString("language", null);
        p.album = o.optString("album", null);
        p.folder = o.optString("folder", null);
        p.className = o.optString("className", null);
        p.order = PlaylistOrder.valueOf(o.optString("order", PlaylistOrder.SEQUENTIAL.name()));
        p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
        p.playbackState = AudioService.PlaybackState.valueOf(
                o.optString("playbackState", AudioService.PlaybackState.Stopped.name()));
        p.currentPosition = o.optInt("currentPosition", 0);
        JSONArray list = o.getJSONArray("items");
        for (int i = 0; i < list.length(); i++) {
            JSONObject j = list.getJSONObject(i);
            AudioItem item = new AudioItem(j.optString("url", null), j.optString("title", null),
                    j.optString("description", null),
                    AudioItem.Source.valueOf(j.optString("source", AudioItem.Source.ASSET.name())));
            item.album = j.optString("album", null);
            item.artist = j.optString("artist", null);
            item.year = j.optString("year", null);
            p.items.add(item);
        }
        p.setCurrentIndex(o.optInt("currentIndex", -1));
        return p;
    }

    /**
     * Builds a playlist from the four parallel arrays. Entries of type playlist are fetched (on the
     * calling thread) and replaced by their tracks; {@link #cancel} from another thread stops this,
     * also while a fetch is under way.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLISECS = 15000;

        public String id;
        public String name;
        public String title;
        public String author;
        public String description;
        public String image;
        public String info;
        public String language;
        public String album;
        public String className;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public int currentPosition;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesArrayId, int titlesArrayId,
                                              int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
                    res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            running = true;
            try {
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    String file = files[i] != null ? files[i].trim() : "";
                    String type = at(types, i);
                    String trackTitle = at(titles, i);
                    String trackDescription = at(descriptions, i);
                    if (TYPE_PLAYLIST.equals(type)) {
                        try {
                            items.addAll(parse(file, fetch(file), trackTitle, trackDescription));
                        } catch (IOException e) {
                            if (!cancelled) {
                                Log.w(TAG, "cannot expand " + file, e);
                                failed = true;
                            }
                        }
                    } else {
                        AudioItem.Source source = TYPE_ASSET.equals(type) ? AudioItem.Source.ASSET
                                : TYPE_STREAM.equals(type) ? AudioItem.Source.STREAM : AudioItem.Source.FILE;
                        items.add(new AudioItem(file, trackTitle, trackDescription, source));
                    }
                }
            } finally {
                running = false;
                finished = true;
            }
            return this;
        }

        /** The playlist; null when remote playlists failed and left no track. */
        public Playlist build() {
            finished = true;
            if (failed && items.isEmpty()) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.folder = id;
            p.name = name;
            p.title = title;
            p.author = author;
            p.description = description;
            p.image = image;
            p.info = info;
            p.language = language;
            p.album = album;
            p.className = className;
            p.order = order != null ? order : PlaylistOrder.SEQUENTIAL;
            p.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            p.items.addAll(items);
            p.setCurrentIndex(currentIndex);
            p.currentPosition = currentPosition;
            return p;
        }

        public boolean isRunning() {
            return running;
        }

        /** Not yet done: tracks may still be added. */
        public boolean isPending() {
            return !finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * Fetches on a thread of its own, so that a cancel ends the wait at once; the abandoned
         * request ends by its timeout.
         */
        private String fetch(final String address) throws IOException {
            FutureTask<String> task = new FutureTask<>(new Callable<String>() {
                @Override
                public String call() throws IOException {
                    return download(address);
                }
            });
            new Thread(task, "PlaylistExpander").start();
            while (true) {
                if (cancelled) {
                    task.cancel(true);
                    throw new IOException("cancelled");
                }
                try {
                    return task.get(100, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    // check for a cancel, then wait on
                } catch (InterruptedException e) {
                    throw new IOException(e);
                } catch (ExecutionException e) {
                    throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
                }
            }
        }

        private static String download(String address) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            try {
                c.setConnectTimeout(TIMEOUT_MILLISECS);
                c.setReadTimeout(TIMEOUT_MILLISECS);
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                InputStream in = c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                c.disconnect();
            }
        }

        /**
         * The entries of an .m3u (#EXTINF:length,title before each URL) or .pls ([playlist],
         * FileN/TitleN/LengthN) text. Relative entries are resolved against the playlist's URL.
         */
        static List<AudioItem> parse(String address, String text, String fallbackTitle,
                                     String description) throws IOException {
            List<AudioItem> result = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new java.io.StringReader(text));
            String first = text.trim().toLowerCase();
            if (first.startsWith("[playlist]")) {
                TreeMap<Integer, String[]> entries = new TreeMap<>();
                for (String line; (line = reader.readLine()) != null; ) {
                    int eq = line.indexOf('=');
                    String key = eq > 0 ? line.substring(0, eq).trim().toLowerCase() : "";
                    String value = eq > 0 ? line.substring(eq + 1).trim() : "";
                    int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1
                            : key.startsWith("length") ? 2 : -1;
                    String number = field == 0 ? key.substring(4) : field == 1 ? key.substring(5)
                            : field == 2 ? key.substring(6) : "";
                    if (field >= 0 && number.matches("\\d+")) {
                        String[] entry = entries.get(Integer.valueOf(number));
                        if (entry == null) {
                            entry = new String[3];
                            entries.put(Integer.valueOf(number), entry);
                        }
                        entry[field] = value;
                    }
                }
                for (String[] entry : entries.values()) {
                    if (!TextUtils.isEmpty(entry[0])) {
                        result.add(entryItem(address, entry[0], entry[1], entry[2], fallbackTitle, description));
                    }
                }
            } else {
                String length = null;
                String entryTitle = null;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.toUpperCase().startsWith("#EXTINF:")) {
                        String info = line.substring(8);
                        int comma = info.indexOf(',');
                        length = comma >= 0 ? info.substring(0, comma).trim() : info.trim();
                        entryTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        result.add(entryItem(address, line, entryTitle, length, fallbackTitle, description));
                        length = null;
                        entryTitle = null;
                    }
                }
            }
            return result;
        }

        private static AudioItem entryItem(String address, String entry, String entryTitle,
                                           String length, String fallbackTitle, String description)
                throws IOException {
            String url = new URL(new URL(address), entry).toString();
            boolean hasEnd = length != null && length.matches("\\d+");
            String itemTitle = !TextUtils.isEmpty(entryTitle) ? entryTitle
                    : !TextUtils.isEmpty(fallbackTitle) ? fallbackTitle : url;
            return new AudioItem(url, itemTitle, description,
                    hasEnd ? AudioItem.Source.FILE : AudioItem.Source.STREAM);
        }
    }

    /**
     * Saves a playlist to a file in the app's files directory, with the time of saving, and loads
     * it back. Setting {@link #state} to {@link LoadState#CANCELLED} from another thread stops a
     * load or save that has not yet finished.
     */
    public static class PlaylistLoader {
        public enum LoadState {NONE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED}

        public volatile LoadState state = LoadState.NONE;
        /** when the file was saved (ms since the epoch) */
        public volatile long timestamp;

        private Playlist playlist;
        private JSONObject loaded;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. Unreadable content fails. */
        public void load(Context context, String file) throws IOException {
            setState(LoadState.LOADING);
            if (isCancelled()) {
                return;
            }
            InputStream in = context.openFileInput(file);
            String text;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                for (String line; (line = reader.readLine()) != null && state != LoadState.CANCELLED; ) {
                    sb.append(line).append('\n');
                }
                text = sb.toString();
            } finally {
                in.close();
            }
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                JSONObject o = new JSONObject(text);
                timestamp = o.getLong("timestamp");
                loaded = o.getJSONObject("playlist");
                playlist = null;
                setState(LoadState.LOADED);
            } catch (JSONException e) {
                Log.w(TAG, "unreadable playlist file " + file, e);
                setState(LoadState.FAILED);
            }
        }

        /** The loaded playlist, or the one given to the constructor. */
        public Playlist getPlaylist(Context context) {
            if (playlist == null && loaded != null) {
                try {
                    playlist = fromJson(loaded);
                } catch (JSONException | IllegalArgumentException e) {
                    Log.w(TAG, "unreadable playlist", e);
                    setState(LoadState.FAILED);
                }
            }
            return playlist;
        }

        public void save(Context context, String file) throws IOException {
            setState(LoadState.SAVING);
            long now = System.currentTimeMillis();
            String text;
            try {
                text = new JSONObject().put("timestamp", now).put("playlist", playlist.toJson()).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (state == LoadState.CANCELLED) {
                return;
            }
            OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            timestamp = now;
            setState(LoadState.SAVED);
        }

        /** A cancel that came in meanwhile stays. */
        private synchronized void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }
}
