/*
 * Holds a podcast's metadata and an in-memory list of its tracks, together with the index of the
 * track being played and the player's state on it. PlaylistStore is the persisted form: load reads
 * a JSON file from the app's private files into the store's fields and items, and save writes them
 * back with a fresh timestamp. The Playlist constructor copies a store in, and
 * PlaylistStore(Playlist) copies one out. PlaylistExpander fills a store from parallel arrays and
 * build turns it into a Playlist. Loading and expanding both check a volatile state that another
 * thread may set to CANCELLED, which ends their item loops early.
 */
package cloud.torviria.mahmudalibanna;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's tracks with the podcast's details, the track being played (the current index) and
 * the player's state on it.
 */
public class Playlist {

    public String id;
    public String title;
    public String author;
    public String imageUrl;
    public String description;
    public String category;
    /** The screen that shows this playlist, and a tag that such a screen's class name holds. */
    public String activityClassName;
    public String activityTag;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Idle;

    /**
     * No method of this class adds or removes tracks after construction.
     */
    private final List<AudioItem> items;
    /** Follows the track that the player plays; -1 when none. */
    int currentIndex = -1;

    public Playlist(PlaylistStore store, Context context) {
        id = store.id;
        title = store.title;
        author = store.author;
        imageUrl = store.imageUrl;
        description = store.description;
        category = store.category;
        activityClassName = store.activityClassName;
        activityTag = store.activityTag;
        // Copies the store's list, so items the store gains later are not seen here. The AudioItem
        // objects themselves are shared.
        items = new ArrayList<>(store.items);
    }

    public int getCount() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the item at index, or null outside the playlist.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        // An index left past the end yields -1, so callers always get either -1 or a valid index.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public AudioItem getCurrentItem() {
        // Null when no track is current or the index is out of range.
        return getItem(currentIndex);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Playlists match by id alone. A null id matches nothing, not even the same playlist.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * A playlist's copy in a file of the app's private files.
     */
    public static class PlaylistStore {

        public enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * volatile so that a cancel set by another thread is seen by the loop in load.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When this copy was saved, in epoch milliseconds. */
        public long timestamp;

        String id;
        String title;
        String author;
        String imageUrl;
        String description;
        String category;
        String activityClassName;
        String activityTag;
        /**
         * Filled by load or by the expander; load appends to it without clearing it first.
         */
        final List<AudioItem> items = new ArrayList<>();

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            author = playlist.author;
            imageUrl = playlist.imageUrl;
            description = playlist.description;
            category = playlist.category;
            activityClassName = playlist.activityClassName;
            activityTag = playlist.activityTag;
            // Copies references to the same AudioItem objects, not the items themselves.
            items.addAll(playlist.items);
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException                    when it can't be read
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            InputStream in = context.openFileInput(fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                // Reads the whole file into memory first, because JSONObject parses from the full
                // text.
                for (int read; (read = in.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp and items are required. A file missing either throws JSONException,
                // which sets FAILED below.
                timestamp = json.getLong("timestamp");
                // A null fallback gives null for keys that save left out, since org.json's put
                // removes a key whose value is null.
                id = json.optString("id", null);
                title = json.optString("title", null);
                author = json.optString("author", null);
                imageUrl = json.optString("imageUrl", null);
                description = json.optString("description", null);
                category = json.optString("category", null);
                activityClassName = json.optString("activityClassName", null);
                // A missing activityTag falls back to the id parsed just above.
                activityTag = json.optString("activityTag", id);
                JSONArray array = json.getJSONArray("items");
                // Stops between items once cancelled, leaving the items read so far in the list.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    // Every item needs a url; one missing url fails the whole load.
                    item.url = object.getString("url");
                    item.title = object.optString("title", null);
                    item.description = object.optString("description", null);
                    item.date = object.optString("date", null);
                    // A missing duration reads as 0.
                    item.duration = object.optInt("duration");
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    item.type = object.optString("type", null);
                    items.add(item);
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            // A load cancelled during parsing keeps CANCELLED rather than becoming DONE.
            if (!isCancelled()) state = LoadState.DONE;
        }

        public void save(Context context, String fileName) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // The timestamp is set before the write, so it is updated even when the write
                // fails.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("id", id);
                json.put("title", title);
                json.put("author", author);
                json.put("imageUrl", imageUrl);
                json.put("description", description);
                json.put("category", category);
                json.put("activityClassName", activityClassName);
                json.put("activityTag", activityTag);
                JSONArray array = new JSONArray();
                for (AudioItem item : items) {
                    array.put(new JSONObject()
                            .put("url", item.url)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("date", item.date)
                            .put("duration", item.duration)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("type", item.type));
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any existing file of the same name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // Wraps JSONException so that callers handle a single exception type.
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the plain arrays of a podcast's files, titles, descriptions and track
     * types, one track a file.
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, CANCELLED, DONE }

        public volatile ExpandState state = ExpandState.PENDING;
        public String author;
        public String imageUrl;
        public String description;
        public String category;

        /**
         * Collects the expanded tracks and the metadata that build turns into a Playlist.
         */
        private final PlaylistStore store = new PlaylistStore();

        public PlaylistExpander(String id, String title) {
            store.id = id;
            store.title = title;
            // A screen whose class name holds the playlist's id shows it.
            store.activityTag = id;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // An expander cancelled before expand stays CANCELLED and adds no items.
            if (!isCancelled()) state = ExpandState.RUNNING;
            // The files array sets the track count, and shorter title, description or type arrays
            // leave the missing fields null. For example, 3 files with 2 titles give a third track
            // whose title is null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.url = files[i];
                item.title = i < titles.length ? titles[i] : null;
                item.description = i < descriptions.length ? descriptions[i] : null;
                item.type = i < types.length ? types[i] : null;
                store.items.add(item);
            }
            if (!isCancelled()) state = ExpandState.DONE;
            return this;
        }

        /**
         * Copies the public metadata fields only at this point, so they must be set before build
         * is called. Calling build before expand gives a playlist with no tracks.
         */
        public Playlist build() {
            store.author = author;
            store.imageUrl = imageUrl;
            store.description = description;
            store.category = category;
            // The new Playlist copies the store's list, so tracks added by a later expand do not
            // reach it.
            return new Playlist(store, null);
        }

        public void cancel() {
            // Takes effect at the next loop check in expand.
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
