package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its title, description, where it is (an asset, file or http URL) and
 * its track type ("shoutcast" for a live stream, else the type the playlist gives).
 */
public class AudioItem implements Parcelable {
    public final String title;
    public final String description;
    public final String url;
    public final String type;

    public AudioItem(String title, String description, String url, String type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }

    boolean isShoutcast() {
        return "shoutcast".equals(type);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AudioItem && url.equals(((AudioItem) other).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public String toString() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(type);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
