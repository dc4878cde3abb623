package com.elvaza.StellioLite;

import com.elvaza.StellioLite.Datas.CpaGameData;

/**
 * Callbacks for progress in percent, game data, state changes, completion and errors.
 */
public interface GameDataListener {

	void onProgress(int percents);

	void onFinished();

	void onGameData(CpaGameData data);

	void onStateChanged(boolean state);

	void onError();

}
