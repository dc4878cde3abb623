/*
 * Registers the track files in one folder in the cached_tracks table of CacheHelper's database.
 * scanDirectory walks only the folder's own files and takes mp3 or extensionless names of the form
 * ownerId_audioId. Tagged files are inserted at once; untagged ones are queued, and their artist
 * and title are fetched from VK through ConnectionManager in batches of comma-joined names. Names
 * that do not split into two numbers fall back to parseTrackFile, which tries the same pattern on
 * the third value returned by readTags.
 */
package com.elvaza.StellioLite;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Datas.AuthManager;
import com.elvaza.StellioLite.Helpers.CacheHelper;
import com.elvaza.StellioLite.Helpers.Logger;
import com.elvaza.StellioLite.Utils.ItemsList;
import com.elvaza.StellioLite.Utils.StringUtils;
import com.elvaza.StellioLite.api.ConnectionManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/*
 * Matches cached track files (named ownerId_audioId) to their tags
 * and stores them in the cached tracks table.
 */
final class TrackCacheScanner {

	/**
	 * Entry point of the cache import (MainActivity.importFromFolder); runs on the caller's thread.
	 * Returns null, or the message of a failed VK lookup; the files registered before it stay registered.
	 */
	static String importFolder(File folder) {
		try {
			// A fresh scanner is made for each call; the class has no fields, so nothing carries
			// over between imports.
			new TrackCacheScanner().scanDirectory(folder);
			return null;
		} catch (IOException e) {
			Logger.log("import failed: " + e.getMessage());
			// String.valueOf turns a null message into the text "null", so a failed import never
			// returns null.
			return String.valueOf(e.getMessage());
		}
	}

	/**
	 * The type column gets MyMusicVk's ordinal only for tracks owned by the logged-in user, and -1
	 * otherwise. CONFLICT_REPLACE replaces a row that clashes on a unique column instead of
	 * failing the insert. The insert runs under the CacheHelper.class lock, so it cannot overlap
	 * other code synchronized on that class.
	 */
	private void insertCachedTrack(long ownerId,long aid, String fullPath,String artist,String title ){

		int trackType = -1;
		if (AuthManager.getInstance().userId == ownerId) trackType =  ItemsList.MyMusicVk.ordinal();

		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media._ID, aid);
		values.put(MediaStore.Audio.Media.DATA, fullPath);
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put("type", trackType);	
		values.put("title_vk", "u");
		values.put("owner_id", ownerId);
		CacheHelper cacheHelper = CacheHelper.getInstance();
		synchronized (CacheHelper.class) {
			cacheHelper.database.insertWithOnConflict("cached_tracks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}

	}

	/**
	 * Needs at least three tag values: a non-empty title in tags[0], a non-empty artist in
	 * tags[1], and in tags[2] a name that splits into exactly two numbers. For example, "123_456"
	 * gives owner 123 and audio 456. Any other input is skipped without notice.
	 */
	private void parseTrackFile(String fullPath){

		String [] tags = MainActivity.readTags(fullPath);
		if (tags == null || !(tags.length > 2)) return;

		String fileName = tags[2];
		if (StringUtils.isEmpty(tags[0]) || StringUtils.isEmpty(tags[1])) return;

		String [] namesArray = fileName.split("_");
		if (!(namesArray.length == 2)) return;
		long aid = -1;
		long ownerId = -1;
		try{
			aid = Long.parseLong(namesArray[1]);
			ownerId = Long.parseLong(namesArray[0]);
		}
		catch (NumberFormatException ee){
			return;
		}
		//insert into cache
		insertCachedTrack(ownerId, aid, fullPath, tags[1], tags[0]);

	}

	private void scanDirectory(File dir)throws IOException{

		// A missing folder, an empty one, or one that cannot be listed (listFiles returns null) is
		// ignored.
		if(!dir.exists())return;
		File[] files = dir.listFiles();
		if (files == null || files.length <= 0)return;

		// Maps an audio id to the path of a file whose tags lacked an artist or title. It is
		// filled during the walk and looked up as VK answers.
		Map<Long,String>pathsByAid = new HashMap<Long,String>();
		// Each builder holds one comma-separated batch of ownerId_audioId names for a single
		// getAudiosByIds request.
		ArrayList<StringBuilder> builders = new ArrayList<StringBuilder>();

		StringBuilder newBuilder = new StringBuilder();//buider for file_name list
		builders.add(newBuilder);

		for(File file : files){

			if (file.isDirectory()){
				continue;
			}
			String fullPath = file.getAbsolutePath();
			String fileName = file.getName();
			Logger.log("dir = "+fullPath); 

			// A name containing a dot must end in .mp3, which is then stripped; names without a
			// dot are used as they are. For example, "5_77.mp3" becomes "5_77", and "a.ogg" is
			// skipped.
			if(fileName.indexOf('.') >= 0){//file has extension
				boolean hasMp3 = fileName.endsWith(".mp3");
				//clean only mp3 files
				if (!hasMp3) continue;
				if(hasMp3)fileName = StringUtils.removeExtension(fileName);
			}
			//now try to parse the file name

			String [] namesArray = fileName.split("_");
			if (namesArray.length == 2 ){

				long aid = -1;
				long ownerId = -1;
				// If either part is not a number, the file is handed to parseTrackFile instead.
				try{
					aid = Long.parseLong(namesArray[1]);
					ownerId = Long.parseLong(namesArray[0]);
				}
				catch (NumberFormatException ee){
					parseTrackFile(fullPath);
					continue;
				}
				//parse tags
				String[]tags = MainActivity.readTags(fullPath);
				// Without a usable artist and title, the file's path is remembered and its name is
				// queued for a VK lookup.
				if(tags == null || !(tags.length >= 2) || StringUtils.isEmpty(tags[0]) || StringUtils.isEmpty(tags[1])){
					pathsByAid.put(aid, fullPath);
					//check builder length
					if (newBuilder.length() == 0){ //add first part without comma
						newBuilder.append(fileName);
						continue;
					}
					// The length is checked before appending, so a batch closes only once it
					// already exceeds 600 characters. For example, a batch at 605 characters takes
					// no more names, and the next name starts a new batch. The first name in a
					// batch gets no leading comma.
					if (newBuilder.length() > 600){
						newBuilder = new StringBuilder();
						builders.add(newBuilder);
						newBuilder.append(fileName);
						continue;
					}
					newBuilder.append(",").append(fileName);
				}
				else{
					// Files with their own artist and title are registered right away, without any
					// network request.
					insertCachedTrack(ownerId, aid, fullPath, tags[1], tags[0]);

				}

			}
			else {
				// Names that do not split into exactly two parts fall back to parseTrackFile.
				parseTrackFile(fullPath);
			}
		}//for 

		//if map is empty than nothing todo
		if (pathsByAid.size() == 0) return;

		try {

			// Each batch is one request. Returned audios with no queued path are ignored, and the
			// owner id stored is the one VK reports.
			for (StringBuilder s : builders){
				ArrayList<Audio> list = ConnectionManager.getInstance().getAudiosByIds(s.toString());		
				for (Audio audio : list){
					String fullPath = pathsByAid.get(audio.getId());
					if (fullPath == null) continue;
					insertCachedTrack(audio.getOwnerId(), audio.getId(), fullPath, audio.getArtist(), audio.getTitle());
				}
			}
		}
		catch (IOException | JSONException e) {
			// Both failure types are rethrown as an IOException with the same message, which
			// importFolder then returns.
			throw new IOException(e.getMessage());
		}


	}

}
