/*
 * Runs the game's only screen: onCreate builds a GameView inside an AbsoluteLayout, wraps it in a
 * GamePlayer, and onStart starts that player from a package read out of the app's assets. Two
 * banner views are created around the game. The handler keeps whichever one the load messages
 * favour, and showBanner and hideBanner post messages to show or hide it. A worker thread
 * downloads a line-based promo config and hands it to the handler, which on the UI thread stores
 * values in preferences and may show update or promotion dialogs. All settings live in one
 * preferences file named after the package, so values saved in one run steer ads and config checks
 * in the next.
 */
package com.ixravio.zhouyu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import cn.waps.AppConnect;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.ixravio.nat1ve.GamePlayer;
import com.ixravio.nat1ve.GameView;
import com.mobclick.android.MobclickAgent;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.belmetix.mobile.webview.sdk.AdManagerFactory;
import com.belmetix.mobile.webview.sdk.IAdManager;
import com.belmetix.mobile.webview.sdk.IAdManager.RegistrationMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends Activity {

	private GameView gameView;
	/**
	 * Menu ids start at 2 and rise by one. onCreateOptionsMenu and onOptionsItemSelected both
	 * switch on them, so they must stay distinct.
	 */
	public static final int MENU_ID_FEEDBACK = 2;
	public static final int MENU_ID_SUBMIT = MENU_ID_FEEDBACK + 1;
	public static final int MENU_ID_QUIT = MENU_ID_SUBMIT + 1;
	public static final int MENU_ID_REGISTER = MENU_ID_QUIT + 1;

	private int screenWidth;

	private int screenHeight;

	/**
	 * Static, and reassigned on every onCreate from GamePlayer.getUniqueId().
	 */
	public static String mUserID;

	public static String mLeaderBoardServer = "http://leaderboard.example/clock";
	/**
	 * Static and replaced on every onCreate. The lifecycle and key handlers call pause and resume
	 * on it without null checks, so they rely on onCreate having run.
	 */
	public static GamePlayer mPlayer = null;
	/**
	 * 0 means the player has not started or failed to start. onStart calls start only while it is
	 * 0, and onTouchEvent ignores touches while it is 0.
	 */
	private int playerState;
	public String pendingText = null;
	AbsoluteLayout layout ;

	/**
	 * Set by onPause and cleared by onResume, so the back-key dialog's dismiss listener does not
	 * resume the player while the activity is in the background.
	 */
	boolean paused = false;
	/**
	 * These hold the asset bytes only between loadPackageData and the start call in onStart, which
	 * then drops both.
	 */
	ByteBuffer pkgBuffer = null;
	byte[] pkgBytes = null;

	/**
	 * A config line is matched when it starts with one of these prefixes. The adflag, timeout and
	 * showafteropens prefixes are also reused as preference keys for the values stored under them.
	 */
	final String flagKey = "flag";
	final String titleKey = "title:";
	final String descKey = "desc:";
	final String idKey = "id:";
	final String timeoutKey = "timeout:";
	final String whenKey = "when:";
	final String localeKey = "locale:";
	final String versionCodeKey = "versioncode:";
	final String urlKey = "url:";
	final String cancelableKey = "cancelable:";// 是否可取消
	final String showAfterOpensKey = "showafteropens:";
	final String iconKey = "icon:";
	final String adFlagKey = "adflag:";
	/**
	 * These bits come from the first config line. Prompt means show an update dialog for another
	 * package, notify means market or update handling, and dialog means the more-apps dialog.
	 */
	final int flagPrompt = 0x02;
	final int flagNotify = 0x04;
	final int flagDialog = 0x08;

	/**
	 * Preference keys holding the last config fetch time in milliseconds and the last day
	 * full-screen ads ran, encoded as in onCreate.
	 */
	final String configTimeKey = "LastCheckConfigTime";
	final String fullAdsDateKey = "LastCheckFullAdsDate";

	enum AD_TYPE {
		AD_TYPE_NONE, AD_TYPE_ADMOB, AD_TYPE_MOBCLIX, AD_TYPE_BELMETIX
	};

	/**
	 * Stays NONE until a load message removes the other banner. While it is NONE, show and hide
	 * messages change nothing.
	 */
	AD_TYPE adType = AD_TYPE.AD_TYPE_NONE;

	AD_TYPE preferredAdType = AD_TYPE.AD_TYPE_MOBCLIX;
	boolean adsEnabled = true;

	/**
	 * Starts true, and onCreate may clear it because of adFlag, locale or the once-a-day limit.
	 */
	boolean fullScreenAds = true;

	/**
	 * Each link is null-checked, so a missing configuration gives false. Example: an en_US locale
	 * has ISO3 country "USA" and returns true, while en_GB gives "GBR" and returns false.
	 */
	public static boolean isUSLocale(Context context) {
		if ((context != null) && (context.getResources() != null)
				&& (context.getResources().getConfiguration() != null)
				&& (context.getResources().getConfiguration().locale != null)) {
			if (context.getResources().getConfiguration().locale
					.getISO3Country().equals("USA")) {
				return true;
			}
		}
		return false;
	}

	IAdManager adManager = null;
	
	/**
	 * Runs first in onCreate, before the layout exists; it initialises the pop-up ad and then
	 * shows it.
	 */
	private void insertAd()
	{
		//初始化插屏广告数据
		AppConnect.getInstance(this).initPopAd(this);
		AppConnect.getInstance(this).showPopAd(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		insertAd();
		MobclickAgent.onError(this);		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// The bitmap is sized to the full display in RGB_565 and handed to GameView together with
		// the same width and height.
		Bitmap screen = Bitmap.createBitmap(screenWidth, screenHeight,
				Bitmap.Config.RGB_565);
		gameView = new GameView(this, screenWidth, screenHeight, screen,
				4);
		mPlayer = new GamePlayer(this, gameView);
		playerState = 0;
		layout = new AbsoluteLayout(this);
		layout.addView(gameView);
		mUserID = GamePlayer.getUniqueId();

		Log.d("GamePlayer", "generate uuid:" + mUserID);

		// This only starts a background fetch. The adFlag read below therefore comes from config
		// saved on an earlier run.
		checkConfigTimeout();
		SharedPreferences prefs = getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);

		try {
			// Example: adFlag 5 (0x01|0x04) prefers AD_TYPE_ADMOB, leaves ads enabled and keeps
			// full screen only on US devices. adFlag 0 keeps all defaults, and any other nonzero
			// value without 0x04 turns full screen off.
			int adFlag = prefs.getInt(adFlagKey, 0);
			if ((adFlag & 0x01) != 0) {
				preferredAdType = AD_TYPE.AD_TYPE_ADMOB;
			}
			if ((adFlag & 0x02) != 0) {
				adsEnabled = false;
			}
			if ((adFlag & 0x04) != 0 && isUSLocale(this)) {// Full
															// screen
															// US
															// ads.
				fullScreenAds = true;
			} else if (adFlag != 0) {
				fullScreenAds = false;
			}
		} catch (Exception e) {
		}

		try {
			// Both banners are always created, and the first one initialised is added to the
			// layout first. Whichever load message arrives later decides which view the handler
			// removes.
			if (!isLargeScreen()
					&& preferredAdType != AD_TYPE.AD_TYPE_ADMOB) {
				initMobclixAd();
				initAdMobAd();
			} else {
				initAdMobAd();
				initMobclixAd();
			}
		} catch (Exception e) {
		}

		// Outside the US, full-screen ads are off whatever adFlag says.
		if (!isUSLocale(this)) {
			fullScreenAds = false;
		}

		// Encodes the day as year*1000 + day of year. Example: day 45 of year Y gives Y*1000+45.
		// Because a day of year never exceeds 366, each day gets a unique value.
		int today = Calendar.getInstance().get(Calendar.YEAR) * 1000
				+ Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// 插屏广告美国一天加载一次
		if (fullScreenAds) {
			// check full ads
			int lastCheckFullAdsDate = prefs.getInt(fullAdsDateKey, 0);
			// A stored value of 0 means full-screen ads have never run, so they are allowed today.
			if (lastCheckFullAdsDate > 0) {
				if (lastCheckFullAdsDate == today) {
					fullScreenAds = false;
				}
			}
		}

		// Check
		if (fullScreenAds) {
			// The date is committed before the manager is created, so even a failed registration
			// counts as today's one attempt.
			try {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(fullAdsDateKey, today);
				editor.commit();
				adManager = AdManagerFactory.createInstance(getApplication());
				adManager.a(RegistrationMode.RegistrationAtLaunch);
			} catch (Exception e) {
			}
		}

		setContentView(layout);
	}

	/**
	 * Acts only when the config supplied a url, which is passed to AppsList as the "url" extra.
	 * showDialog adds its own title and message checks.
	 */
	private void showMoreAppsDialog(dialogData data) {
		if(data.url != null)
		{
			// 地址不为空
			Intent intent = new Intent(this, AppsList.class);
			intent.putExtra("url", data.url);
			showDialog(data,intent);
		}
	}

	/**
	 * Shows nothing unless title, message and intent are all non-null. OK starts the intent and
	 * swallows launch errors. "Not Now" is added only for cancelable configs, and the icon is set
	 * only when present.
	 */
	private void showDialog(dialogData data,final Intent intent)
	{
		if (data.title != null && data.message != null && intent != null) {
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					this);
			alertDialog
					.setTitle(data.title)
					.setMessage(data.message)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										startActivity(intent);
									}
									catch(Exception e)
									{
										
									}
								}
							});
			if(data.cancelable)
			{
				alertDialog.setNegativeButton("Not Now",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
			}
			if (data.icon != null) {
				alertDialog.setIcon(data.icon);
			}
			alertDialog.show();
		}		
	}
	
	/**
	 * The Update button opens a market search for the given package id. Any launch failure, such
	 * as a device with no market app, is swallowed.
	 */
	private void showUpdateDialog(final String packageID) {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog
				.setTitle("Update Available")
				.setMessage("New version available,do you want to update?")
				.setPositiveButton("Update",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									Uri uri = Uri
											.parse("market://search?q=pname:"
													+ packageID);
									Intent intent = new Intent(
											Intent.ACTION_VIEW, uri);
									startActivity(intent);
								} catch (Exception e) {

								}
							}
						})
				.setNegativeButton("Not Now",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * Forwards a dialog click to openRanking on the activity it was built with.
	 */
	static class RankingClickListener implements
			DialogInterface.OnClickListener {
		final MainActivity activity;

		RankingClickListener(MainActivity activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialogInterface, int i) {
			activity.openRanking();
		}
	}

	/**
	 * Carries the fields parsed by parseConfig to showDialog, openMarketPage and
	 * showMoreAppsDialog.
	 */
	class dialogData {

		boolean cancelable;
		String title;
		String message;
		String appId;
		String url;
		Drawable icon;
		final MainActivity activity;

		dialogData(MainActivity activity) {
			this.activity = activity;
		}
	}

	

	/**
	 * Index 0 is skipped because the handler has already read the header line. Each later line is
	 * matched by prefix in the order shown, and a later duplicate overwrites an earlier value.
	 * Numbers that fail to parse are logged and ignored. Example: "timeout:86400000" stores
	 * 86400000 under timeoutKey.
	 */
	private void  parseConfig(ArrayList list, int flags)
	{
		String desc = null;
		String appId = null;
		String url = null;
		String title = null;
		int newVersionCode = 0;
		Boolean cancelable = true;
		SharedPreferences prefs = getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String locale = null;
		String icon = null;
		for (int i = 1; i < list.size(); i++) {
			String s = (String) (list.get(i));
			if (s != null) {

				if (s.startsWith(adFlagKey)) {
					try {
						editor.putInt(adFlagKey,
								Integer.parseInt(s.substring(adFlagKey.length())));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				} else if (s.startsWith(titleKey)) {
					title = s.substring(titleKey.length());
				} else if (s.startsWith(descKey)) {
					desc = s.substring(descKey.length());
				} else if (s.startsWith(idKey)) {
					appId = s.substring(idKey.length());
				} else if (s.startsWith(timeoutKey)) {
					try {
						editor.putLong(timeoutKey,
								Long.parseLong(s.substring(timeoutKey.length())));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				} else if (s.startsWith(whenKey)) {
					String when = s.substring(whenKey.length());
					// TODO: parse when.
				} else if (s.startsWith(localeKey)) {
					locale = s.substring(localeKey.length());
				} else if (s.startsWith(versionCodeKey)) {
					try {
						newVersionCode = Integer.parseInt(s
								.substring(versionCodeKey.length()));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				} else if (s.startsWith(urlKey)) {
					url = s.substring(urlKey.length());
				} else if (s.startsWith(cancelableKey)) {
					String strCancelable = s.substring(cancelableKey.length());
					if ("false".equalsIgnoreCase(strCancelable)) {
						cancelable = false;
					}
				} else if (s.startsWith(showAfterOpensKey)) {
					try {
						editor.putInt(
								showAfterOpensKey,
								Integer.parseInt(s.substring(showAfterOpensKey
										.length())));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				} else if (s.startsWith(iconKey)) {
					icon = s.substring(iconKey.length());
				}
			}
		}
		
		
		
		// Save config to local.
		editor.commit();

		String currentLocale = Locale.getDefault().toString();
		// Example: "locale:zh_CN" on an en_US device returns here with no dialog. An absent or
		// empty locale matches every device.
		if (locale != null && locale.length() != 0
				&& !locale.equals(currentLocale)) {
			return;
		}

		dialogData data = new dialogData(this);
		data.cancelable = cancelable;
		data.message = desc;
		data.appId = appId;
		data.url = url;
		data.title = title;
		// Notify takes precedence over dialog. Another app's id leads to a market-page prompt,
		// while this app's own id leads to an update dialog only when the config's versionCode is
		// higher than the installed one.
		if ((flags & flagNotify) != 0 && appId != null) {
			if (!appId.equals(getPackageName())) {
				openMarketPage(data);
			} else if (newVersionCode > 0) {
				PackageManager pm = getPackageManager();
				PackageInfo packageInfo;
				try {
					packageInfo = pm.getPackageInfo(getPackageName(), 0);
					int currentVersionCode = packageInfo.versionCode;
					if (currentVersionCode < newVersionCode) {
						showUpdateDialog(getPackageName());
					}
				} catch (Exception e) {

				}
			}
		} else if ((flags & flagDialog) != 0) {
			showMoreAppsDialog(data);
		}
	}
	
	

	/**
	 * Builds a market search intent for the app id and passes it to showDialog, which needs title
	 * and message as well.
	 */
	private void openMarketPage(dialogData data) {
		String packageID = data.appId;
		if (packageID != null) {
			Uri uri = Uri.parse("market://search?q=pname:" + packageID);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			showDialog(data, intent);
		}
	}

	/**
	 * Runs on the worker thread. It reads the whole response into a list of lines and posts it to
	 * the handler, so parsing and dialogs happen on the UI thread. An empty response posts
	 * nothing, and errors are only logged. The 10 s timeout covers connecting only.
	 */
	private void fetchPromoConfig(String gameid) {
		HttpURLConnection connection = null;
		if (gameid != null) {
			try {

				String configUrl = "http://api.promo.example/config.php?action=geturl&extra=promo&gameid="
						+ gameid;
				URL fileUrl = new URL(configUrl);
				connection = (HttpURLConnection) fileUrl.openConnection();
				connection.setDoInput(true);
				connection.setConnectTimeout(10000);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("accept", "*/*");

				BufferedReader rd = new BufferedReader(new InputStreamReader(
						connection.getInputStream(), "utf-8"));
				try {
					String line = rd.readLine();
					ArrayList lines = new ArrayList();
					while (line != null) {
						lines.add(line);
						line = rd.readLine();
					}
					if (lines.size() > 0) {
						Message msg = handler.obtainMessage(MSG_CONFIG_LOADED,
								lines);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					connection.disconnect();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates the XL banner and adds it to the layout. The listener callback that logs
	 * onSuccessfulLoad posts MSG_MOBCLIX_LOADED, letting the handler settle which banner stays.
	 * Any exception leaves mobclixAdView as whatever was assigned before it.
	 */
	private void initMobclixAd() {
		try {
			mobclixAdView = new MobclixMMABannerXLAdView(this);
			mobclixAdView.setBackgroundColor(0xFFFFFF);
			mobclixAdView.a(new MobclixAdViewListener() {

				@Override
				public String a() {
					return null;
				}

				@Override
				public void a(MobclixAdView view) {
					Log.d("Mobclix", "onSuccessfulLoad");
					handler.sendEmptyMessage(MSG_MOBCLIX_LOADED);
				}

				@Override
				public void a(MobclixAdView view, int code) {
					Log.d("Mobclix", "ADFail");
				}

				@Override
				public void a(MobclixAdView view, String s) {
				}

				@Override
				public String b() {
					return "";
				}

				@Override
				public void b(MobclixAdView view) {
					Log.d("Mobclix", "onAdClick:" + (adView != null));
				}

				@Override
				public boolean b(MobclixAdView view, int code) {
					Log.d("Mobclix", "onOpenAllocationLoad");
					return false;
				}

			});

			layout.addView(mobclixAdView);
			mobclixAdView.d();
		} catch (Exception e) {
		}

	}

	/**
	 * Uses the IAB size on large screens and the standard banner otherwise. The listener's d
	 * callback posts MSG_ADMOB_LOADED.
	 */
	private void initAdMobAd() {
		// Create the adView
		if (isLargeScreen())
		{
			adView = new AdView(this, AdSize.IAB_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		} else {
			adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		}

		layout.addView(adView);
		// Initiate a generic request to load it with an ad
		AdRequest request = new AdRequest();
		adView.a(request);
		adView.a(new AdListener() {

			@Override
			public void a(Ad ad) {

			}

			@Override
			public void a(Ad ad, ErrorCode code) {

			}

			@Override
			public void b(Ad ad) {

			}

			@Override
			public void c(Ad ad) {

			}

			@Override
			public void d(Ad ad) {
				handler.sendEmptyMessage(MSG_ADMOB_LOADED);
			}

		});
	}

	/**
	 * Message ids handled by the handler below. MSG_RESERVED is accepted and ignored.
	 */
	public final int MSG_NEW_HIGH_SCORE = 65536 + 1;
	public final int MSG_SHOW_AD = 65536 + 2;
	public final int MSG_HIDE_AD = 65536 + 3;
	public final int MSG_RESERVED = 65536 + 4;
	public final int MSG_CONFIG_LOADED = 65536 + 5;
	public final int MSG_MOBCLIX_LOADED = 65536 + 6;
	public final int MSG_ADMOB_LOADED = 65536 + 7;
	public final int MSG_RESERVED_LAST = 65536 + 8;

	public MobclixMMABannerXLAdView mobclixAdView;
	AdView adView;

	/**
	 * Example: a 1080x1920 display counts as large, and a 480x800 one does not.
	 */
	final boolean isLargeScreen() {
		return (screenWidth >= 1000 || screenHeight >= 1000);
	}

	/**
	 * Created during activity construction on the UI thread, so background code such as the config
	 * fetch posts here to touch views.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NEW_HIGH_SCORE: {
				Toast.makeText(MainActivity.this,
						"New highest score!You can submit score to leaderboard!",
						Toast.LENGTH_LONG).show();
			}
				break;
			// Mobclix wins only on small screens with no AdMob preference. Example: on a 480x800
			// screen with the default preference, the AdMob view is removed and adType becomes
			// MOBCLIX.
			case MSG_MOBCLIX_LOADED: {
				try {
					if (adView != null && !isLargeScreen()
							&& preferredAdType != AD_TYPE.AD_TYPE_ADMOB) {
						layout.removeView(adView);
						adType = AD_TYPE.AD_TYPE_MOBCLIX;
						adView = null;
					}
				} catch (Exception e) {
				}
			}
				break;
			// The mirror case: AdMob wins on large screens or when adFlag bit 0x01 asked for it,
			// and then the Mobclix view is removed.
			case MSG_ADMOB_LOADED: {
				try {
					if (mobclixAdView != null
							&& (isLargeScreen() || preferredAdType == AD_TYPE.AD_TYPE_ADMOB)) {
						layout.removeView(mobclixAdView);
						mobclixAdView = null;
						adType = AD_TYPE.AD_TYPE_ADMOB;
					}
				} catch (Exception e) {
				}
			}
				break;
			case MSG_CONFIG_LOADED: {
				try {
					ArrayList list = (ArrayList) (msg.obj);
					// flag/title/desc/id/when
					String[] firstLines = ((String) list.get(0)).split(" ");
					if (firstLines.length == 2) {
						int flag = Integer.parseInt(firstLines[0]);
						String id = firstLines[1];

						if (id != null && (flag & flagPrompt) != 0
								&& !id.equals(getPackageName())) {
							showUpdateDialog(id);
						} else {
							parseConfig(list, flag);
						}
					}
				} catch (Exception e) {
				}
			}

				break;
			// Shows or hides only once ads are enabled and a winner is chosen. With adType NONE,
			// neither banner is touched.
			case MSG_SHOW_AD: {
				if (adsEnabled) {
					if (adType == AD_TYPE.AD_TYPE_ADMOB) {
						if (adView != null) {
							adView.setVisibility(View.VISIBLE);
						}
					} else if (adType == AD_TYPE.AD_TYPE_MOBCLIX) {
						if (mobclixAdView != null) {
							mobclixAdView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
				break;
			case MSG_HIDE_AD: {
				if (adsEnabled) {
					if (adType == AD_TYPE.AD_TYPE_ADMOB) {
						if (adView != null) {
							adView.setVisibility(AdView.INVISIBLE);
						}
					} else if (adType == AD_TYPE.AD_TYPE_MOBCLIX) {
						if (mobclixAdView != null) {
							mobclixAdView.setVisibility(AdView.INVISIBLE);
						}
					}
				}
			}
				break;
			case MSG_RESERVED:
				break;
			}
		}
	};

	/**
	 * Skips the fetch while lastCheck + timeout is still in the future. Example: a timeout of
	 * 3600000 checked at time T skips until T+3600000, and a timeout of 0 fetches on every launch.
	 * The time is saved before fetching, so a failed fetch still waits a full timeout.
	 */
	private void checkConfigTimeout() {
		try {
			SharedPreferences prefs = getSharedPreferences(getPackageName(),
					Context.MODE_PRIVATE);
			long timeout = prefs.getLong(timeoutKey, 0);
			if (timeout > 0) {

				long lastCheckTime = prefs.getLong(configTimeKey, 0);
				if (lastCheckTime > 0
						&& timeout + lastCheckTime > System.currentTimeMillis()) {
					return;
				}
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(configTimeKey, System.currentTimeMillis());
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The network request runs off the main thread, on a thread named "DoJob", for the game id
		// "slap".
		Thread thread = new Thread(null, new Runnable() {

			public void run() {
				try {
					MainActivity.this.fetchPromoConfig("slap");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "DoJob");
		thread.start();
	}

	/**
	 * Posts to the handler, so the game side may call it from any thread.
	 */
	public void showBanner() {
		handler.sendEmptyMessage(MSG_SHOW_AD);
	}

	public void hideBanner() {
		handler.sendEmptyMessage(MSG_HIDE_AD);
	}

	/**
	 * Reads raw/pics.pkg whole into a heap buffer sized by available(). A short read, a failure or
	 * a missing asset clears both fields, finishes the activity and returns 0.
	 */
	int loadPackageData() {
		AssetManager am = this.getAssets();
		String[] strs = null;
		try {
			strs = am.list("raw");
		} catch (IOException e) {
		}

		Log.d("Fils", "" + strs.length + "::" + strs);
		InputStream is = null;
		try {
			is = am.open("raw/pics.pkg");
		} catch (IOException e) {
		}

		int size = 0;
		if (is != null) {

			try {
				size = is.available();
				pkgBuffer = ByteBuffer.allocate(size);
				pkgBytes = pkgBuffer.array();
				int readed = is.read(pkgBytes);
				if (readed != size) {
					Log.d("READ", "read:" + readed);
					pkgBuffer = null;
					pkgBytes = null;
				}
			} catch (Exception e) {
				pkgBuffer = null;
				pkgBytes = null;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}

		} else {
			pkgBuffer = null;
			pkgBytes = null;
		}
		if (pkgBytes == null) {

			this.finish();
			size = 0;
		}
		return size;
	}

	/**
	 * Passes the package name and the saved high-score string, which may be null, to Ranking.
	 */
	public void openRanking() {

		Intent intent = new Intent();
		try {
			SharedPreferences prefs = getSharedPreferences(getPackageName(),
					Context.MODE_PRIVATE);
			String highScore = prefs.getString("highScore", null);

			intent.setClass(this, Ranking.class);
			intent.putExtra("mGameID", this.getPackageName());
			intent.putExtra("mThisGameHighScore", highScore);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 初始化菜单 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The order counter rises with each item, so Register, which appears only for the US
		// locale, is always last.
		int groupId = 0;
		int order = 0;
		menu.add(groupId, MENU_ID_FEEDBACK, order++,
				getString(R.string.feedback));
		menu.add(groupId, MENU_ID_SUBMIT, order++, getString(R.string.submit));
		menu.add(groupId, MENU_ID_QUIT, order++, getString(R.string.quit));
		if (isUSLocale(this)) {
			menu.add(groupId, MENU_ID_REGISTER, order++,
					getString(R.string.register));
		}
		return true;
	}

	@Override
	public void onDestroy() {
		// Only the AdMob view gets a teardown call here. Exceptions are swallowed, so destruction
		// always completes.
		super.onDestroy();
		try {
			if (adView != null) {
				adView.a();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens an exit confirmation and pauses the player while it shows. Dismissing it
		// resumes play unless the activity is paused, and Exit kills the process.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
					.setTitle("   Do You Want To Exit?  ")
					.setNeutralButton("Exit", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							android.os.Process
									.killProcess(android.os.Process.myPid());
						}
					})

					.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (mPlayer != null && paused == false) {
						mPlayer.resume();
					}
				}
			});
			dialog.show();
			mPlayer.pause();

			return false;

		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Quit kills the process at once. For Register, the manager is created lazily if onCreate
		// did not make one, and the result of e() chooses between g() and f().
		switch (item.getItemId()) {
		case MENU_ID_FEEDBACK:
			try {
				Intent intent = new Intent(
						android.content.Intent.ACTION_SENDTO,
						Uri.parse("mailto:feedback@mail.example"));
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						getString(R.string.feedback_title));
				startActivity(intent);
			} catch (Exception e) {

			}
			break;
		case MENU_ID_SUBMIT:
			openRanking();
			break;
		case MENU_ID_QUIT:
			android.os.Process.killProcess(android.os.Process.myPid());
			return false;
		case MENU_ID_REGISTER: {
			if (isUSLocale(this)) {
				try {
					if (adManager == null) {
						adManager = AdManagerFactory
								.createInstance(getApplication());
					}
					if (adManager != null) {
						boolean isReg = adManager.e();
						if (isReg == true) {
							adManager.g();
						} else {
							adManager.f();
						}
					}
				} catch (Exception e) {

				}
			}
		}
			break;
		}
		return false;
	}

	@Override
	public void onPause() {
		// Pauses the player and marks the activity paused, which the back-key dialog checks on
		// dismiss.
		super.onPause();
		mPlayer.pause();		
		MobclickAgent.onPause(this);
		paused = true;
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {

		super.onResume();
		mPlayer.resume();
		MobclickAgent.onResume(this);
		paused = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The package is loaded only while the player is unstarted and no bytes are held, so a
		// restarted activity skips it. The buffers are dropped whatever start returned.
		if (playerState == 0) {
			int readed = 0;
			if (pkgBytes == null) {
				readed = this.loadPackageData();
			}
			playerState = mPlayer.start(pkgBuffer, readed);
		}
		if (pkgBuffer != null) {
			pkgBytes = null;
			pkgBuffer = null;
		}
		// A start result of 0 finishes the activity. Otherwise the sound setting defaults to on.
		if (playerState == 0) {
			this.finish();
		} else {
			try {
				SharedPreferences prefs = getSharedPreferences(getPackageName(),
						Context.MODE_PRIVATE);
				boolean playSound = prefs.getBoolean("sound", true);
				mPlayer.soundEnabled = playSound;
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Down, up and move become codes 32, 33 and 34 for handleTouch, with pixel coordinates
		// truncated to int. Other actions, and every touch before a successful start, go to the
		// superclass.
		if (playerState != 0) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				mPlayer.handleTouch(x, y, 32);
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				mPlayer.handleTouch(x, y, 33);
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE){
				int x = (int) event.getX();
				int y = (int) event.getY();
				mPlayer.handleTouch(x, y, 34);
				return true;
			}
			
		}
		return super.onTouchEvent(event);
	}
}
