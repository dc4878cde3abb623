/*
 * Stand-in for the device's MediaStore provider (authority "media"), which the Robolectric host
 * lacks: one in-memory table of audio rows for every media URI; an id URI names one row. The
 * launcher and the tests register it, so that deleting a file and setting a ringtone reach it.
 */
package com.elvaza.StellioLite.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

public class MediaStoreProvider extends ContentProvider {

	public SQLiteDatabase rows;

	/** Registers a fresh empty stand-in for "media" and returns it. */
	public static MediaStoreProvider install() {
		return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	@Override
	public boolean onCreate() {
		rows = SQLiteDatabase.create(null);
		rows.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, artist TEXT, is_ringtone INTEGER)");
		return true;
	}

	private static String where(Uri uri, String selection) {
		return uri.getLastPathSegment().matches("\\d+") ? "_id = " + uri.getLastPathSegment() : selection;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return rows.query("files", projection, where(uri, selection), args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, rows.insert("files", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return rows.update("files", values, where(uri, selection), args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return rows.delete("files", where(uri, selection), args);
	}

	@Override
	public String getType(Uri uri) {
		return "audio/mpeg";
	}
}
