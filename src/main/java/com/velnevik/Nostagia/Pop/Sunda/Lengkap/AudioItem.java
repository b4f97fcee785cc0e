package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; named after the entries of the screens' _track_types arrays
     * ("asset", "file", "live"; a "playlist" entry is expanded into "file" items).
     */
    public enum Source {
        /** A file bundled under assets/&lt;playlist folder&gt;/. */
        ASSET,
        /** A remote file: may be downloaded to the cache. */
        FILE,
        /** A live stream: played from the network only. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /** The placeholder handed out by {@link #empty()}; it has no uri, so it matches no track. */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, Source.FILE);

    /** Asset name (relative to the playlist folder) or URL; also the download cache key. */
    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final Source source;

    AudioItem(String uri, String title, String description, String album, String artist,
              String year, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether the track is played from the network (its uri is then worth sharing). */
    public boolean isRemote() {
        return source != Source.ASSET;
    }

    /** Whether the track may be put in the download cache. */
    public boolean isDownloadable() {
        return source == Source.FILE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Whether the other item is the same track (same uri); false for null and the empty item. */
    public boolean isSameTrack(AudioItem other) {
        return (other != null) && (uri != null) && uri.equals(other.uri);
    }

    /** Null-safe {@link #isSameTrack}: two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Source.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
