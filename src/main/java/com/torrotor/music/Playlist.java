/*
 * Models a playlist, its navigation, how it is built and how it is stored. PlaylistExpander fills
 * a list of tracks from resource string arrays, optionally reading their tags with
 * MediaMetadataRetriever, and build() copies that list into a Playlist with a fresh shuffle order.
 * PlaylistFile writes a Playlist as JSON and reads it back for the Playlist(PlaylistFile, Context)
 * constructor. Navigation works on positions in the play order: indexAt maps a position to a track
 * index, positionOf maps it back, and previousTrack and advance move currentIndex, which stays -1
 * or a valid index. The static appContext is stored by the screen-side expander and read by the
 * worker-side one, so the screen's shell must be made first.
 */
package com.torrotor.music;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with its identity, its play and repeat modes, the shuffle order and the
 * current track. The key names the playlist ("<assets folder>/<playlist id>"): two instances with
 * the same key are the same playlist, whatever their state. Built by PlaylistExpander, or read
 * back from a PlaylistFile.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK and ALL_TRACKS change only what follows the end of a track (AUTOMATIC); MANUAL
     * ignores repeatMode.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistLoadMode { AUTOMATIC }

    /**
     * MANUAL is the next button and always wraps at the end. AUTOMATIC is the end of a track and
     * follows repeatMode.
     */
    public enum PlaylistAdvance { MANUAL, AUTOMATIC }

    /**
     * The application context captured where the screen builds a playlist shell. The manager
     * expands that shell on its worker thread with PlaylistExpander(playlistId, title), which has
     * no Context of its own to open assets and read tags with.
     */
    private static volatile Context appContext;

    /**
     * Built from an expander, all three equal the key; read from a file, each is taken from its
     * own field.
     */
    public String key;
    public String id;
    public String playlistId;
    public String title;
    public String folder;
    public String className;
    public PlaylistMode playMode = PlaylistMode.SEQUENTIAL;
    public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistExpander.ExpandState expandState;
    /**
     * Never null from these constructors, though size() also copes with null.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Track indices in shuffled play order, a permutation of 0 to size-1, for example [2, 0, 1]
     * for three tracks.
     */
    public List<Integer> order = new ArrayList<>();
    /**
     * Not written to the playlist file, so a playlist read back keeps the Stopped default.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public String options;
    public String source;
    public String metadata;
    public String extras;

    /**
     * -1 means no current track; every write goes through setCurrentIndex or indexAt, so it is
     * always -1 or a valid index.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistExpander expander) {
        key = expander.key;
        // The key is also the id the manager and the service pass around, so a playlist expanded
        // from PlaylistExpander(playlistId, title) gets the same key back.
        id = key;
        playlistId = key;
        title = expander.title;
        folder = folderOf(key);
        className = expander.className;
        playMode = expander.playMode;
        loadMode = expander.loadMode;
        repeatMode = expander.repeatMode;
        expandState = expander.expandState;
        // The list is copied, so a later setItems or expand on the expander leaves this playlist
        // alone; the AudioItem objects themselves are shared.
        items = new ArrayList<>(expander.items);
        options = expander.options;
        source = expander.source;
        metadata = expander.metadata;
        extras = expander.extras;
        // Must follow the items, since shuffle sizes the order from them.
        shuffle();
    }

    /**
     * Reads the playlist from a file that load() has read. A field missing from the file keeps
     * its default; a file that is no playlist throws IOException.
     */
    public Playlist(PlaylistFile file, Context context) throws IOException {
        if (file.json == null) throw new IOException("playlist file not loaded");
        try {
            JSONObject json = file.json;
            key = string(json, "key");
            id = string(json, "id");
            playlistId = string(json, "playlistId");
            title = string(json, "title");
            folder = string(json, "folder");
            className = string(json, "className");
            // An unknown enum name throws IllegalArgumentException, which ends as the IOException
            // below.
            if (json.has("playMode")) playMode = PlaylistMode.valueOf(json.getString("playMode"));
            if (json.has("loadMode")) loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
            if (json.has("repeatMode")) repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            if (json.has("expandState")) {
                expandState = PlaylistExpander.ExpandState.valueOf(json.getString("expandState"));
            }
            options = string(json, "options");
            source = string(json, "source");
            metadata = string(json, "metadata");
            extras = string(json, "extras");

            // Unlike the other fields, items is required: a missing array throws JSONException.
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String name = string(item, "source");
                AudioItem audioItem = new AudioItem(string(item, "title"), string(item, "description"),
                        string(item, "url"), name != null ? AudioItem.Source.valueOf(name) : null);
                audioItem.artist = string(item, "artist");
                audioItem.album = string(item, "album");
                audioItem.year = string(item, "year");
                items.add(audioItem);
            }

            // An order that is no permutation of the tracks is replaced by a new one.
            array = json.optJSONArray("order");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) order.add(array.getInt(i));
            }
            boolean permutation = order.size() == items.size();
            // Example: three tracks with order [0, 2, 2] pass the size check but lack 1, so a new
            // order is made.
            for (int i = 0; permutation && i < order.size(); i++) permutation = order.contains(i);
            if (!permutation) shuffle();

            // Set after the items are read, so a saved index past the end becomes -1.
            setCurrentIndex(json.optInt("currentIndex", -1));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("not a playlist: " + e.getMessage(), e);
        }
    }

    /**
     * Forgets the application context captured for the manager's expansion, once the screen has
     * taken over a loaded or expanded playlist. The next playlist shell captures it again.
     */
    static void reset() {
        appContext = null;
    }

    /**
     * A playlist is expandable when the track types of the context's screen
     * (<SimpleClassName>_track_types) hold a track whose tags can be read, that is any track
     * but a live stream. Without such an array nothing can be expanded.
     */
    static boolean isExpandable(Context context) {
        Resources resources = context.getResources();
        // Example: a context of class MainActivity looks for the array MainActivity_track_types;
        // getIdentifier gives 0 when there is none.
        int resId = resources.getIdentifier(context.getClass().getSimpleName() + "_track_types",
                "array", context.getPackageName());
        if (resId == 0) return false;
        for (String type : resources.getStringArray(resId)) {
            // A type name that is not an AudioItem.Source constant throws IllegalArgumentException
            // out of sourceOf.
            if (!sourceOf(type).isStream()) return true;
        }
        return false;
    }

    /**
     * The same playlist, whatever its tracks, modes or playback state: the keys are equal.
     */
    boolean matches(Playlist other) {
        // A null key matches nothing, not even another null key.
        return other != null && key != null && key.equals(other.key);
    }

    int size() {
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String urlAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.url : null;
    }

    int currentIndex() {
        return currentIndex;
    }

    // An index that names no track clears the selection.
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // Asking about -1 is false even though -1 is the value for no track.
        return currentIndex != -1 && currentIndex == index;
    }

    AudioItem getCurrentItem() {
        return itemAt(currentIndex);
    }

    /**
     * Makes a new shuffle order, a permutation of the track indices. It is used only while
     * playMode is SHUFFLE.
     */
    void shuffle() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0, size = size(); i < size; i++) list.add(i);
        // Uses Collections' default random source, so each call gives a new order.
        Collections.shuffle(list);
        order = list;
    }

    /**
     * The track index at a position of the play order: the shuffle order while shuffling, the
     * list order otherwise. The adapter shows the rows in this order.
     */
    int indexAt(int position) {
        // Example: in SHUFFLE with order [2, 0, 1], position 0 is track 2; an order of the wrong
        // size falls back to list order.
        if (playMode == PlaylistMode.SHUFFLE && order != null && order.size() == size()) {
            return order.get(position);
        }
        return position;
    }

    // The position of a track index in the play order, or -1.
    private int positionOf(int index) {
        for (int position = 0, size = size(); position < size; position++) {
            // A linear scan through indexAt, so every previous or next step costs one pass over
            // the tracks.
            if (indexAt(position) == index) return position;
        }
        return -1;
    }

    /**
     * Moves to the track before the current one in play order, wrapping from the first to the
     * last. With no current track the first one in play order is taken.
     */
    boolean previousTrack() {
        int size = size();
        if (size == 0) return false;
        // Example: with order [2, 0, 1] and track 2 current (position 0), the position becomes -1,
        // wraps to 2, and track 1 becomes current.
        int position = (currentIndex == -1) ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) position = size - 1;
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the next track in play order. AUTOMATIC follows repeatMode: ONE_TRACK keeps the
     * current track, ALL_TRACKS wraps past the last track and OFF stops there, returning false
     * and keeping the last track current. MANUAL always moves on and wraps. With no current
     * track the first one in play order is taken.
     */
    boolean advance(PlaylistAdvance how) {
        int size = size();
        if (size == 0) return false;
        if (currentIndex == -1) {
            // The first step from no track ignores repeatMode.
            currentIndex = indexAt(0);
            return true;
        }
        boolean automatic = how == PlaylistAdvance.AUTOMATIC;
        // Returns true without moving; the caller restarts the same track.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK) return true;
        int position = positionOf(currentIndex) + 1;
        if (position >= size) {
            // Example: three tracks with the last one playing: AUTOMATIC with OFF or ONE_TRACK...
            // with OFF returns false and nothing changes, while MANUAL, or ALL_TRACKS, goes to
            // position 0.
            if (automatic && repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    // "Audio545580/playlist_1" -> "Audio545580": the assets folder is the first part of the key.
    private static String folderOf(String key) {
        if (key == null) return null;
        // A key with no slash, or only a leading one, gives a null folder.
        int slash = key.lastIndexOf('/');
        return slash > 0 ? key.substring(0, slash) : null;
    }

    // A track type of the resource arrays: "asset", "file" or "stream".
    private static AudioItem.Source sourceOf(String type) {
        // Locale.US keeps the uppercasing the same on every device locale; a name that is not a
        // Source constant throws IllegalArgumentException.
        return AudioItem.Source.valueOf(type.trim().toUpperCase(Locale.US));
    }

    private static String string(JSONObject json, String name) throws JSONException {
        // A missing field and a JSON null both give null; a non-string value comes back as its
        // string form.
        return json.isNull(name) ? null : json.getString(name);
    }

    /**
     * Builds playlists. PlaylistExpander(Context) makes the screen's shell: build() gives a
     * playlist whose tracks are still PENDING, or, after setItems(), the tracks straight from the
     * resource arrays (RESOURCES). The manager's PlaylistExpander(playlistId, title) expands a
     * shell on its worker thread: expand() also reads each track's tags, and toPlaylist() gives
     * the result.
     */
    public static class PlaylistExpander {

        /**
         * PENDING is a shell still to be expanded, EXPANDING is a run in progress or one that was
         * cancelled, and RESOURCES is a finished list.
         */
        public enum ExpandState { PENDING, EXPANDING, RESOURCES }

        public String key;
        public String className;
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        public PlaylistMode playMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        // Read by the manager's onDestroy on the main thread while expand() runs.
        public volatile ExpandState expandState = ExpandState.PENDING;
        public String options;
        public String source;
        public String metadata;
        public String extras;

        private String title;
        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Written by cancel() from another thread and read by the expand loop between tracks.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            Context application = context.getApplicationContext();
            // The application context is kept, so the static field does not hold on to the screen.
            this.context = (application != null) ? application : context;
            // Stored for the worker-side constructor, which has no context of its own.
            appContext = this.context;
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                title = ((Activity) context).getTitle().toString();
            }
        }

        public PlaylistExpander(String playlistId, String title) {
            // Null if no shell was built since the last reset(), and readTags then leaves every
            // track's tags unread.
            this.context = appContext;
            this.key = playlistId;
            this.title = title;
        }

        public Playlist build() {
            return new Playlist(this);
        }

        /**
         * Fills the tracks straight from the four resource arrays: file names (asset file or
         * URL), titles, descriptions and track types.
         */
        public void setItems(String[] files, String[] titles, String[] descs, String[] types) {
            items.clear();
            // files decides how many tracks there are; types must have an entry for each file,
            // while shorter titles or descs give null.
            for (int i = 0; i < files.length; i++) {
                items.add(createItem(files, titles, descs, types, i));
            }
        }

        /**
         * Like setItems(), and also reads the tags (artist, album, year, and the title when the
         * array has none) of every track but live streams. Stops between tracks once cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descs, String[] types) {
            expandState = ExpandState.EXPANDING;
            items.clear();
            // Checked before each track, so a cancel lets the track being read finish and then
            // stops.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = createItem(files, titles, descs, types, i);
                if (!item.source.isStream()) readTags(item);
                items.add(item);
            }
            // A cancelled run stays EXPANDING, and toPlaylist gives null for it.
            if (!cancelled) expandState = ExpandState.RESOURCES;
            return this;
        }

        // The expanded playlist, or null once cancelled.
        public Playlist toPlaylist() {
            return cancelled ? null : build();
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private static AudioItem createItem(String[] files, String[] titles, String[] descs, String[] types, int i) {
            return new AudioItem(
                    (titles != null && i < titles.length) ? titles[i] : null,
                    (descs != null && i < descs.length) ? descs[i] : null,
                    files[i],
                    sourceOf(types[i]));
        }

        /**
         * An asset is opened as folder/file in the assets, any other track by its URL. A track
         * whose tags cannot be read keeps what the arrays gave it.
         */
        private void readTags(AudioItem item) {
            if (context == null) return;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (item.isAsset()) {
                    AssetFileDescriptor fd = context.getAssets().openFd(folderOf(key) + "/" + item.url);
                    try {
                        retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    } finally {
                        fd.close();
                    }
                } else {
                    // An empty header map; nothing extra is sent with the request.
                    retriever.setDataSource(item.url, new HashMap<String, String>());
                }
                item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // A title from the array always wins over the tag.
                if (item.title == null || item.title.length() == 0) {
                    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    if (title != null) item.title = title;
                }
            } catch (IOException | RuntimeException e) {
                // A track whose tags fail keeps what the arrays gave it, and the loop goes on with
                // the next one.
                e.printStackTrace();
            } finally {
                try {
                    // Caught so a failing release cannot end the expansion.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A playlist as a JSON file in the app's private files. The manager opens the streams:
     * write() goes to the DataOutputStream it opens, load() reads the named file back.
     * saveState is set by the manager's worker thread and by its main thread (cancel).
     */
    public static class PlaylistFile {

        public enum SaveState { LOADING, SAVING, SAVED, FAILED, CANCELLED }

        public long timestamp;
        public volatile SaveState saveState;

        private final Playlist playlist;
        /**
         * Set only by load(); the Playlist(PlaylistFile, Context) constructor refuses a file that
         * has none.
         */
        private JSONObject json;

        public PlaylistFile() {
            // A file made for loading has no playlist to write; write() needs one made with a
            // Playlist.
            this.playlist = null;
            this.saveState = SaveState.LOADING;
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return saveState == SaveState.CANCELLED;
        }

        /**
         * Reads the named file; a missing one throws FileNotFoundException, one that is no JSON
         * throws IOException. timestamp is the time it was written. A cancel while reading leaves
         * the file unread.
         */
        public void load(Context context, String name) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                // The cancel is checked between 8 KB reads, and the stream is closed by the try
                // either way.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled read leaves json null and saveState CANCELLED.
            if (isCancelled()) return;
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a timestamp throws JSONException and so is treated as no playlist
                // file.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                throw new IOException("not a playlist file: " + e.getMessage(), e);
            }
            // SAVED here marks a file whose contents are now in memory.
            saveState = SaveState.SAVED;
        }

        /**
         * Writes the playlist as UTF-8 JSON, stamped with the current time. The playback state
         * is not kept: a loaded playlist starts stopped.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                // Taken once and written into the JSON, so the field and the stored file agree.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("key", playlist.key);
                json.put("id", playlist.id);
                json.put("playlistId", playlist.playlistId);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("className", playlist.className);
                // A null mode is left out of the file, and reading it back keeps the default.
                if (playlist.playMode != null) json.put("playMode", playlist.playMode.name());
                if (playlist.loadMode != null) json.put("loadMode", playlist.loadMode.name());
                if (playlist.repeatMode != null) json.put("repeatMode", playlist.repeatMode.name());
                if (playlist.expandState != null) json.put("expandState", playlist.expandState.name());
                // org.json drops a key whose value is null, and reading it back through isNull
                // gives null again.
                json.put("options", playlist.options);
                json.put("source", playlist.source);
                json.put("metadata", playlist.metadata);
                json.put("extras", playlist.extras);
                json.put("currentIndex", playlist.currentIndex());

                JSONArray items = new JSONArray();
                for (int i = 0, size = playlist.size(); i < size; i++) {
                    AudioItem audioItem = playlist.itemAt(i);
                    JSONObject item = new JSONObject();
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("url", audioItem.url);
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    if (audioItem.source != null) item.put("source", audioItem.source.name());
                    items.put(item);
                }
                json.put("items", items);
                // Written in both play modes, so a shuffle order survives a switch to SEQUENTIAL
                // and back.
                if (playlist.order != null) json.put("order", new JSONArray(playlist.order));
                // Raw UTF-8 bytes with no writeUTF length prefix, so load() reads the whole file
                // as one JSON text.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
