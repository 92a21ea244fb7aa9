/*
 * Defines playlist entries and the rules for classifying them. TrackType.from maps a track_types
 * entry and an address to a type, and the is* predicates answer where the audio comes from and
 * whether it must be fetched. isSameAs compares by type and address only. CREATOR reads the Parcel
 * back field by field, in the same order writeToParcel wrote it.
 */
package com.mivorio.dev5592.app509392;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One episode of a playlist. uri is where its audio is: a file name under the playlist's asset
 * folder for ASSET, a path or file/content address on the device for LOCAL, an http(s) address for
 * REMOTE and STREAM. date is the text of the feed's pubDate, duration is in seconds (0 when not
 * known). Parcelable, so it travels in intent extras and saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * What an entry of a playlist is. The names, in any case, are the values of a podcast's
     * track_types array: asset, local, remote, stream or feed. A feed is never played itself: the
     * playlist builder replaces it with the feed's episodes.
     */
    public enum TrackType {
        /** Bundled with the app in its assets. */
        ASSET,
        /** A file on the device. */
        LOCAL,
        /** An episode file at a remote address; it can be streamed or downloaded into the cache. */
        REMOTE,
        /** A live stream at a remote address; it is only ever streamed. */
        STREAM,
        /** A podcast feed (RSS) whose episodes make up the playlist. */
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type named by a track_types entry. An empty or unknown entry gets the type its
         * address suggests.
         */
        static TrackType from(String name, String uri) {
            if (name != null) {
                for (TrackType t : values()) {
                    // Surrounding spaces are trimmed and case is ignored, so " Remote " gives
                    // REMOTE.
                    if (t.name().equalsIgnoreCase(name.trim())) return t;
                }
            }
            if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) return REMOTE;
            if (uri != null && (uri.startsWith("/") || uri.startsWith("file:") || uri.startsWith("content:"))) return LOCAL;
            // Anything else, including a null or empty address, is taken as an asset file name.
            return ASSET;
        }
    }

    public TrackType type = TrackType.ASSET;
    public String uri = "";
    public String title = "";
    public String description = "";
    public String album = "";
    public String artist = "";
    public String date = "";
    public int duration;

    public AudioItem(TrackType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** An item with no address, the stand-in where there is no track. */
    public static AudioItem empty() {
        return new AudioItem(TrackType.ASSET, "", "", "");
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return type == TrackType.LOCAL;
    }

    /** Remote episodes and live streams: both are fetched from their address. */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    /** True when the audio is on the device already: bundled in the assets or a local file. */
    public boolean isDownloaded() {
        // Only the type is checked, so a REMOTE track reads false here even when the audio cache
        // holds a copy.
        return type == TrackType.ASSET || type == TrackType.LOCAL;
    }

    /** The same track: same type and same address. Titles and other details may differ. */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two null addresses as equal.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    /** Either both null, or the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The type is written as its name, so reordering the enum keeps old parcels readable, but
        // renaming a constant makes CREATOR's valueOf throw.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four readString calls take type, uri,
            // title and description in the order they were written.
            AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
