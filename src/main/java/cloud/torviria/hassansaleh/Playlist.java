/*
 * Holds one playlist's tracks and cursor, builds it from the app's track arrays and fetched RSS
 * feeds, and stores it as JSON. For building, a PlaylistExpander takes the arrays through
 * addTracks, which hands each feed entry to addFeed, then readFeed, then readItemField; build then
 * copies the result into a new Playlist. For storage, a PlaylistFile is made from a Playlist and
 * saved, or loaded and turned back into a Playlist through copyTo. The expander and the file each
 * keep a volatile state that another thread can set to CANCELLED, and their loops check it between
 * steps. Every Playlist shares one static Random for shuffling.
 */
package cloud.torviria.hassansaleh;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the cursor the player moves through them and the modes it moves
 * by. PlaylistExpander builds one; PlaylistFile keeps one as JSON in the app's files dir.
 */
public class Playlist {

    public enum Type {
        MANUAL,
        FEED
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Why the cursor moves: the user asked, or the track that played came to its end. */
    public enum AdvanceReason {
        MANUAL,
        TRACK_FINISHED
    }

    /**
     * Shared by every playlist and created once by ensureInitialized; next calls that before each
     * use, so the field is never read while still null.
     */
    private static Random random;

    public String id;
    public String name;
    public String description;
    public String cover;
    public String author;
    public String category;
    public String activityClassName;
    public String activityName;
    public Type type = Type.MANUAL;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public long timestamp;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String source;
    public List<AudioItem> items;
    public AudioService.State state = AudioService.State.Stopped;
    /**
     * -1 means no track is selected. PlaylistFile reads this field directly, since it is nested in
     * this class.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist a loaded file holds. */
    public Playlist(PlaylistFile file, Context context) {
        // Every field but state is overwritten from the file's JSON, so the file must already hold
        // JSON from load or from its Playlist constructor.
        file.copyTo(this);
    }

    /**
     * True when the track arrays hold an entry that must be fetched, a podcast feed: the list is
     * then expanded by the playlist manager instead of built from the arrays as they are.
     */
    public static boolean isExpandable(Context context) {
        // Only the types array is checked, and its entries must be AudioItem.Type names, such as
        // the name of PODCAST_FEED.
        String[] types = context.getResources().getStringArray(R.array.Podcast27463_track_types);
        return Arrays.asList(types).contains(AudioItem.Type.PODCAST_FEED.name());
    }

    /** Sets up what the playlists share (the shuffle source) before any of them moves. */
    public static synchronized void ensureInitialized() {
        // The check and the creation run under the class lock, so two threads calling at once
        // still end up sharing one Random.
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        // A null list counts as empty, so every index check below fails, and no item is read,
        // before items is set.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The item at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(String uri) {
        for (int i = 0, n = size(); i < n; i++) {
            // The first match wins when two items share a uri.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Takes an index in range, or -1 for none; any other value leaves the cursor where it is. */
    public void setCurrentIndex(int index) {
        // With 3 items, 5 is ignored, 2 selects the last track and -1 clears the cursor.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even when the cursor is at -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same list, whichever copy of it and wherever its cursor stands. */
    public boolean isSameAs(Playlist other) {
        // Only ids are compared, so two playlists whose ids are both null count as the same list.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Moves the cursor to the track that plays next and returns it, or -1 when none does: a
     * finished track plays again under ONE_TRACK, the list starts over under ALL_TRACKS, and
     * SHUFFLE picks any other track.
     */
    public int next(AdvanceReason reason) {
        int n = size();
        if (n == 0) {
            return -1;
        }
        // ONE_TRACK repeats only when a track ends by itself; a manual skip moves on as usual.
        if (reason == AdvanceReason.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int next;
        // A single track can't have an "other" track, so it falls through to the sequential
        // branch. Shuffle never returns -1, even with repeat OFF.
        if (shuffleMode == ShuffleMode.SHUFFLE && n > 1) {
            ensureInitialized();
            // The draw skips the current track: with n=5 and the cursor at 2, nextInt(4) gives 0
            // to 3 and values from 2 up are shifted by one, giving 0, 1, 3 or 4. With no cursor,
            // nextInt(5) may give any track.
            next = random.nextInt(currentIndex >= 0 ? n - 1 : n);
            if (next >= currentIndex && currentIndex >= 0) {
                next++;
            }
        } else {
            // With no cursor (-1), this starts at track 0.
            next = currentIndex + 1;
            if (next >= n) {
                // With n=3 and the cursor at 2, next is 3. A finished track with repeat OFF
                // returns -1 and leaves the cursor on 2; a manual skip or ALL_TRACKS wraps to 0.
                if (repeatMode == RepeatMode.OFF && reason == AdvanceReason.TRACK_FINISHED) {
                    return -1;
                }
                next = 0;
            }
        }
        currentIndex = next;
        return next;
    }

    /** Moves the cursor one track back, to the last track from the first. */
    public int previous() {
        int n = size();
        if (n == 0) {
            return -1;
        }
        // From 0 or from -1 this goes to n-1. Shuffle and repeat modes play no part here.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : n - 1;
        return currentIndex;
    }

    /**
     * Builds a playlist from the track arrays. An entry whose type is PODCAST_FEED is fetched and
     * stands for the feed's episodes; its channel fills the playlist's description, cover, author
     * and category. The expander can be cancelled from another thread while it runs.
     */
    public static class PlaylistExpander {

        /**
         * Used for both the connect and the read timeout, 15 seconds each.
         */
        private static final int FEED_TIMEOUT_MILLIS = 15000;

        public enum ExpanderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public String id;
        public String name;
        public String description;
        public String cover;
        public String author;
        public String category;
        public String activityClassName;
        public Type type = Type.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String folder;
        public String source;
        public long timestamp;
        public List<AudioItem> items;
        /**
         * Volatile so a cancel from another thread is seen by the checks inside the build loops.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;

        /**
         * The context is not kept, and id and name stay null until set.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Element i of each array describes track i. Arrays of different lengths add no item, as
         * in the list screen's own build.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            // Cleared first, so arrays of different lengths end in DONE with null items and not a
            // leftover list.
            items = null;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                // The capacity counts one slot per entry; a feed entry may add many items, or
                // none.
                items = new ArrayList<AudioItem>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    // valueOf throws IllegalArgumentException for a name that is not an
                    // AudioItem.Type, and nothing here catches it.
                    AudioItem.Type trackType = AudioItem.Type.valueOf(types[i]);
                    if (trackType == AudioItem.Type.PODCAST_FEED) {
                        // A failed feed stops the whole build. Items added so far stay in the
                        // list, but build returns null for FAILED. A cancel during the fetch keeps
                        // CANCELLED rather than FAILED.
                        if (!addFeed(files[i])) {
                            if (!isCancelled()) {
                                state = ExpanderState.FAILED;
                            }
                            return this;
                        }
                        continue;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = trackType;
                    items.add(builder.build());
                }
            }
            // Set only when the build finishes; early returns leave it at its earlier value.
            timestamp = System.currentTimeMillis();
            state = ExpanderState.DONE;
            return this;
        }

        /**
         * Fetches the RSS feed at url and adds an item for each of its episodes that has an
         * enclosure; the channel fills the description, cover, author and category. False when
         * the feed cannot be had or read, or the expander was cancelled meanwhile.
         */
        boolean addFeed(String url) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(FEED_TIMEOUT_MILLIS);
                connection.setReadTimeout(FEED_TIMEOUT_MILLIS);
                // Any status other than 200 counts as a failure, without reading a body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                XmlPullParser parser = Xml.newPullParser();
                // Tags are matched by their written names, "itunes:duration" and the like.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding leaves the parser to take the charset from the document itself.
                parser.setInput(connection.getInputStream(), null);
                return readFeed(parser);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return false;
            } finally {
                // Runs on every path, including early returns and exceptions.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private boolean readFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            AudioItem.Builder item = null;
            boolean sawChannel = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Checked at each parser event, so a cancel stops the read within one event and
                // the feed fails.
                if (isCancelled()) {
                    return false;
                }
                String tag = parser.getName();
                // Handled before the START_TAG filter below, which would skip end tags. attribute
                // returns "" for a missing url, so an enclosure without a url drops its item.
                if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    if (item.uri.length() > 0) {
                        items.add(item.build());
                    }
                    item = null;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // Branch order matters. Tags are taken as channel fields only while no item is
                // open, and every other tag inside an item goes to readItemField, so an item's own
                // description or author never overwrites the channel's.
                if ("channel".equals(tag)) {
                    sawChannel = true;
                } else if ("item".equals(tag)) {
                    item = new AudioItem.Builder();
                } else if ("enclosure".equals(tag) && item != null) {
                    item.uri = attribute(parser, "url");
                } else if ("itunes:image".equals(tag) && item == null) {
                    cover = attribute(parser, "href");
                } else if ("itunes:category".equals(tag) && item == null && category == null) {
                    category = attribute(parser, "text");
                } else if (item != null) {
                    readItemField(parser, tag, item);
                } else if ("description".equals(tag)) {
                    description = parser.nextText().trim();
                } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
                    author = parser.nextText().trim();
                } else if ("category".equals(tag)) {
                    category = parser.nextText().trim();
                } else if ("url".equals(tag) && cover == null) {
                    cover = parser.nextText().trim();
                }
            }
            // A 200 response that parses without a channel element still counts as a failure.
            return sawChannel;
        }

        private static void readItemField(XmlPullParser parser, String tag, AudioItem.Builder item)
                throws IOException, XmlPullParserException {
            // Tags not listed here, such as an item's itunes:image, are skipped without reading
            // their text.
            if ("title".equals(tag)) {
                item.title = parser.nextText().trim();
            } else if ("description".equals(tag)) {
                item.description = parser.nextText().trim();
            } else if ("pubDate".equals(tag)) {
                item.pubDate = parser.nextText().trim();
            } else if ("itunes:duration".equals(tag)) {
                item.duration = parseDuration(parser.nextText().trim());
            } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
                item.artist = parser.nextText().trim();
            }
        }

        private static String attribute(XmlPullParser parser, String name) {
            String value = parser.getAttributeValue(null, name);
            return value != null ? value.trim() : "";
        }

        /** Seconds, from "h:mm:ss", "m:ss" or a plain count of seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            // "1:02:03" gives 1, then 1*60+2=62, then 62*60+3=3723. "90" gives 90. Both "" and
            // "abc" fail parseInt and give 0.
            int seconds = 0;
            for (String part : text.split(":")) {
                try {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            return seconds;
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            // PENDING is not excluded, so build before addTracks gives a playlist whose items are
            // null.
            if (state == ExpanderState.FAILED || state == ExpanderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.cover = cover;
            playlist.author = author;
            playlist.category = category;
            playlist.activityClassName = activityClassName;
            playlist.activityName = simpleName(activityClassName);
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.folder = folder;
            playlist.source = source;
            playlist.timestamp = timestamp;
            // Copied so that later changes to the expander's list don't reach the built playlist.
            playlist.items = items != null ? new ArrayList<AudioItem>(items) : null;
            return playlist;
        }
    }

    /** The screen's class name without its package; "" when the playlist names no screen. */
    static String simpleName(String className) {
        // "a.b.Main" gives "Main". A name with no dot gives lastIndexOf -1 and keeps the whole
        // name.
        return className != null ? className.substring(className.lastIndexOf('.') + 1) : "";
    }

    /**
     * A playlist as JSON in the app's files dir. load reads it back with the file's last change
     * time, which the manager checks for staleness.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Nothing in this class sets CANCELLED; another thread sets it through this public field,
         * and load checks it.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        public long lastModified;
        private JSONObject json;

        public PlaylistFile() {
        }

        /**
         * The playlist's state and activityName are not stored; copyTo rebuilds activityName from
         * the class name. org.json's put with a null value removes the key, so null fields are
         * left out and read back as null.
         */
        public PlaylistFile(Playlist playlist) {
            json = new JSONObject();
            try {
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("cover", playlist.cover);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("activityClassName", playlist.activityClassName);
                json.put("type", playlist.type.name());
                json.put("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("source", playlist.source);
                json.put("timestamp", playlist.timestamp);
                // Read straight from the private field, since the class is nested in Playlist.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (int i = 0, n = playlist.size(); i < n; i++) {
                    AudioItem item = playlist.items.get(i);
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("album", item.album);
                    entry.put("artist", item.artist);
                    entry.put("pubDate", item.pubDate);
                    entry.put("duration", item.duration);
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                json.put("items", array);
            } catch (JSONException e) {
                // Rethrown unchecked, so this constructor declares no checked exception.
                throw new IllegalStateException(e);
            }
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /** Reads fileName; FileNotFoundException when there is none, IOException when unreadable. */
        public void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = PlaylistFileState.RUNNING;
            File file = context.getFileStreamPath(fileName);
            // Taken before opening. File.lastModified gives 0 for a missing file, and
            // openFileInput then throws FileNotFoundException.
            lastModified = file.lastModified();
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (isCancelled()) {
                        // A cancel in the middle of reading leaves the old json and the CANCELLED
                        // state; finally still closes the stream.
                        return;
                    }
                    out.write(buffer, 0, count);
                }
                // Decoded as UTF-8, the charset save writes with.
                json = new JSONObject(out.toString("UTF-8"));
                state = PlaylistFileState.DONE;
            } catch (JSONException e) {
                // Bad JSON marks the load FAILED and reaches the caller as an IOException.
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = PlaylistFileState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name. If the write throws, state
            // stays RUNNING.
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
                state = PlaylistFileState.DONE;
            } finally {
                out.close();
            }
        }

        void copyTo(Playlist playlist) {
            // optString with a null fallback turns keys that save left out back into null.
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.description = json.optString("description", null);
            playlist.cover = json.optString("cover", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.activityClassName = json.optString("activityClassName", null);
            playlist.activityName = simpleName(playlist.activityClassName);
            // An unknown enum name in the file makes valueOf throw IllegalArgumentException.
            playlist.type = Type.valueOf(json.optString("type", Type.MANUAL.name()));
            playlist.folder = json.optString("folder", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.source = json.optString("source", null);
            playlist.timestamp = json.optLong("timestamp");
            JSONArray array = json.optJSONArray("items");
            playlist.items = new ArrayList<AudioItem>();
            for (int i = 0, n = array != null ? array.length() : 0; i < n; i++) {
                JSONObject entry = array.optJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                // Without a fallback, a missing uri, title, album, artist or pubDate gives "",
                // while description keeps null.
                builder.uri = entry.optString("uri");
                builder.title = entry.optString("title");
                builder.description = entry.optString("description", null);
                builder.album = entry.optString("album");
                builder.artist = entry.optString("artist");
                builder.pubDate = entry.optString("pubDate");
                builder.duration = entry.optInt("duration");
                // Entries saved without a type are read as audio files.
                builder.type = AudioItem.Type.valueOf(entry.optString("type", AudioItem.Type.AUDIO_FILE.name()));
                playlist.items.add(builder.build());
            }
            // Runs after items is filled, so the saved index is checked against the loaded list.
            // An index of 7 with 5 items leaves the cursor where it was, which is -1 for a new
            // Playlist.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        }
    }
}
