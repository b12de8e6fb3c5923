/*
 * Holds a playlist's tracks and cursor, moves the cursor according to the repeat mode, and
 * serialises everything to JSON so PlaylistLoader can keep it in a private file and copies can be
 * compared. PlaylistBuilder gathers tracks from the resource arrays, expanding podcast feeds by
 * reading their RSS over the network, and build then copies its fields into a new Playlist. Both
 * nested classes keep a volatile state that the main thread sets to CANCELLED while a worker
 * thread checks it between reads, so a long feed parse or file load can be abandoned.
 */
package syvito.somali;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index, modes, metadata and owner tags. It is built
 * from the four parallel {@code <Screen>_track_*} arrays, or loaded from its JSON file.
 */
public class Playlist {

    /**
     * Every enum here is stored by name() and read back with valueOf, so renaming a constant makes
     * saved files fail to load.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum PlaylistMode { MANUAL, AUTOMATIC }
    public enum AddMode { MANUAL }

    public String id, name, title, author, summary, description, imageUrl, category, baseUrl, format, folder;
    public TrackType trackType;
    public PlaylistMode mode = PlaylistMode.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Player state stored with the playlist; never null.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * Owner screens: the detail class, and the screen name (the part of name before '/').
     */
    public String ownerClassName, ownerName;

    /**
     * Holds the play order. shuffle reorders this list in place, and build fills it from the
     * builder's own list.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * setCurrentIndex accepts any value without checking it; getCurrentItem and getItem return
     * null for an index outside the list.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * True when any track type needs the playlist manager's EXPAND (a podcast feed); false means
     * a fixed playlist is built in place from the resource arrays.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // The loop stops at the shorter array. An unknown type name makes valueOf throw
        // IllegalArgumentException.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (TrackType.valueOf(types[i]) == TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets rid of any pending playlist a manager handed to the audio service.
     */
    public static void checkState() {
        // Only clears AudioService's static field; no Playlist instance is touched.
        AudioService.pendingPlaylist = null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index with no item.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // The -1 check keeps isCurrent(-1) false when there is no current track, even though
        // currentIndex is then -1 as well.
        return index != -1 && index == currentIndex;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Returns the first position whose item matches by AudioItem.matches, so duplicates report the
     * earliest one.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even a track whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor back; from the first track only when repeating all tracks.
     */
    public void previous() {
        // With index 0 in a 3-track list, ALL_TRACKS moves to 2 and the other modes stay at 0.
        // From -1, with no current track, ALL_TRACKS also lands on the last track.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Moves the cursor on; past the last track only when repeating all tracks.
     */
    public void next(AddMode addMode) {
        // From -1 the first call selects track 0. At the last of 3 tracks, ALL_TRACKS wraps to 0
        // and the other modes stay at 2. An empty list keeps -1.
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /**
     * Puts the tracks in random order; the current track stays current.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // Shuffles the list in place and leaves shuffleMode as it was. The current track is found
        // again with List.indexOf, which uses equals; with no current track the index stays -1.
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * The same tracks, in any order.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (AudioItem item : items) {
            // Each of this list's tracks must occur in other, as AudioItem.matches decides;
            // together with equal sizes, that is the whole test.
            if (other.indexOf(item) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist (same id).
     */
    public boolean isSame(Playlist other) {
        // Two playlists with null ids are never the same, and neither is a null-id playlist
        // compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * An identical copy: the same JSON, so the same items, index, modes, state and owners.
     */
    public boolean isEqualTo(Object other) {
        if (other == this) {
            return true;
        }
        try {
            // Compares the full serialised text, so a difference in any field, in the cursor or in
            // an item's duration makes them unequal; a serialisation error counts as not equal.
            return other instanceof Playlist && toJson().toString().equals(((Playlist) other).toJson().toString());
        } catch (JSONException e) {
            return false;
        }
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("title", title).put("author", author)
                .put("summary", summary).put("description", description).put("imageUrl", imageUrl)
                .put("category", category).put("baseUrl", baseUrl).put("format", format)
                .put("folder", folder).put("ownerClassName", ownerClassName).put("ownerName", ownerName)
                .put("trackType", trackType != null ? trackType.name() : null)
                .put("mode", mode.name()).put("repeatMode", repeatMode.name())
                .put("shuffleMode", shuffleMode.name()).put("state", state.name())
                .put("currentIndex", currentIndex);
        // Each item needs a non-null source, whose name() is written; the other item fields may be
        // null.
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("pubDate", item.pubDate)
                    .put("duration", item.duration).put("source", item.source.name()));
        }
        return json.put("items", array);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.title = json.optString("title", null);
        playlist.author = json.optString("author", null);
        playlist.summary = json.optString("summary", null);
        playlist.description = json.optString("description", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.category = json.optString("category", null);
        playlist.baseUrl = json.optString("baseUrl", null);
        playlist.format = json.optString("format", null);
        playlist.folder = json.optString("folder", null);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.ownerName = json.optString("ownerName", null);
        String trackType = json.optString("trackType", null);
        playlist.trackType = trackType != null ? TrackType.valueOf(trackType) : null;
        // mode, repeatMode, shuffleMode, state, currentIndex and every item's source and duration
        // are required. getString or getInt throws JSONException when one is missing, and valueOf
        // throws IllegalArgumentException for an unknown name, which PlaylistLoader.load also
        // catches.
        playlist.mode = PlaylistMode.valueOf(json.getString("mode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.state = AudioService.PlaybackState.valueOf(json.getString("state"));
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                    o.optString("description", null), TrackType.valueOf(o.getString("source")));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.pubDate = o.optString("pubDate", null);
            item.duration = o.getInt("duration");
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * Builds a playlist from the track arrays. Podcast feed entries are fetched over http and
     * replaced by their episodes, so addTracks with a feed must run off the main thread.
     */
    public static class PlaylistBuilder {
        /**
         * The state is PENDING until addTracks runs, then RUNNING until it becomes DONE or FAILED.
         * Once set, CANCELLED is never left.
         */
        private enum BuildState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Feed elements read as text (local names, so "itunes:author" is "author").
         */
        private static final List<String> FEED_TEXT_TAGS =
                Arrays.asList("title", "author", "description", "pubDate", "duration");

        /**
         * The playlist id string, e.g. "Podcast9920/podcast_playlist_6"; also the id if none is given.
         */
        public String name;
        public PlaylistMode mode = PlaylistMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailClassName;
        public String title, author, summary, description, imageUrl, category, baseUrl, format;
        public TrackType trackType;

        private String id;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel runs on the main thread while addTracks and addEpisodes check
         * this field on their worker thread.
         */
        private volatile BuildState buildState = BuildState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            return addTracks(context.getResources().getStringArray(filesRes),
                    context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes),
                    context.getResources().getStringArray(typesRes));
        }

        /**
         * One AudioItem per entry; a podcast feed entry adds one per episode of the feed.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only CANCELLED survives a new call, so addTracks can be called again after DONE to
            // append more tracks.
            if (buildState != BuildState.CANCELLED) {
                buildState = BuildState.RUNNING;
            }
            // The four arrays are read at the same index, so titles, descriptions and types need
            // at least as many entries as files. A failed feed or a cancel ends the loop and skips
            // the entries after it.
            for (int i = 0; i < files.length && buildState == BuildState.RUNNING; i++) {
                TrackType type = TrackType.valueOf(types[i]);
                if (type == TrackType.PODCAST) {
                    try {
                        // A feed entry's own title and description are not used; its episodes
                        // bring their own.
                        addEpisodes(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        buildState = BuildState.FAILED;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            if (buildState == BuildState.RUNNING) {
                buildState = BuildState.DONE;
            }
            return this;
        }

        /**
         * Reads an RSS feed: each item with an enclosure becomes a remote file track.
         */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration or
                // the bytes.
                parser.setInput(in, null);
                String channelTitle = null, channelAuthor = null;
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                        && buildState == BuildState.RUNNING; event = parser.next()) {
                    String tag = parser.getName();
                    // Opening an item starts a new episode, which inherits the channel title as
                    // its album and the channel author as its artist, as read so far.
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        episode = new AudioItem(null, null, null, TrackType.REMOTE_FILE);
                        episode.artist = channelAuthor;
                        episode.album = channelTitle;
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag) && episode != null) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.START_TAG && FEED_TEXT_TAGS.contains(tag)) {
                        // nextText leaves the parser on the element's end tag, so the loop's
                        // next() carries on after that element.
                        String text = parser.nextText().trim();
                        // Text outside any item sets the channel fields; only title and author are
                        // kept there, and the other tags are read and discarded.
                        if (episode == null) {
                            channelTitle = "title".equals(tag) ? text : channelTitle;
                            channelAuthor = "author".equals(tag) ? text : channelAuthor;
                        } else if ("title".equals(tag)) {
                            episode.title = text;
                        } else if ("description".equals(tag)) {
                            episode.description = text;
                        } else if ("pubDate".equals(tag)) {
                            episode.pubDate = text;
                        } else if ("author".equals(tag)) {
                            episode.artist = text;
                        } else if ("duration".equals(tag)) {
                            episode.duration = parseDuration(text);
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // An item without an enclosure url is dropped.
                        if (episode.uri != null) {
                            items.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * "1:02:03", "02:03" or "123" in seconds; 0 (unknown) for an empty or other value.
         */
        private static int parseDuration(String text) {
            // Each colon-separated part multiplies the running total by 60 before adding:
            // "1:02:03" gives 1, then 62, then 3723. An empty text splits into one empty part,
            // whose parse fails, so the result is 0.
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /**
         * Null when a feed could not be read.
         */
        public Playlist build() {
            // Only FAILED gives null. A cancelled builder still yields a playlist of the tracks
            // read before the cancel.
            if (buildState == BuildState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : name;
            playlist.name = name;
            playlist.mode = mode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.author = author;
            playlist.summary = summary;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.baseUrl = baseUrl;
            playlist.format = format;
            playlist.trackType = trackType;
            playlist.ownerClassName = detailClassName;
            // "Podcast9920/podcast_playlist_6" gives "Podcast9920"; a name without '/' is kept
            // whole.
            playlist.ownerName = name != null ? name.split("/")[0] : null;
            // Bundled audio sits in the assets under the screen's folder, e.g. "Audio46880/a.ogg".
            playlist.folder = playlist.ownerName;
            // The tracks are copied into the playlist's own list, so later addTracks calls on this
            // builder do not change it.
            playlist.items.addAll(items);
            return playlist;
        }

        /**
         * A cancel from the main thread can land mid-build; the feed reading stops.
         */
        public void cancel() {
            // Setting CANCELLED stops addEpisodes at its next parser event and keeps a later
            // addTracks from running.
            buildState = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return buildState == BuildState.CANCELLED;
        }

        public boolean isRunning() {
            return buildState == BuildState.RUNNING;
        }

        public boolean isPending() {
            return buildState == BuildState.PENDING;
        }
    }

    /**
     * Writes and reads a whole playlist as JSON in the app's files, with the save time.
     */
    public static class PlaylistLoader {
        /**
         * The state is IDLE until load or save starts, and DONE or FAILED when it ends. CANCELLED
         * is set only from outside, through the state field.
         */
        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Written from the main thread to cancel; read on the worker thread.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * Save time in ms, read back by load.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                // The whole file is read into memory, with a check for a cancel after each 8 KB
                // chunk, before any parsing starts.
                for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancelled load returns quietly and leaves the previous playlist and timestamp as
            // they were.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                // The file holds {"timestamp": ms, "playlist": toJson()}, as save writes it in
                // UTF-8.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                // Wrapping the error gives the caller a single IOException type, with the JSON or
                // enum error as its cause.
                throw new IOException(e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.WRITING;
            byte[] data;
            try {
                timestamp = System.currentTimeMillis();
                // Serialising before openFileOutput means a JSON error leaves the existing file as
                // it was. This needs the playlist given to the constructor.
                data = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson())
                        .toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            state = LoaderState.DONE;
        }

        public Playlist toPlaylist(Context context) {
            // Null until a load succeeds, unless a playlist was passed to the constructor.
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }
    }
}
