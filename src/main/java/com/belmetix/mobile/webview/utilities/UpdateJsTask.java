/*
 * Checks a remote JSON configuration and, when it calls for it, downloads, verifies and installs a
 * newer package in the background. doInBackground takes a URL and a Context, fetches the JSON
 * through fetchText, and decides on an update from the "forceupdate" flag or from isNewerVersion.
 * It then calls downloadPackage, which stores the archive under the pflx_new directory and checks
 * its MD5 with hashFile. Only after a verified download does it hand the new root, extract
 * directory and pflx_old directory to PflxPackageUpdateHelper.installPackage and mark the update
 * in VersionHelper. Both network paths go through openHttpStream, which adds the VersionHelper
 * request headers.
 */
package com.belmetix.mobile.webview.utilities;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belmetix.mobile.webview.sdk.AdManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This task class downloads the package if required and updates it
 *
 */
public class UpdateJsTask extends AsyncTask<Object, Object, Void> {

	/**
	 * Name of the directory under getFilesDir passed to installPackage as the old-package
	 * location.
	 */
	protected static String oldPackageName = "pflx_old";
	/**
	 * Name of the directory under getFilesDir that holds the downloaded archive; downloadPackage
	 * wipes and recreates it on each download.
	 */
	protected static String newPackageName = "pflx_new";

	/**
	 * Returns the md5 hash of the file contents
	 * @param packageFile
	 * @return the hex encoded hash, or null on error
	 */
	private String hashFile(File packageFile) {

		// Stays null if the file can't be read or the digest fails, because every exception is
		// swallowed below.
		String out = null;

		try {
			InputStream in = new FileInputStream(packageFile);

			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[1024];
			int readbyte = 0;
			// read returns 0 or more bytes until end of stream gives -1, and only positive counts
			// are fed to the digest.
			do {
				readbyte = in.read(buf);

				if(readbyte > 0) {
					md5.update(buf, 0, readbyte);
				}

			} while (readbyte != -1);

			in.close();
			byte[] md5out =  md5.digest();

			if (md5out != null) {

				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < md5out.length; i++) {
					// Adding 256 forces a three-digit hex string, and dropping its first digit
					// keeps a zero-padded pair, e.g. byte 0x0A gives 266, "10a", then "0a".
					sb.append(Integer.toString((md5out[i] & 0xFF) + 256, 16).substring(1));
				}
				out = sb.toString();
			}

		} catch (Exception ex) { }

		return out;
	}

	/**
	 * Opens an Http stream from a URL that can be read from
	 * @param url
	 * @param context
	 * @return the response content, or null if the response code is not OK
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private InputStream openHttpStream(String url, Context context) throws ClientProtocolException, IOException {

		InputStream inputStream = null;
		BasicHttpParams httpParams = new BasicHttpParams();
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

		HttpGet httpGet = new HttpGet(url);

		// Set request headers
		VersionHelper versionHelper = VersionHelper.getInstance(context);
		// Every header VersionHelper supplies goes on the request; a null map means no extra
		// headers.
		Map<String, String> requestHeaders = versionHelper.getRequestHeaders(context);
		if (requestHeaders != null) {
			for (String key : requestHeaders.keySet()) {
				httpGet.addHeader(key, requestHeaders.get(key));
			}
		}

		HttpResponse httpResponse = httpClient.execute(httpGet);
		int responseCode = httpResponse.getStatusLine().getStatusCode();

		// Any status but 200 leaves the stream null, and callers treat a null stream as a failed
		// fetch.
		if(responseCode == HttpURLConnection.HTTP_OK)
		{
			//connection OK

			// fetch the Inputstream
			inputStream=httpResponse.getEntity().getContent();
		}
		return inputStream;
	}

	/**
	 * Returns a file in the file directory that could store the updated package
	 * @param context
	 */
	protected File getNewPackageFile(Context context) {
		// The same path serves as the download root in downloadPackage and as newPkgRoot for
		// installPackage, so both must agree on it.
		return new File(context.getFilesDir(), newPackageName);
	}

	/**
	 * Returns the contents of a url as a string
	 * @param url location of the file to be read
	 * @param context Application / activity context
	 * @return String containing the text from the file
	 */
	protected String fetchText(String url, Context context) {
		InputStream inputStream = null;

		try {

			// Send HTTP Get request
			inputStream = openHttpStream(url, context);

			if(inputStream==null)
			{
				Log.e("Belmetix SDK", "Couldn't open stream to the destination path");
			} else {
				StringBuilder builder = new StringBuilder();

				try {
					BufferedReader reader = new BufferedReader
							(new InputStreamReader(inputStream,"UTF-8"), 256);
					// Lines are joined with no separator, which suits the JSON text this is used
					// for but drops the line breaks.
					String line = reader.readLine();
					while(line != null) {
						builder.append(line);

						line = reader.readLine();
					}
				} finally {
					// Closes the stream once reading ends; the outer finally closes it again,
					// which also covers exceptions thrown while reading.
					inputStream.close();
				}
				return builder.toString();
			}



		} catch (ClientProtocolException e) {
			Log.e("Belmetix SDK", "Error in fetching update package " + e.getMessage());
		} catch (IOException e) {
			Log.e("Belmetix SDK", "Error in fetching update package " + e.getMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {}
			}
		}
		// Reached on a non-200 response or an I/O error, both already logged.
		return null;
	}

	/**
	 * Fetches the update parameters from the configuration URL and, if an update is
	 * required, downloads and updates the package. Errors are logged.
	 *
	 * @param params the URL and the context
	 */
	protected Void doInBackground(Object ... params) {
		// params[0] must be the configuration URL String and params[1] a Context; other types fail
		// the casts below with ClassCastException.
		if ((params == null) || (params.length < 2)) {
			throw new IllegalArgumentException("Invalid URL parameters");
		}

		String updateCfgurl = (String) params[0];
		Context context = (Context) params[1];

		String jsonStr = fetchText(updateCfgurl, context);

		if (jsonStr != null) {

			try {
				JSONObject json = new JSONObject(jsonStr);

				boolean force = false;
				try {
					// A missing or non-boolean "forceupdate" counts as false, so version
					// comparison decides.
					force = json.getBoolean("forceupdate");
				} catch (JSONException e) {
					force = false;
				}

				String currVersion = VersionHelper.getInstance(context).getCurrentVersion(context );
				boolean needsUpdate = false;
				String serverVersion = null;

				// If we are still to evaluate if an update is required
				if (!force) {
					// Compare the version number with the current version number
					serverVersion = json.getString("sdkversioncode");
					// With a forced update this comparison is skipped and serverVersion stays
					// null, so the log message below prints null as the new version.
					needsUpdate = isNewerVersion(serverVersion, currVersion);
				} else {
					needsUpdate = true;
				}

				if (needsUpdate) {

					// download the updated package
					String md5Checksum = json.getString("hash");
					// json.getString throws JSONException for a missing key, which the outer catch
					// logs, so this check catches only an empty hash.
					if (md5Checksum == null || md5Checksum.length() == 0) {
						Log.e("Belmetix SDK", "Invalid expected Md5 Checksum");
					} else {
						String packageUrl = json.getString("url");
						if (packageUrl == null || packageUrl.length() == 0) {
							Log.e("Belmetix SDK", "Invalid Update Url");
							return null;
						}
						String adHostingUrl = AdManager
								.getAdManagerInstance((Application)(context.getApplicationContext()))
								.getAdHostingUrl();
						if (adHostingUrl == null || adHostingUrl.length() == 0) {
							Log.e("Belmetix SDK", "Invalid ad hosting url");
							return null;
						}
						// The download URL is the ad hosting URL with the relative package URL
						// appended as-is, so any separator must come from one of the two strings.
						boolean downloaded = downloadPackage(adHostingUrl + packageUrl, md5Checksum, context);
						if (downloaded) {
							File newPkgRoot = getNewPackageFile(context);
							File newPackage = PflxPackageUpdateHelper.getInstance(context).getExtractDir(context);
							// Update the package
							File oldPackage = new File(context.getFilesDir(), oldPackageName);
							// Installation runs only after downloadPackage has verified the
							// checksum, so a mismatched archive is never installed.
							PflxPackageUpdateHelper.getInstance(context).installPackage(context, newPkgRoot, newPackage, oldPackage);
							Log.i("Belmetix SDK", "Belmetix package is updated from " + currVersion + " to " + serverVersion);
							VersionHelper.getInstance(context).markPackageUpdated();
						} else {
							Log.e("Belmetix SDK", "Download of updated package failed");
						}
					}

				}
			} catch (JSONException e) {
				Log.e("Belmetix SDK", "Failed to retrieve value from JSON: " + e.getMessage(), e);
			}
		} else {
			Log.e("Belmetix SDK", "No response received from server for package update");
		}

		return null;
	}

	/**
	 * identifies if the new version is newer than the old version
	 * @param newVersion
	 * @param oldVersion
	 * @return true if the new version is newer
	 */
	protected boolean isNewerVersion(String newVersion, String oldVersion) {
		boolean out = false;
		if ((newVersion != null) && !"".equals(newVersion) &&
				(oldVersion != null) && !"".equals(oldVersion)) {

			// Versions are dot-separated integers; a non-numeric token makes parseInt throw
			// NumberFormatException.
			String[] tokens1 = oldVersion.split("\\.");
			String[] tokens2 = newVersion.split("\\.");
			boolean isNewer = false;
			for (int index = 0; index < tokens2.length; index++) {
				int version2Value = Integer.parseInt(tokens2[index]);
				// A position missing from the old version counts as -1, so "1.2.1" is newer than
				// "1.2", while "1.2" is not newer than "1.2.1" because the loop runs out first.
				int version1Value = -1;
				if (tokens1.length > index) {
					version1Value = Integer.parseInt(tokens1[index]);
				}
				// The first differing position decides, e.g. "1.2.10" against "1.2.9" stops at 10
				// > 9 and returns true; equal versions return false.
				if (version2Value > version1Value) {
					isNewer = true;
					break;
				}
				if (version2Value < version1Value) {
					break;
				}
			}
			out = isNewer;
		}
		return out;
	}

	/**
	 * Downloads the file specified by the URL url, stores it in the new package directory
	 * and verifies it against the expected md5 checksum
	 * @param url url of the resource to be downloaded
	 * @param md5Checksum expected md5 checksum of the downloaded file
	 * @param context context of the application
	 * @return true if the file was downloaded and its checksum matches
	 */
	protected boolean downloadPackage(String url, String md5Checksum, Context context) {

		boolean success = false;
		InputStream inputStream = null;
		OutputStream fos = null;
		File destPath = null;

		try {

			// Send HTTP Get request to download the package
			inputStream = openHttpStream(url, context);

			if(inputStream==null)
			{
				Log.e("Belmetix SDK", "Couldn't open stream to the destination path");
			} else {
				PflxPackageUpdateHelper pflxPkgUpdHelper = PflxPackageUpdateHelper.getInstance(context);
				File packageRoot = getNewPackageFile(context);
				// The new-package root is deleted and recreated, so nothing from an earlier
				// download remains beside the fresh archive.
				PflxPackageUpdateHelper.deleteRecursively(packageRoot);
				packageRoot.mkdir();

				destPath = new File(packageRoot, pflxPkgUpdHelper.getArchiveName());
				if (destPath.exists()) {
					destPath.delete();
				}
				success = false;
				fos = new FileOutputStream(destPath);

				byte data[] = new byte[1024];
				int count;
				// The stream is copied until read returns 0 or -1.
				while ((count = inputStream.read(data)) > 0) {
					fos.write(data, 0, count);
				}
				// Compared case-insensitively because hashFile yields lowercase hex; a null hash
				// from hashFile makes this false.
				success = md5Checksum.equalsIgnoreCase(hashFile(destPath));
			}

		} catch (ClientProtocolException e) {
			Log.e("Belmetix SDK", "Error in fetching update package " + e.getMessage());
		} catch (IOException e) {
			Log.e("Belmetix SDK", "Error in fetching update package " + e.getMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {}
			}
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {}
			}
			// If the download or the md5 check has failed, remove the file.
			if ((destPath != null) && (destPath.exists()) && !success) {
				destPath.delete();
			}
		}
		return success;
	}


	/**
	 * This method executes on the UI thread, do the UI operation that you want to do here
	 */
	protected void onProgressUpdate(Object ... obj) {
		// The incoming Object array is cast to Integer[] before being passed on.
		reportProgress((Integer[]) obj);
	}

	/**
	 * This method executes on the UI thread, do the UI operation that you want to do here
	 * @param values
	 */
	protected void reportProgress(Integer ... values) {
		// Only the first value is logged as a percentage.
		Log.d("Belmetix SDK", "Updated " + values[0] + " %");
	}
}
