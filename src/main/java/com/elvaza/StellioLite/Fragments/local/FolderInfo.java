package com.elvaza.StellioLite.Fragments.local;

/**
 * Cached facts about one folder row: how many indexed tracks lie under it and its cover image URI
 * ("file://..."), or null when it has none.
 */
class FolderInfo {
	int trackCount;
	String coverUri;
}
