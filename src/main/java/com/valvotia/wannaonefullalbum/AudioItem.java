package com.valvotia.wannaonefullalbum;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. For an asset, url is the file name under the playlist's folder; for the
 * other sources it is the address the player opens.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. A playlist entry of type {@link Playlist#TYPE_PLAYLIST} never
     * becomes an item: the expander replaces it by the entries of the fetched playlist.
     */
    public enum Source {
        /** a file in the app's assets, under the playlist's folder */
        ASSET,
        /** a remote file with an end, played by URL (can be downloaded to the cache) */
        FILE,
        /** a live stream, played by URL (no end, no cache, no ringtone) */
        STREAM;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source != null ? source : Source.ASSET;
    }

    /** The shared item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe form of {@link #matches}; two nulls are the same (no) track. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && a.matches(b);
    }

    /** The same track: the same url and title. An item without url matches nothing. */
    public boolean matches(AudioItem other) {
        return other != null && url != null && url.equals(other.url)
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Played by URL, so the URL can be shared. */
    public boolean isStream() {
        return source != Source.ASSET;
    }

    /** A remote file that can be downloaded to the cache. */
    public boolean isCacheable() {
        return source == Source.FILE;
    }

    @Override
    public String toString() {
        return !TextUtils.isEmpty(title) ? title : (url != null ? url : "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
