package com.torrotor.music;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. An ASSET track's url is a file name inside the playlist's assets
 * folder; FILE and STREAM tracks are remote URLs.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, named after the values of the track types resource array
     * ("asset", "file", "stream").
     */
    public enum Source {
        ASSET, FILE, STREAM;

        // Only a live stream counts: a remote file has an end and can be downloaded.
        public boolean isStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String title, String description, String url, Source source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        url = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String name = in.readString();
        source = (name != null) ? Source.valueOf(name) : null;
    }

    /**
     * A stand-in for "no track": every field is null, so its url matches no real track.
     */
    static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    // Only remote files can be downloaded into the cache.
    boolean isCacheable() {
        return source == Source.FILE;
    }

    // Remote tracks carry their URL in shared text; a bundled asset has no URL worth sharing.
    boolean shouldShareUrl() {
        return source == Source.FILE || source == Source.STREAM;
    }

    /**
     * Trims the URL and drops its trailing slashes, so "http://host/a.mp3/ " and
     * "http://host/a.mp3" give the same string. Case is left alone; compare the results ignoring
     * case. null stays null.
     */
    static String normalizeUrl(String url) {
        if (url == null) return null;
        String rc = url.trim();
        int end = rc.length();
        while (end > 0 && rc.charAt(end - 1) == '/') end--;
        return rc.substring(0, end);
    }

    /**
     * True when both items name the same track: their normalized URLs are equal ignoring case.
     * A null item matches nothing.
     */
    static boolean equalsUrl(AudioItem a, AudioItem b) {
        if (a == null || b == null) return false;
        String urlA = normalizeUrl(a.url);
        String urlB = normalizeUrl(b.url);
        if (urlA == null || urlB == null) return urlA == urlB;
        return urlA.toLowerCase(Locale.US).equals(urlB.toLowerCase(Locale.US));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return Objects.equals(title, other.title)
                && Objects.equals(description, other.description)
                && Objects.equals(url, other.url)
                && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album)
                && Objects.equals(year, other.year)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, description, url, artist, album, year, source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source != null ? source.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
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
