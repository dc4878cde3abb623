/*
 * Holds a friend's id and both names in public mutable fields and parcels them so user lists can
 * be passed in bundles.
 */
package com.elvaza.StellioLite.Datas;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A VK user (a friend in the friends list).
 */
public class User implements Parcelable {

    public long uid;
    public String first_name;
    public String last_name;

    public User(long uid, String first_name, String last_name) {
        this.uid = uid;
        this.first_name = first_name;
        this.last_name = last_name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order id, first name, last name must match createFromParcel; swapping the two string
        // writes would go unnoticed and only exchange the names.
        dest.writeLong(uid);
        dest.writeString(first_name);
        dest.writeString(last_name);
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in.readLong(), in.readString(), in.readString());
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
