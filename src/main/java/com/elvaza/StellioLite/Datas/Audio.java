package com.elvaza.StellioLite.Datas;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One track: a local file (path, library row) or a VK track (ids and stream URL). Lists travel in
 * bundles as parcelable array lists. Two tracks are equal when they name the same file or URL and,
 * for cue tracks, the same start second.
 */
public class Audio implements Parcelable {

    // file path for local tracks, stream URL for VK ones
    private final String path;
    private final String title;
    private final String artist;
    private final String album;
    // seconds
    private final int duration;
    // kbps; negative (-duration) while a VK track's bitrate is not known yet
    private int bitrate;
    private final long id;
    private final long ownerId;
    private final long albumId;
    private final boolean vk;
    // start second and absolute end second of a cue track, both 0 for a whole file
    private final int cueStart;
    private final int cueEnd;

    private Audio(String path, String title, String artist, String album, int duration, int bitrate,
                  long id, long ownerId, long albumId, boolean vk, int cueStart, int cueEnd) {
        this.path = path;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.bitrate = bitrate;
        this.id = id;
        this.ownerId = ownerId;
        this.albumId = albumId;
        this.vk = vk;
        this.cueStart = cueStart;
        this.cueEnd = cueEnd;
    }

    /**
     * A local file that is not read from the library (e.g. a playlist entry).
     */
    public Audio(String path, String title, String artist, String album, int duration) {
        this(path, title, artist, album, duration, 0, 0, 0, 0, false, 0, 0);
    }

    /**
     * A VK track; its bitrate starts as -duration, which makes BitrateLoader fetch it.
     */
    public Audio(long id, long ownerId, String artist, String title, int duration, String url, long albumId) {
        this(url, title, artist, null, duration, -duration, id, ownerId, albumId, true, 0, 0);
    }

    /**
     * Reads every row of a cursor over DatabaseHelper.COLUMNS (and "_id" if given), in cursor
     * order or reversed. The cursor stays open.
     */
    public static ArrayList<Audio> fromCursor(Cursor cursor, boolean reverse) {
        ArrayList<Audio> list = new ArrayList<Audio>(cursor.getCount());
        int iPath = cursor.getColumnIndex("_data");
        int iTitle = cursor.getColumnIndex("title");
        int iArtist = cursor.getColumnIndex("artist");
        int iAlbum = cursor.getColumnIndex("album");
        int iAlbumId = cursor.getColumnIndex("album_id");
        int iDuration = cursor.getColumnIndex("duration");
        int iBitrate = cursor.getColumnIndex("bitrate");
        int iCueStart = cursor.getColumnIndex("cue_start");
        int iCueEnd = cursor.getColumnIndex("cue_end");
        int iId = cursor.getColumnIndex("_id");
        while (cursor.moveToNext()) {
            list.add(new Audio(cursor.getString(iPath), cursor.getString(iTitle), cursor.getString(iArtist),
                    cursor.getString(iAlbum), cursor.getInt(iDuration), cursor.getInt(iBitrate), iId < 0 ? 0 : cursor.getLong(iId), 0,
                    cursor.getLong(iAlbumId), false, cursor.getInt(iCueStart), cursor.getInt(iCueEnd)));
        }
        if (reverse)
            Collections.reverse(list);
        return list;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getPath() {
        return path;
    }

    /**
     * The key of the playing row: the file path of a local track, the URL of a VK one.
     */
    public String getUrl() {
        return path;
    }

    public boolean isVk() {
        return vk;
    }

    public boolean isCue() {
        return cueStart > 0 || cueEnd > 0;
    }

    /**
     * Seconds from the start of the file to the start of the track: the cue start, or 0.
     */
    public int getStartTime() {
        return cueStart;
    }

    /**
     * Absolute end second of a cue track in its file; 0 plays to the end of the file.
     */
    public int getCueEnd() {
        return cueEnd;
    }

    public int getDuration() {
        return duration;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * VK audio id; for a local track the row id when its cursor had "_id" (a playlist entry), else 0.
     */
    public long getId() {
        return id;
    }

    public long getAudioId() {
        return id;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public long getAlbumId() {
        return albumId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Audio)) return false;
        Audio other = (Audio) o;
        return cueStart == other.cueStart && (path == null ? other.path == null : path.equals(other.path));
    }

    @Override
    public int hashCode() {
        return (path == null ? 0 : path.hashCode()) * 31 + cueStart;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeInt(duration);
        dest.writeInt(bitrate);
        dest.writeLong(id);
        dest.writeLong(ownerId);
        dest.writeLong(albumId);
        dest.writeInt(vk ? 1 : 0);
        dest.writeInt(cueStart);
        dest.writeInt(cueEnd);
    }

    public static final Parcelable.Creator<Audio> CREATOR = new Parcelable.Creator<Audio>() {
        @Override
        public Audio createFromParcel(Parcel in) {
            return new Audio(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(),
                    in.readInt(), in.readLong(), in.readLong(), in.readLong(), in.readInt() == 1, in.readInt(),
                    in.readInt());
        }

        @Override
        public Audio[] newArray(int size) {
            return new Audio[size];
        }
    };
}
