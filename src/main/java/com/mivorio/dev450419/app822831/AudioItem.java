package com.mivorio.dev450419.app822831;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. An asset track's file is {@code playlist.folder + "/" + url} in the
 * app's assets; the other types hold a remote url.
 */
public class AudioItem implements Parcelable {

    /**
     * Track types; their lower-case names are the values of R.array.Audio35xxxx_track_types.
     */
    public enum Type {
        /** A file in the app's assets, relative to the playlist folder. */
        ASSET,
        /** A remote audio file (cacheable). */
        URL,
        /** A live Shoutcast/Icecast stream. */
        STREAM,
        /** An .m3u or .pls list that the expander replaces by its entries. */
        PLAYLIST;

        /**
         * Only STREAM counts; PLAYLIST does not.
         */
        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * "asset", "url", "stream" or "playlist" (case and surrounding blanks ignored).
         */
        public static Type fromString(String s) {
            // An unknown name throws IllegalArgumentException. Locale.ROOT keeps upper-casing
            // independent of the device language, for example in Turkish, where "i" would not
            // become "I".
            return valueOf(s.trim().toUpperCase(Locale.ROOT));
        }
    }

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A non-null placeholder: its url is null, so it is the same track as no other item.
     */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", Type.ASSET);
    }

    /**
     * True when both are null, or both are the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls are the same; one null and one item are not.
            return a == b;
        }
        // Items with null urls never match, not even an item compared with itself.
        return a.isSameTrack(b);
    }

    /**
     * Same url (a null url matches nothing).
     */
    public boolean isSameTrack(AudioItem other) {
        return other != null && url != null && url.equals(other.url);
    }

    public boolean isRemote() {
        // PLAYLIST and ASSET are neither remote nor cacheable.
        return type == Type.URL || type == Type.STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isCacheable() {
        return type == Type.URL;
    }

    /* Parcelable */

    protected AudioItem(Parcel in) {
        // Fields are read in the exact order writeToParcel writes them. A new field must go in
        // both places at the same position.
        url = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // A null type survives the round trip; an unknown name throws.
        type = (typeName != null) ? Type.valueOf(typeName) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
