package com.elvaza.StellioLite.Fragments.local;

/**
 * One row of the Playlists screen: type 1 is kept in the database, any other type is the playlist
 * file at path.
 */
class PlaylistItem {
	String name;
	int type;
	String path;
}
