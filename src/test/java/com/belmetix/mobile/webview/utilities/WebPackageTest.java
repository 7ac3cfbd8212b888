/*
 * Robolectric tests for installing and updating the extracted web package. Each test runs a
 * FolderServer on a temporary hosting folder and points the ad hosting url system property at it.
 * Packages are zips built in memory, each holding an html page and a pflx_version.xml with the
 * version code. refreshFromApk installs a zip as if it were bundled in the app's apk. update
 * serves a newer zip with an update.json description and runs UpdateJsTask against it. The tests
 * check the installed html, the stored version and the requests the server logged.
 */
package com.belmetix.mobile.webview.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.FolderServer;

@RunWith(RobolectricTestRunner.class)
public class WebPackageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Application app;
	private FolderServer server;
	private String hostingUrl;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new FolderServer(folder.newFolder("hosting"));
		// The URL ends in a slash so file names can be appended to it directly.
		hostingUrl = "http://" + server.getHost() + ":" + server.getPort() + "/";
		System.setProperty("belmetix.adHostingUrl", hostingUrl);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A zip of name, content (text or bytes) pairs; a name ending in / is a directory entry */
	private static byte[] zip(Object... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// Entries alternate name and content, so an odd count throws
		// ArrayIndexOutOfBoundsException on the missing content.
		for (int i = 0; i < entries.length; i += 2) {
			Object content = entries[i + 1];
			zip.putNextEntry(new ZipEntry((String) entries[i]));
			// A directory entry is given an empty string, which makes a zero-length entry.
			zip.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static byte[] webPackage(String version) throws Exception {
		// The page points at the asset path, so the tests can see the install rewrite it. It ends
		// with v plus the version, so a test can tell which package is installed. The properties
		// key is the one VersionHelper reads.
		return zip("html/", "",
				"html/index.html", "<script src=\"file:///android_asset/html/ad.js\"></script>v" + version,
				"pflx_version.xml", "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties><entry key=\"PFLEX_SDK_VERSION_CODE\">" + version
						+ "</entry></properties>");
	}

	/** Makes the app's apk a jar that carries the archive, and refreshes the installed package from it */
	private void refreshFromApk(byte[] archive) throws Exception {
		File apk = folder.newFile();
		// The package is stored as js-client-android.zip inside the jar, the entry name the
		// refresh is expected to look up.
		Files.write(apk.toPath(), zip("js-client-android.zip", archive));
		// Robolectric's package manager shadow lets the test point the app's sourceDir at this
		// jar, so the refresh reads it as the installed apk.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.sourceDir = apk.getPath();
		PflxPackageUpdateHelper.getInstance(app).refreshPackage(app);
	}

	private String installedHtml() throws Exception {
		return new String(Files.readAllBytes(new File(app.getFilesDir(), "pflx/html/index.html").toPath()), "UTF-8");
	}

	private String currentVersion() {
		return VersionHelper.getInstance(app).getCurrentVersion(app);
	}

	@Test
	public void refreshInstallsFromTheApkAndRewritesTheHtml() throws Exception {
		refreshFromApk(webPackage("2"));
		String installDir = new File(app.getFilesDir(), "pflx").getPath();
		assertEquals("<script src=\"file://" + installDir + "//html/ad.js\"></script>v2", installedHtml());
		assertEquals("2", currentVersion());
		assertEquals("file://" + installDir + "/", PflxPackageUpdateHelper.getInstance(app).getBaseUrl(app));
	}

	@Test
	public void refreshKeepsAnInstallThatIsNotOlder() throws Exception {
		// Refreshing with the older 1 or an equal 2 leaves v2 installed. Only the higher 3
		// replaces it and changes the stored version.
		refreshFromApk(webPackage("2"));
		refreshFromApk(webPackage("1"));
		assertTrue(installedHtml().endsWith("v2"));
		refreshFromApk(webPackage("2"));
		assertTrue(installedHtml().endsWith("v2"));
		refreshFromApk(webPackage("3"));
		assertTrue(installedHtml().endsWith("v3"));
		assertEquals("3", currentVersion());
	}

	@Test
	public void refreshRefusesAnEntryOutsideTheFolder() throws Exception {
		refreshFromApk(zip("../evil.txt", "evil"));
		assertFalse(new File(app.getFilesDir(), "evil.txt").exists());
	}

	private void serve(String name, byte[] content) throws Exception {
		// The hosting folder is the one FolderServer was started on, so a file written here is
		// served under its name.
		Files.write(new File(folder.getRoot(), "hosting/" + name).toPath(), content);
	}

	/** Installs version 2, serves version 3 under the given config, and runs the update */
	private void update(String config) throws Exception {
		refreshFromApk(webPackage("2"));
		serve("pkg.zip", webPackage("3"));
		serve("update.json", config.getBytes("UTF-8"));
		// get waits for the task to finish, so the assertions see the result of the update.
		new UpdateJsTask().execute(hostingUrl + "update.json", app).get();
	}

	private static String md5(byte[] content) throws Exception {
		// %032x pads the hex digest to 32 digits. A digest whose first byte is zero would
		// otherwise lose its leading zeros, because BigInteger does not keep them.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
	}

	private static int downloads() {
		int count = 0;
		// Counts the package downloads by the log lines FolderServer writes for each GET of
		// pkg.zip.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FolderServer")) {
			if (item.msg.startsWith("GET /pkg.zip")) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void updateInstallsANewerPackageWithTheRightHash() throws Exception {
		update("{\"sdkversioncode\":\"3\",\"url\":\"pkg.zip\",\"hash\":\"" + md5(webPackage("3")) + "\"}");
		assertTrue(installedHtml().endsWith("v3"));
		assertEquals("3", currentVersion());
		// The first request the server logs must carry the stored version 2, from update's first
		// refresh, and the app's package name as headers.
		String request = ShadowLog.getLogsForTag("FolderServer").get(0).msg;
		assertTrue(request, request.contains("X-pflx-version=[2]"));
		assertTrue(request, request.contains("X-package-name=[" + app.getPackageName() + "]"));
	}

	@Test
	public void aFailedUpdateKeepsTheInstalledPackage() throws Exception {
		// The MD5 of an empty array cannot match the served zip. The package is downloaded once
		// and then rejected, and version 2 stays installed.
		update("{\"sdkversioncode\":\"3\",\"url\":\"pkg.zip\",\"hash\":\"" + md5(new byte[0]) + "\"}");
		assertEquals(1, downloads());
		assertTrue(installedHtml().endsWith("v2"));
		assertEquals("2", currentVersion());
		// a new package that can't be moved in place
		PflxPackageUpdateHelper.getInstance(app).installPackage(app, new File(app.getFilesDir(), "missing"),
				new File(app.getFilesDir(), "pflx"), new File(app.getFilesDir(), "pflx_old"));
		// Moving a folder that does not exist into place fails, and the v2 html must still be
		// readable from pflx afterward.
		assertTrue(installedHtml().endsWith("v2"));
	}

	@Test
	public void updateSkipsAnOlderVersionUnlessForced() throws Exception {
		String hash = md5(webPackage("3"));
		// sdkversioncode 1 is older than the installed 2, so nothing is downloaded. With
		// forceupdate true, the same config installs the served package, which is version 3.
		update("{\"sdkversioncode\":\"1\",\"url\":\"pkg.zip\",\"hash\":\"" + hash + "\"}");
		assertEquals(0, downloads());
		assertTrue(installedHtml().endsWith("v2"));
		update("{\"forceupdate\":true,\"sdkversioncode\":\"1\",\"url\":\"pkg.zip\",\"hash\":\"" + hash + "\"}");
		assertTrue(installedHtml().endsWith("v3"));
	}

	@Test
	public void newerVersionRules() {
		UpdateJsTask task = new UpdateJsTask();
		// Versions compare part by part as numbers: 1.10 beats 1.9, and 1.2.1 beats 1.2 because it
		// is longer with an equal start. An equal version is not newer, and against a null
		// installed version the answer is false.
		assertTrue(task.isNewerVersion("1.2.1", "1.2"));
		assertTrue(task.isNewerVersion("1.10", "1.9"));
		assertFalse(task.isNewerVersion("1.2", "1.2"));
		assertFalse(task.isNewerVersion("1.1.9", "1.2"));
		assertFalse(task.isNewerVersion("3", null));
	}
}
