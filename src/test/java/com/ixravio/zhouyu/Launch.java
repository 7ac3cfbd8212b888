/*
 * Runs MainActivity through its start-up lifecycle against a FolderServer and prints the state
 * that results: each child view of the activity's layout and whether it is visible, whether the
 * player started, and the title and message of any dialog showing. The app's config fetch runs on
 * a background thread and answers through the main looper. Because of that, awaitConfig must run
 * before anything it shows is read. MainActivityTest reuses serve and awaitConfig around each of
 * its tests.
 */
package com.ixravio.zhouyu;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.FolderServer;

/**
 * Starts the app in its host, Robolectric, with the stub promo server serving the folder of the system
 * property promo.folder (stubs/promo by default), and prints what the app shows.
 * Not a test: run it with mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/** Starts the stub server on the folder and points the JVM's http proxy settings at it */
	static FolderServer serve(File folder) throws IOException {
		FolderServer server = new FolderServer(folder);
		// Every plain http request in the JVM then goes to the server, whatever host it names, so
		// the app's config fetch is answered from the folder. The settings stay set for the rest
		// of the run.
		System.setProperty("http.proxyHost", server.getHost());
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/** Waits for the promo config fetch and lets the main looper handle its answer */
	static void awaitConfig() throws InterruptedException {
		// Joins each thread named DoJob, the name the config fetch runs under. If none is alive,
		// nothing is waited on.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("DoJob")) {
				thread.join();
			}
		}
		// Idling then runs what the fetch posted to the main looper, such as showing a dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		FolderServer server = serve(new File(System.getProperty("promo.folder", "stubs/promo")));
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class)
					.create().start().resume().visible().get();
			awaitConfig();
			for (int i = 0; i < activity.layout.getChildCount(); i++) {
				View view = activity.layout.getChildAt(i);
				System.out.println("view: " + view.getClass().getSimpleName()
						+ (view.getVisibility() == View.VISIBLE ? " visible" : " hidden"));
			}
			// A finishing activity is printed as the player not having started.
			System.out.println("player: " + (activity.isFinishing() ? "not started" : "started"));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
			}
		} finally {
			// Stopping in finally frees the server's port even when the run fails.
			server.stop();
		}
	}
}
