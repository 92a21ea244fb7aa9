/*
 * Holds a podcast's ordered episode list with the index of the current track, and works out the
 * player's next and previous moves under the chosen repeat and shuffle modes. PlaylistBuilder
 * turns parallel resource arrays into items, replacing each feed entry by the episodes it fetches
 * and parses from RSS, and build() hands them over as a new Playlist. PlaylistLoader writes a
 * playlist with a timestamp as JSON, and reads it back in two steps: load() parses the file, then
 * readPlaylist() makes the playlist. Builder and loader each keep a volatile state that another
 * thread may set to CANCELLED; their steps check it and stop early.
 */
package com.mivorio.dev5592.app509392;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A podcast's episode list, with the current track and the repeat and shuffle modes the player
 * follows. A screen builds it from its resource arrays with PlaylistBuilder (which also fetches
 * the episodes of any feed entry), and the podcast's playlist manager keeps it in a JSON file in the
 * app's files dir through PlaylistLoader.
 */
public class Playlist {

    /**
     * Log tag of the warnings written by the builder and the loader; isDebugEnabled tests the same
     * tag.
     */
    private static final String TAG = "Playlist";

    /**
     * This enum, ShuffleMode and PlaylistType are stored by name in the saved JSON and read back
     * with valueOf, so renaming a constant breaks reading files saved before.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Only next() uses this mode; previous() always steps back in list order.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistType {
        /** Made from the podcast's own track arrays. */
        MANUAL
    }

    /** Why the playlist moves on: a user's skip, or the end of the track that was playing. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * Compared by isSamePlaylist with TextUtils.equals, so a null id matches only another null id.
     */
    public String id;
    public String title;
    /** The asset folder of the ASSET items; empty when they lie at the top of the assets. */
    public String folder = "";
    public PlaylistType type = PlaylistType.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state for this playlist, as last set by the player or a screen. */
    public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /** The episode screen that shows this playlist's tracks, by full class name. */
    public String activityClassName;
    /** The simple name of that class; a screen whose name contains it may take the playlist. */
    public String classNameFragment = "";
    /**
     * These four texts pass unchanged from the builder into the playlist and through the JSON
     * file.
     */
    public String description;
    public String author;
    public String imageUrl;
    public String link;

    /**
     * Kept as given to the constructor, not copied; build() and fromJson each pass a list of their
     * own, and no method here changes it.
     */
    private final List<AudioItem> items;
    /** -1 while there is no current track. */
    private int currentIndex = -1;

    /**
     * Shared by all playlists; only next() draws from it, and only under SHUFFLE.
     */
    private static final Random random = new Random();

    /**
     * The builder and the loader create playlists through this constructor.
     */
    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The address of the item at index, or null for an index outside the list. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check: an out-of-range index makes getCurrentItem return null, and next() and
     * previous() count on from it as it stands.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The first index holding the same track as item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    /** The first index whose item has this address, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    /** The same playlist, by id. Its tracks may have changed since, for example by a new expansion. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean matches(Object o) {
        // Compares ids, then sizes, then each pair of items in order with isSameAs; modes, texts
        // and the current index are not compared.
        if (o == this) return true;
        if (!(o instanceof Playlist)) return false;
        Playlist other = (Playlist) o;
        if (!isSamePlaylist(other) || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    /**
     * Moves to the track after the current one and returns its index, or -1 when the list has run
     * out. A finished track is played again under ONE_TRACK; the list starts over under ALL_TRACKS;
     * SHUFFLE picks another track at random.
     */
    public int next(AdvanceReason reason) {
        // An empty list has no next track, whatever the modes.
        int count = items.size();
        if (count == 0) return -1;
        // ONE_TRACK repeats only on completion and only with a valid current track; a user's skip
        // moves on as usual.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int index;
        // With a single track there is nothing else to shuffle to, so it falls to the sequential
        // branch, where the repeat mode decides between wrapping and ending.
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            // Draws from count - 1 slots and shifts every draw at or past the current index up by
            // one, so the current track is not picked again. Example: count 5, current 2: draws 0
            // and 1 stay, 2 becomes 3 and 3 becomes 4. Under SHUFFLE with more than one track the
            // list never runs out, whatever the repeat mode.
            index = random.nextInt(count - 1);
            if (index >= currentIndex && currentIndex >= 0) index++;
        } else {
            // From -1 (no current track) this starts at 0.
            index = currentIndex + 1;
            if (index >= count) {
                // Past the last track the list ends only when a track finished under repeat OFF; a
                // user's skip, or ALL_TRACKS or ONE_TRACK, wraps to 0. Example: count 3, current
                // 2: COMPLETED under OFF gives -1, MANUAL gives 0.
                if (repeatMode == RepeatMode.OFF && reason == AdvanceReason.COMPLETED) return -1;
                index = 0;
            }
        }
        // Stored only when a track is returned; on -1 the current index stays on the last track.
        currentIndex = index;
        return index;
    }

    /** Moves to the track before the current one, from the first track to the last, and returns its index. */
    public int previous() {
        int count = items.size();
        if (count == 0) return -1;
        // Always wraps: from 0, and from -1, the result is count - 1, whatever the repeat mode.
        int index = currentIndex - 1;
        if (index < 0) index = count - 1;
        currentIndex = index;
        return index;
    }

    /** Whether debug logging of playlist handling is switched on (adb shell setprop log.tag.Playlist DEBUG). */
    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * True when the track arrays hold a feed entry, so the playlist has to be expanded (the feed
     * fetched) before it can be shown.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // The types array sets the count; a type with no matching files entry is judged with a
        // null file. The first FEED ends the search.
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.from(types[i], i < files.length ? files[i] : null) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes a playlist from track arrays: files, titles, descriptions and types line up by index. A
     * feed entry is replaced by the episodes of the feed, which is fetched over the network, so
     * addTracks with feeds runs off the main thread. cancel() stops it between episodes and feeds;
     * build() then gives null.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public PlaylistType type = PlaylistType.MANUAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        /** Full class name of the episode screen; build() makes activityClassName from it. */
        public String detailActivityClassName;
        public String description;
        public String author;
        public String imageUrl;
        public String link;

        /**
         * Collects items across all addTracks calls; build() copies them, so a built playlist does
         * not change if more tracks are added later.
         */
        private final ArrayList<AudioItem> items = new ArrayList<>();
        /**
         * PENDING until addTracks runs, RUNNING during it, DONE after it or after build();
         * CANCELLED, set by cancel() from any thread, is never left.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /** For a screen, which sets the id and the other fields itself. */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Reads the four arrays from the resources and hands them to the array form below.
         */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled builder adds nothing more.
            if (state == PlaylistLoader.LoadState.CANCELLED) return this;
            state = PlaylistLoader.LoadState.RUNNING;
            // The files array sets the count; a shorter titles or descriptions array gives empty
            // strings, and a shorter types array passes a null type to TrackType.from.
            for (int i = 0; i < files.length; i++) {
                // Checked once per entry, so a cancel takes effect between entries; while a feed
                // is read, readFeed checks it on every parse event.
                if (state == PlaylistLoader.LoadState.CANCELLED) return this;
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                AudioItem.TrackType trackType = AudioItem.TrackType.from(i < types.length ? types[i] : null, files[i]);
                // A feed entry adds no item of its own, only the episodes read from the feed.
                if (trackType == AudioItem.TrackType.FEED) {
                    try {
                        addFeed(files[i], title);
                    } catch (IOException | XmlPullParserException e) {
                        // The feed's episodes are left out; the other entries still make a list.
                        Log.w(TAG, "Feed not read: " + files[i], e);
                    }
                } else {
                    items.add(new AudioItem(trackType, files[i], title, description));
                }
            }
            // Only a still-running build becomes DONE, so a cancel that came during the loop is
            // kept.
            if (state == PlaylistLoader.LoadState.RUNNING) state = PlaylistLoader.LoadState.DONE;
            return this;
        }

        /** Null when the builder was cancelled. */
        public Playlist build() {
            // A cancelled builder gives no playlist, even when items were already collected.
            if (state == PlaylistLoader.LoadState.CANCELLED) return null;
            // A copy, so later addTracks calls do not reach the built playlist.
            Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
            playlist.type = type;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.activityClassName = detailActivityClassName;
            if (detailActivityClassName != null) {
                // The text after the last dot: "a.b.EpisodeActivity" gives "EpisodeActivity"; a
                // name with no dot is kept whole, since lastIndexOf returns -1 and the substring
                // starts at 0.
                playlist.classNameFragment = detailActivityClassName.substring(detailActivityClassName.lastIndexOf('.') + 1);
            }
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            // Set even when addTracks never ran, so isPending is false after a build.
            state = PlaylistLoader.LoadState.DONE;
            return playlist;
        }

        /**
         * Only sets the volatile state; a running addTracks or readFeed sees it at its next check
         * and returns, leaving the items added so far.
         */
        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        /**
         * Fetches the RSS feed at url and adds an item for each of its episodes that has an
         * enclosure. The channel's title (or the entry's title) becomes the album.
         */
        private void addFeed(String url, String entryTitle) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s between reads, so an unanswering server ends in an
            // IOException rather than holding the builder.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                int code = connection.getResponseCode();
                // Any final status but 200 becomes an IOException, which addTracks logs before
                // going on with the next entry.
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + url);
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // With namespaces off, prefixed tags keep their prefix in getName, which is
                    // how readFeed matches "itunes:author" and the other itunes tags.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser take it from the XML declaration or the
                    // stream itself.
                    parser.setInput(in, null);
                    readFeed(parser, entryTitle);
                } finally {
                    // Closed in finally blocks, so the stream and connection are released also
                    // when parsing throws or stops on a cancel.
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        private void readFeed(XmlPullParser parser, String entryTitle) throws IOException, XmlPullParserException {
            // Episodes take the entry's title as album until the channel's own title is read.
            String album = entryTitle;
            String channelAuthor = "";
            AudioItem item = null;
            // Checks cancellation on every parse event, so a long feed stops soon after a cancel.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (state == PlaylistLoader.LoadState.CANCELLED) return;
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    // A new item takes the album and author known at this point; channel fields
                    // that come after an item reach only the items that follow.
                    if ("item".equals(name)) {
                        item = new AudioItem(AudioItem.TrackType.REMOTE, "", "", "");
                        item.album = album;
                        item.artist = channelAuthor;
                    } else if ("enclosure".equals(name)) {
                        // Without a url attribute the item keeps an empty address and is dropped
                        // at its end tag.
                        if (item != null && parser.getAttributeValue(null, "url") != null) {
                            item.uri = parser.getAttributeValue(null, "url").trim();
                        }
                    } else if ("title".equals(name)) {
                        // nextText leaves the parser on the end tag. Outside an item only a
                        // non-empty title at depth 3 (rss, channel, title) replaces the album, so
                        // a title nested deeper, such as the channel image's, is ignored.
                        String text = parser.nextText().trim();
                        if (item != null) item.title = text;
                        else if (parser.getDepth() == 3 && text.length() > 0) album = text;
                    } else if ("itunes:author".equals(name)) {
                        // Inside an item it names that episode's artist; outside one it sets the
                        // author given to the items that follow.
                        String text = parser.nextText().trim();
                        if (item != null) item.artist = text;
                        else channelAuthor = text;
                    } else if (item != null) {
                        if ("description".equals(name)) {
                            item.description = parser.nextText().trim();
                        } else if ("itunes:summary".equals(name)) {
                            String text = parser.nextText().trim();
                            // itunes:summary only fills an empty description, while description
                            // always overwrites, so description wins in either order.
                            if (item.description.length() == 0) item.description = text;
                        } else if ("pubDate".equals(name)) {
                            item.date = parser.nextText().trim();
                        } else if ("itunes:duration".equals(name)) {
                            // Unreadable duration text gives 0 seconds.
                            item.duration = parseDuration(parser.nextText().trim());
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    // Only items with an enclosure address are kept, in feed order.
                    if (item != null && item.uri.length() > 0) items.add(item);
                    // Reset so that tags after the item are read as channel fields again.
                    item = null;
                }
            }
        }

        /** Seconds from "SS", "MM:SS" or "HH:MM:SS"; 0 for anything else. */
        private static int parseDuration(String text) {
            int seconds = 0;
            // Each part multiplies the total so far by 60: "1:02:03" gives (1*60 + 2)*60 + 3 =
            // 3723, "1:30" gives 90. A part that is not a number, or empty text (split gives one
            // empty part), gives 0.
            for (String part : text.split(":")) {
                try {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist to, and reads one from, a JSON file in the app's files dir. load() reads the
     * file and its timestamp (when it was saved), so the caller can judge its age before
     * readPlaylist() makes the playlist. state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * PENDING until save or load runs; both return at once when it is CANCELLED.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * Set by the constructor for save(), and replaced by readPlaylist() with the playlist it
         * makes.
         */
        private Playlist playlist;
        /**
         * The file parsed by load(); readPlaylist() needs it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /** Writes the playlist given to the constructor, through a temporary file. */
        public void save(Context context, String filename) throws IOException {
            // A cancelled loader writes nothing.
            if (state == LoadState.CANCELLED) return;
            state = LoadState.RUNNING;
            try {
                // Taken before writing; the same value goes into the file and stays in timestamp.
                timestamp = System.currentTimeMillis();
                byte[] data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                File file = new File(context.getFilesDir(), filename);
                // Written to a .tmp file beside the target and then renamed over it, so a failed
                // write leaves the earlier file as it was.
                File temp = new File(context.getFilesDir(), filename + ".tmp");
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                // A failed rename counts as a failed save.
                if (!temp.renameTo(file)) throw new IOException("Cannot rename " + temp + " to " + file);
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // A cancel that came during the write stays CANCELLED.
            if (state == LoadState.RUNNING) state = LoadState.DONE;
        }

        /** Throws FileNotFoundException when there is no such file. Unreadable content leaves the loader failed. */
        public void load(Context context, String filename) throws IOException {
            if (state == LoadState.CANCELLED) return;
            state = LoadState.RUNNING;
            byte[] data;
            try {
                // A missing file throws FileNotFoundException here, which marks FAILED and is
                // thrown on.
                InputStream in = new FileInputStream(new File(context.getFilesDir(), filename));
                try {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    // Reads in 8192-byte chunks until the end of the stream, whatever the file's
                    // size.
                    for (int n = in.read(chunk); n != -1; n = in.read(chunk)) buffer.write(chunk, 0, n);
                    data = buffer.toByteArray();
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // A cancel during the read stops before parsing.
            if (state == LoadState.CANCELLED) return;
            try {
                // The file must be a JSON object with a numeric timestamp; bad JSON or a missing
                // timestamp is logged and leaves FAILED with no exception, so callers check
                // hasFailed().
                json = new JSONObject(new String(data, "UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                Log.w(TAG, "Bad playlist file " + filename, e);
                state = LoadState.FAILED;
                return;
            }
            state = LoadState.DONE;
        }

        /** The playlist of the file read by load(). */
        public Playlist readPlaylist(Context context) throws IOException {
            // load() must have parsed the file first.
            if (json == null) throw new IOException("No playlist file read");
            try {
                // Makes a new Playlist on every call.
                playlist = fromJson(json);
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            return playlist;
        }

        /**
         * Writes every public field but state, plus currentIndex, so a loaded playlist resumes at
         * the same track but starts Stopped. In org.json putting a null value removes the key, so
         * null fields are left out of the file.
         */
        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("timestamp", timestamp);
            o.put("id", playlist.id);
            o.put("title", playlist.title);
            o.put("folder", playlist.folder);
            o.put("type", playlist.type.name());
            o.put("repeatMode", playlist.repeatMode.name());
            o.put("shuffleMode", playlist.shuffleMode.name());
            o.put("currentIndex", playlist.currentIndex);
            o.put("activityClassName", playlist.activityClassName);
            o.put("classNameFragment", playlist.classNameFragment);
            o.put("description", playlist.description);
            o.put("author", playlist.author);
            o.put("imageUrl", playlist.imageUrl);
            o.put("link", playlist.link);
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject i = new JSONObject();
                i.put("type", item.type.name());
                i.put("uri", item.uri);
                i.put("title", item.title);
                i.put("description", item.description);
                i.put("album", item.album);
                i.put("artist", item.artist);
                i.put("date", item.date);
                i.put("duration", item.duration);
                array.put(i);
            }
            o.put("items", array);
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            // "items" is required, as are each item's type and uri; the other item fields default
            // to empty text and a duration of 0.
            JSONArray array = o.getJSONArray("items");
            ArrayList<AudioItem> items = new ArrayList<>();
            for (int n = 0; n < array.length(); n++) {
                JSONObject i = array.getJSONObject(n);
                // The item type is read back by name, so those names must stay as saved.
                AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(i.getString("type")),
                        i.getString("uri"), i.optString("title"), i.optString("description"));
                item.album = i.optString("album");
                item.artist = i.optString("artist");
                item.date = i.optString("date");
                item.duration = i.optInt("duration");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(o, "id"), text(o, "title"), items);
            // folder and classNameFragment become empty text when absent, as in a new playlist;
            // the other texts go through text() and stay null.
            playlist.folder = o.optString("folder");
            // Missing modes fall back to MANUAL, OFF and SEQUENTIAL, the defaults of a new
            // playlist.
            playlist.type = PlaylistType.valueOf(o.optString("type", PlaylistType.MANUAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            // A missing index means no current track.
            playlist.currentIndex = o.optInt("currentIndex", -1);
            playlist.activityClassName = text(o, "activityClassName");
            playlist.classNameFragment = o.optString("classNameFragment");
            playlist.description = text(o, "description");
            playlist.author = text(o, "author");
            playlist.imageUrl = text(o, "imageUrl");
            playlist.link = text(o, "link");
            return playlist;
        }

        /** The string under key, or null when the key is absent. */
        private static String text(JSONObject o, String key) {
            // isNull is true for an absent key and for JSON null, while optString alone would give
            // empty text; so a field that toJson left out because it was null comes back null.
            return o.isNull(key) ? null : o.optString(key);
        }
    }
}
