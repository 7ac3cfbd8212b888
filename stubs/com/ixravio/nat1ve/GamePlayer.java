/*
 * Stand-in for the native game engine's player, which is not available here. It plays no game: it
 * logs what it is handed, and starts (a non-zero state) only when it is given a non-empty package.
 */
package com.ixravio.nat1ve;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.UUID;

public class GamePlayer {

	public boolean soundEnabled = true;

	public GamePlayer(Context context, GameView view) {
	}

	public static String getUniqueId() {
		return UUID.randomUUID().toString();
	}

	public int start(ByteBuffer pkg, int size) {
		Log.d("GamePlayer", "start " + size);
		return (pkg != null && size > 0) ? 1 : 0;
	}

	public void pause() {
		Log.d("GamePlayer", "pause");
	}

	public void resume() {
		Log.d("GamePlayer", "resume");
	}

	public void handleTouch(int x, int y, int type) {
		Log.d("GamePlayer", "touch " + type + " " + x + "," + y);
	}
}
