/*
 * Shows the leaderboard in a WebView that fills the screen. The URL is MainActivity's static
 * server URL plus query parameters: the intent's game id and MainActivity's static user id.
 */
package com.ixravio.zhouyu;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

public class Ranking extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		Uri.Builder builder = Uri.parse(MainActivity.mLeaderBoardServer).buildUpon()
				.appendQueryParameter("gameid", getIntent().getStringExtra("mGameID"))
				.appendQueryParameter("userid", MainActivity.mUserID);
		String highScore = getIntent().getStringExtra("mThisGameHighScore");
		// The score parameter is added only when the intent carries mThisGameHighScore.
		// appendQueryParameter encodes every value, so a user id of user 1 is sent as user%201.
		if (highScore != null) {
			builder.appendQueryParameter("score", highScore);
		}
		webView.loadUrl(builder.build().toString());
	}
}
