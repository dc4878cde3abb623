package com.elvaza.StellioLite;

import com.elvaza.StellioLite.Datas.CpaGameData;

/**
 * Callbacks for progress in percent, game data, state changes, completion, errors, the playing
 * track's new index and list redraws.
 */
public interface GameDataListener {

	void onProgress(int percents);

	void onFinished();

	void onGameData(CpaGameData data);

	void onStateChanged(boolean state);

	void onError();

	void onItemInserted(int index);

	void refreshList();

}
