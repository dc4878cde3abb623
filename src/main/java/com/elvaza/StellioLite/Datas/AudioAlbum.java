/*
 * Carries one album's ids and title in public fields and writes them to and reads them from a
 * Parcel, so albums can travel in bundles and intents.
 */
package com.elvaza.StellioLite.Datas;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A VK audio album (playlist) of one owner.
 */
public class AudioAlbum implements Parcelable {

    public long album_id;
    public long owner_id;
    public String title;

    public AudioAlbum(long album_id, long owner_id, String title) {
        this.album_id = album_id;
        this.owner_id = owner_id;
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (album id, owner id, title) must match the read order in
        // createFromParcel, which passes the values straight into the constructor; swapping the
        // two longs would mix up the ids with no error.
        dest.writeLong(album_id);
        dest.writeLong(owner_id);
        dest.writeString(title);
    }

    public static final Creator<AudioAlbum> CREATOR = new Creator<AudioAlbum>() {
        @Override
        public AudioAlbum createFromParcel(Parcel in) {
            return new AudioAlbum(in.readLong(), in.readLong(), in.readString());
        }

        @Override
        public AudioAlbum[] newArray(int size) {
            return new AudioAlbum[size];
        }
    };
}
