/*
 * Checks the URL each WebView screen loads. Each test starts the activity with an intent, then
 * reads the last loaded URL from the shadow of the content view's first child.
 */
package com.ixravio.zhouyu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private static String loadedUrl(Class<? extends Activity> screen, Intent intent) {
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		// setContentView put the WebView as the only child of the content frame, so child 0 is the
		// screen's WebView.
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void rankingShowsTheLeaderboardOfTheGameUserAndScore() {
		// mUserID is static, so it is set before Ranking reads it.
		MainActivity.mUserID = "user 1";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Ranking.class)
				.putExtra("mGameID", "com.ixravio.zhouyu");
		// The space in user 1 is encoded as %20. score is appended last, and only once the extra
		// is present.
		assertEquals("http://leaderboard.example/clock?gameid=com.ixravio.zhouyu&userid=user%201",
				loadedUrl(Ranking.class, intent));
		intent.putExtra("mThisGameHighScore", "1234");
		assertEquals("http://leaderboard.example/clock?gameid=com.ixravio.zhouyu&userid=user%201&score=1234",
				loadedUrl(Ranking.class, intent));
	}

	@Test
	public void appsListShowsItsUrl() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppsList.class)
				.putExtra("url", "http://apps.example/list");
		assertEquals("http://apps.example/list", loadedUrl(AppsList.class, intent));
	}
}
