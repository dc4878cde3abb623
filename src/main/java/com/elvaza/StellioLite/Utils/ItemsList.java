package com.elvaza.StellioLite.Utils;

/**
 * Kinds of track lists. The ordinal is stored (argument "icon", the saved last list, the
 * cached_tracks "type" column), so new values go at the end and the order never changes.
 */
public enum ItemsList {
    AllSongs, Artist, Album, Genre, Folders, Playlist, PlsFile,
    MyMusicVk, MyWallVk, MyPlaylistsVk, MySavedVk,
    FriendsMusicVk, FriendsWallVk, FriendsPlaylistVk, FriendsSavedVk,
    GroupsMusicVk, GroupsWallVk, GroupsPlaylistsVk, GroupsSavedVk,
    SavedVk, SearchVk
}
