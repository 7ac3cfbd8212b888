/*
 * Robolectric tests of MainActivity with the stubbed engine and ad classes, and a FolderServer on
 * a temporary folder that answers the config fetch. Each test starts with an empty config.php.
 * launch writes a config before starting the activity, and after each test awaitConfig lets the
 * fetch finish before the server stops. The app's settings live in the SharedPreferences file
 * named after the package, which prefs opens to seed or check values. Most checks read the log
 * lines of the stubbed classes through ShadowLog, or the dialogs, toasts and started intents that
 * Robolectric's shadows record.
 */
package com.ixravio.zhouyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belmetix.mobile.webview.sdk.AdManagerFactory;
import com.belmetix.mobile.webview.sdk.IAdManager;
import com.ixravio.nat1ve.GameView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.FolderServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private FolderServer server;

	@Before
	public void startPromoServer() throws Exception {
		server = Launch.serve(folder.getRoot());
		// The empty file gives the fetch every launch makes something to read.
		folder.newFile("config.php");
	}

	@After
	public void stopPromoServer() throws Exception {
		// Waiting first keeps a fetch that is still running from reaching a stopped server.
		Launch.awaitConfig();
		server.stop();
	}

	private static SharedPreferences prefs() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	private static List<String> logs(String tag, String prefix) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// An empty prefix matches every message of the tag.
			if (item.msg.startsWith(prefix)) {
				messages.add(item.msg);
			}
		}
		return messages;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MainActivity launch(String config) throws Exception {
		// The config is written before the activity starts, because the fetch begins at launch.
		Files.write(new File(folder.getRoot(), "config.php").toPath(), config.getBytes("UTF-8"));
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		Launch.awaitConfig();
		return activity;
	}

	@Test
	public void launchShowsTheGameAndStartsThePlayerFromThePackage() throws Exception {
		// A stored sound flag of false must reach the player's soundEnabled field.
		prefs().edit().putBoolean("sound", false).commit();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertTrue(activity.layout.getChildAt(0) instanceof GameView);
		assertEquals(activity.layout, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// The player logs the byte count it was handed, so it must equal the size of the bundled
		// pics.pkg asset. A player that started leaves the activity running.
		long size = new File("src/main/assets/raw/pics.pkg").length();
		assertEquals(Arrays.asList("start " + size), logs("GamePlayer", "start"));
		assertFalse(activity.isFinishing());
		assertFalse(MainActivity.mPlayer.soundEnabled);
		assertEquals(Arrays.asList("showPopAd"), logs("AppConnect", "show"));
		assertEquals(Arrays.asList("onError"), logs("MobclickAgent", "onError"));
	}

	@Test
	public void touchesReachThePlayer() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// The player receives type 32 for down, 34 for move and 33 for up, each with the event's x
		// and y.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 110, 210, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, 120, 220, 0));
		assertEquals(Arrays.asList("touch 32 100,200", "touch 34 110,210", "touch 33 120,220"),
				logs("GamePlayer", "touch"));
	}

	@Test
	public void pauseAndResumeReachThePlayerAndTheAnalytics() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Clearing the log drops the start-up lines, so only the pause and resume calls are
		// compared.
		ShadowLog.clear();
		controller.pause();
		controller.resume();
		assertEquals(Arrays.asList("pause", "resume"), logs("GamePlayer", ""));
		assertEquals(Arrays.asList("onPause", "onResume"), logs("MobclickAgent", ""));
	}

	@Test
	public void backKeyPausesTheGameUntilTheExitDialogIsDismissed() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ShadowLog.clear();
		// Back opens the exit dialog and pauses the player. Dismissing the dialog resumes the
		// player once the main looper has run.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("   Do You Want To Exit?  ", shadowOf(dialog).getTitle());
		assertEquals(Arrays.asList("pause"), logs("GamePlayer", ""));
		dialog.dismiss();
		idle();
		assertEquals(Arrays.asList("pause", "resume"), logs("GamePlayer", ""));
	}

	@Test
	public void menuFeedbackSubmitAndRegister() {
		prefs().edit().putString("highScore", "1234").commit();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// In the default US locale there are four items and the fourth is register. The fr-rFR
		// test below expects three.
		assertEquals(4, menu.size());
		assertEquals(activity.getString(R.string.register), menu.getItem(3).getTitle());

		shadowOf(activity).clickMenuItem(MainActivity.MENU_ID_FEEDBACK);
		Intent feedback = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
		assertEquals("mailto", feedback.getData().getScheme());
		assertEquals(activity.getString(R.string.feedback_title), feedback.getStringExtra(Intent.EXTRA_SUBJECT));

		shadowOf(activity).clickMenuItem(MainActivity.MENU_ID_SUBMIT);
		Intent submit = shadowOf(activity).getNextStartedActivity();
		assertEquals(Ranking.class.getName(), submit.getComponent().getClassName());
		// The game id passed to Ranking is the app's package name, and the score comes from the
		// stored highScore.
		assertEquals(activity.getPackageName(), submit.getStringExtra("mGameID"));
		assertEquals("1234", submit.getStringExtra("mThisGameHighScore"));

		IAdManager adManager = AdManagerFactory.createInstance(activity.getApplication());
		// The test reads the ad manager's starting state instead of assuming one, then checks that
		// each register click flips it.
		boolean registered = adManager.e();
		shadowOf(activity).clickMenuItem(MainActivity.MENU_ID_REGISTER);
		assertEquals(!registered, adManager.e());
		shadowOf(activity).clickMenuItem(MainActivity.MENU_ID_REGISTER);
		assertEquals(registered, adManager.e());
	}

	@Test
	public void fullScreenAdsRegisterOnceADayInTheUS() {
		IAdManager adManager = AdManagerFactory.createInstance(RuntimeEnvironment.getApplication());
		// g unregisters, so the launch that follows has to register again.
		adManager.g();
		Robolectric.setupActivity(MainActivity.class);
		assertTrue(adManager.e());
		// The check date is stored as the year times 1000 plus the day of the year, so day 45 of
		// year Y is Y*1000+45. A second launch on the same day finds that value and leaves the
		// manager unregistered.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) * 1000 + Calendar.getInstance().get(Calendar.DAY_OF_YEAR),
				prefs().getInt("LastCheckFullAdsDate", 0));
		adManager.g();
		Robolectric.setupActivity(MainActivity.class);
		assertFalse(adManager.e());
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void outsideTheUSNoRegisterItemAndNoFullScreenAds() {
		IAdManager adManager = AdManagerFactory.createInstance(RuntimeEnvironment.getApplication());
		adManager.g();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(3, menu.size());
		assertFalse(adManager.e());
	}

	@Test
	public void smallScreenBannerIsMobclixAndFollowsShowAndHide() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// With no adflag stored, only mobclixAdView is created and adView stays null.
		assertNull(activity.adView);
		activity.hideBanner();
		// The banner change reaches the view only after the main looper runs, so the test idles
		// before checking visibility.
		idle();
		assertEquals(View.INVISIBLE, activity.mobclixAdView.getVisibility());
		activity.showBanner();
		idle();
		assertEquals(View.VISIBLE, activity.mobclixAdView.getVisibility());
	}

	@Test
	public void adFlagPrefersAdMobOrTurnsAdsOff() {
		// The key keeps its trailing colon, the same form as the config's adflag: line. Flag 1
		// creates adView and no mobclixAdView. With flag 3, adView stays visible after hideBanner.
		prefs().edit().putInt("adflag:", 1).commit();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertNull(activity.mobclixAdView);
		activity.hideBanner();
		idle();
		assertEquals(View.INVISIBLE, activity.adView.getVisibility());

		prefs().edit().putInt("adflag:", 3).commit();
		activity = Robolectric.setupActivity(MainActivity.class);
		activity.hideBanner();
		idle();
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
	}

	@Test
	public void newHighScoreShowsTheToast() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// The message is handled on the main looper, so the toast exists only after idle.
		activity.handler.sendEmptyMessage(activity.MSG_NEW_HIGH_SCORE);
		idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("New highest score!"));
	}

	/** Checks the latest dialog's title, presses its positive button and returns the activity it starts */
	private static Intent confirm(MainActivity activity, String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void dialogFlagShowsMoreAppsWhoseOkOpensTheList() throws Exception {
		// A config starts with a line holding a number and a package name, followed by key:value
		// lines. Flag 8 shows a dialog built from title and desc, and its OK starts AppsList with
		// the url.
		MainActivity activity = launch("8 com.other.game\ntitle:More\ndesc:Other games\nurl:http://apps.example/list\n");
		assertEquals("Other games", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Intent intent = confirm(activity, "More");
		assertEquals(AppsList.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://apps.example/list", intent.getStringExtra("url"));
	}

	@Test
	public void promptFlagForAnotherAppOffersItsUpdate() throws Exception {
		// Flag 2 naming another package offers a market search for that package.
		assertEquals("market://search?q=pname:com.other.game",
				confirm(launch("2 com.other.game\n"), "Update Available").getData().toString());
	}

	@Test
	public void notifyFlagOpensTheMarketDialogOrTheUpdateDialog() throws Exception {
		// Flag 4 with another app's id shows a dialog titled by title, and its OK searches the
		// market for that id.
		MainActivity activity = launch("4 x\nid:com.other.game\ntitle:New game\ndesc:Get it\n");
		assertEquals("market://search?q=pname:com.other.game",
				confirm(activity, "New game").getData().toString());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		// With this app's own id, versioncode 1 brings no new dialog, so the latest dialog is
		// still the earlier one. Versioncode 2 brings the Update Available dialog.
		launch("4 x\nid:com.ixravio.zhouyu\nversioncode:1\n");
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
		launch("4 x\nid:com.ixravio.zhouyu\nversioncode:2\n");
		assertEquals("Update Available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void configIsSavedAndItsTimeoutSkipsTheNextFetch() throws Exception {
		// This config shows no dialog on the first launch. Its numeric values are saved under
		// their keys, trailing colon included.
		launch("8 x\nadflag:5\ntimeout:3600000\nshowafteropens:3\nlocale:fr_FR\n"
				+ "title:More\ndesc:Other games\nurl:http://apps.example/list\n");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(5, prefs().getInt("adflag:", 0));
		assertEquals(3600000L, prefs().getLong("timeout:", 0));
		assertEquals(3, prefs().getInt("showafteropens:", 0));
		assertEquals(1, logs("FolderServer", "GET /config.php").size());

		// The second launch falls within the saved timeout, so no new GET of config.php is logged
		// and nothing is shown.
		launch("8 x\ntitle:More\ndesc:Other games\nurl:http://apps.example/list\n");
		assertEquals(1, logs("FolderServer", "GET /config.php").size());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
