/*
 * Keeps an unpacked web package (a zip of HTML and other files) in the app's private files
 * directory and tells callers where to load it from. refreshPackage drives the work: it looks for
 * the archive in the app assets, then in an SDK jar shipped in assets, then in the installed APK.
 * It unpacks the archive, compares version files and renames the staged directory over the
 * installed one. AdManager is flagged as updating while that rename runs. One lazily created
 * instance holds the fixed names of the archive, the installed directory and the staging
 * directory.
 */
package com.belmetix.mobile.webview.utilities;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.belmetix.mobile.webview.sdk.AdManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class PflxPackageUpdateHelper {
	
    private String archiveName;
	private String dirName;
	private String tempDirName;
	/**
	 * Created on the first getInstance or createInstance call and reused afterwards; the Context
	 * passed to later calls is ignored.
	 */
	private static PflxPackageUpdateHelper instance = null;
	
	/**
	 * The context is not stored, so the three names are the same constants for every instance.
	 */
	private PflxPackageUpdateHelper(Context lContext){
        dirName = "pflx";
        archiveName = "js-client-android.zip";
        tempDirName = "pflx_tmp";
    }

	public static PflxPackageUpdateHelper getInstance(Context lContext) {
        if (instance == null)
            instance = createInstance(lContext);
        if (instance == null)
            throw new IllegalStateException();
        return instance;
    }
	
	public static PflxPackageUpdateHelper createInstance(Context lContext) {
		if (instance == null)
            instance = new PflxPackageUpdateHelper(lContext);
		return instance;
	}
	
	/**
	 * A single try covers all three closes, so an IOException from an earlier close skips the
	 * later ones and is only logged.
	 */
	private void closeStreams(InputStream input, FileOutputStream output, FileWriter writer){
		try {
		    if (input != null) input.close();
			if (output != null) output.close();
			if (writer != null) writer.close();
		} catch (IOException e) {
			Log.e("Belmetix SDK", "Not able to extract html package", e);
		}
	}
	
	/**
	 * Returns the asset base url if js-client-android.zip is present in the assets folder,
	 * otherwise the url of the extracted web package
     * @param context 
	 * @return baseUrl for web package
	 */
	public String getBaseUrl(Context context){
	    
		final String ANDROID_ASSET = "file:///android_asset/";
		final String WEB_PACKAGE = "file://";
		
		String baseUrl = null;
        InputStream input = null;
    
		try {
            input = context.getAssets().open(getArchiveName());
            baseUrl = ANDROID_ASSET;
		} catch (IOException e) {
		    // archive not in assets, fall back to the extracted package
		} finally {
		    closeStreams(input, null, null);
        }
		
		if (baseUrl == null){
			File extractedDir = getExtractDir(context);
			baseUrl = WEB_PACKAGE + extractedDir + File.separator;
		}
		
		return baseUrl;
	}

	/**
	 * Depth-first: children are deleted before their directory, and the first failure stops the
	 * walk, leaving the remaining entries in place. A null or missing path returns false.
	 */
	protected static boolean deleteRecursively(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                if (!deleteRecursively(new File(dir, children[i]))){
                    return false;
                }
            }
        }
        return dir.delete();
    }

	/**
	 * Copies the bundled archive into the installed directory, replacing whatever was there, and
	 * reports true only when the whole copy finished.
	 */
	private boolean copyArchiveFromAssets(Context context){
	    
		File dir = new File(context.getFilesDir(), getDirName());
		byte[] buffer = new byte[1024];
        InputStream input = null;
        FileOutputStream output = null;
        int len = 0;
        try {
            input = context.getAssets().open(getArchiveName());
            // The old directory is deleted only after the asset has opened, so a missing asset
            // leaves the installed package untouched.
            deleteExtractedDir(context);
            dir.mkdir();
            final String filePath = dir + File.separator + getArchiveName();
            final File file = new File(filePath);
            output = new FileOutputStream(file);
            // read returns -1 at end of stream, which ends the loop; with a non-empty buffer it
            // never returns 0.
            while ((len = input.read(buffer)) > 0) {
                output.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            Log.e("Belmetix SDK", "Not able to get " + getArchiveName() + " from assets folder");
            return false;
        } finally{
            closeStreams(input, output, null);
        }
    }
	
    /**
     * Removes the existing extracted package
     */
	private void deleteExtractedDir(final Context context) {
	    File dir = new File(context.getFilesDir(), getDirName());
		deleteRecursively(dir);
    }

	/**
	 * Attempts to extract package from assets folder, belmetix_sdk.jar and application apk in order mentioned
	 * 
	 * @param context
	 */
	public void refreshPackage(Context context){
	    
		// Staging always goes to the temp directory, which is created here if absent, so the jar
		// and APK fallbacks have somewhere to write.
		File oldInstalledPackage = new File(context.getFilesDir(), getDirName());
		File downloadedPackage = new File(context.getFilesDir(), getTempDirName());		
		
		if (!downloadedPackage.exists()){
			downloadedPackage.mkdir();
		}
		
        // An archive found in assets is unpacked straight into the installed directory; the jar
        // and APK sources are tried only when the assets hold no archive.
        boolean shouldUpdate = copyArchiveFromAssets(context);
        if (shouldUpdate) {
            extractZipPackage(context, oldInstalledPackage);
        }
        
        if (!shouldUpdate) {shouldUpdate = extractSdkJar(context, downloadedPackage);}
        if (!shouldUpdate) { shouldUpdate = extractFromApk(context, downloadedPackage);}
        if (shouldUpdate) { extractZipPackage(context, downloadedPackage);}
        // The staged package replaces the installed one when the installed directory is missing,
        // when it has no html folder, when it has no version file, or when the staged version is
        // newer. Otherwise the staging directory is deleted. After the assets path, staging holds
        // no pflx_version.xml, so isVersionOutdated returns true and, with an html folder present,
        // staging is simply removed.
        if (!oldInstalledPackage.exists() || !shouldUpdateHtml(context, oldInstalledPackage, downloadedPackage)) {
            // The old installed directory is moved to this path during the swap and deleted once
            // the swap succeeds.
            File zipPackage = new File(context.getFilesDir(), UpdateJsTask.oldPackageName);
            swapDirectories(context, downloadedPackage, oldInstalledPackage, zipPackage);
            VersionHelper.getInstance(context).updateVersionInfo();
		} else {
			deleteRecursively(downloadedPackage);
			Log.d("Belmetix SDK", "Belmetix package is already extracted");
		}
	}
	
	/**
	 * Only builds the path; the directory is not created or checked.
	 */
	public File getExtractDir(Context context){
		return new File(context.getFilesDir(), getDirName());
	}
	
	/**
	 * Extracts the archive in the inserted package and moves it in place of the installed package
	 */
	public void installPackage(Context context, File insertedPackage, File installedPackage, File backupPackage){
		extractZipPackage(context, insertedPackage);
		swapDirectories(context, insertedPackage, installedPackage, backupPackage);
	}
	
	/**
	 * Directories are moved with File.renameTo rather than copied. Any earlier backup is removed
	 * first, and the backup is removed again after a successful move, so no old copy remains. The
	 * AdManager flag is cleared in finally even when a step fails.
	 */
	private void swapDirectories(Context context, File insertedPackage, File installedPackage, File backupPackage){
		
		boolean backup = false;
		boolean update = false;
		
		try {
		    AdManager.getAdManagerInstance((Application)context.getApplicationContext()).setPackageUpdating(true);
		    
		    deleteRecursively(backupPackage);
			
			// Returns false when no package is installed yet, which is a normal first install; the
			// later restore is then skipped.
			backup = installedPackage.renameTo(backupPackage);
			update = insertedPackage.renameTo(installedPackage);
			if (!update) {
				throw new IOException("Not able to move " + insertedPackage + " to " + installedPackage);
			}
			
			deleteRecursively(backupPackage);
    	} catch (Exception e) {
            Log.e("Belmetix SDK", "Error during copying of files", e);
            // restore the installed package if it was moved but not replaced
            if (backup && !update){
                backupPackage.renameTo(installedPackage);
            }
        } finally {
            AdManager.getAdManagerInstance((Application)context.getApplicationContext()).setPackageUpdating(false);
        }
	}
	
	/**
	 * The APK at sourceDir is itself a zip, so it can be searched for the archive like any jar. A
	 * NameNotFoundException is logged and yields false.
	 */
	private boolean extractFromApk(Context context, File downloadedPackage){
	    
		String jar = null;
		boolean shouldUpdate = false;
        try {
            jar = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Belmetix SDK", "Not able to extract html package", e);
        }

        if (jar != null){
            shouldUpdate = extractJsClientFromJar(context, jar, downloadedPackage);
        }

        return shouldUpdate;
	}
	
	/**
	 * Copies belmetix_sdk.jar out of assets into the staging directory first, because JarFile
	 * needs a real file path. The copied jar is then searched for the archive.
	 */
	private boolean extractSdkJar(Context context, File downloadedPackage){
	    byte[] buffer = new byte[1024];
        InputStream input = null;
        FileOutputStream output = null;
        try {
            input = context.getAssets().open("belmetix_sdk.jar");
            final File file = new File(downloadedPackage, "belmetix_sdk.jar");
            output = new FileOutputStream(file);
            int len;
            while ((len = input.read(buffer)) > 0) {
                output.write(buffer, 0, len);
            }
        } catch (IOException e) {
            Log.e("Belmetix SDK", "Not able to extract html package. belmetix_sdk.jar is not present in assets folder");
            return false;
        } finally{
            closeStreams(input, output, null);
        }
        
        return extractJsClientFromJar(context, new File(downloadedPackage, "belmetix_sdk.jar").getAbsolutePath(), downloadedPackage);
	}
	
    /**
     * Extract zip archive from jar file
     * 
     * @param context
     * @param filePath
     * @param downloadedPackage
     * 
     * @return true, if extraction is successful
     * 
     */
	private boolean extractJsClientFromJar(Context context, String filePath, File downloadedPackage){
	    JarFile jar = null;
	    byte[] buffer = new byte[1024];
        InputStream input = null;
        FileOutputStream output = null;
        
        try {
            jar = new JarFile(new File(filePath));
        
	        Enumeration<JarEntry> enumEntries = jar.entries();
            while (enumEntries.hasMoreElements()) {
                JarEntry file = enumEntries.nextElement();
                                
                if (file.getName().equals(getArchiveName())){
                    input = jar.getInputStream(file);
                    final File outputFile = new File(downloadedPackage, getArchiveName());
                    output = new FileOutputStream(outputFile);
                    int len = 0;
                    while ((len = input.read(buffer)) > 0) {
                        output.write(buffer, 0, len);
                    }
                }
            }
            
            // output is non-null only if a matching entry was opened, so a jar without the archive
            // returns false.
            return output != null;
        } catch (IOException e) {
            Log.e("Belmetix SDK", "Not able to extract html package", e);
            return false;
        } finally{
            closeStreams(input, output, null);
            try {
                if (jar != null) jar.close();
            } catch (IOException e) {
                Log.e("Belmetix SDK", "Not able to extract html package", e);
            }
        }

	}

	/**
	 * Extracts zip file
	 * 	
	 * @param dir - destination directory
	 */
	private void extractZipPackage(final Context context, File dir){
	    File zipFile = new File(dir, getArchiveName());
        
        InputStream input = null;
        FileOutputStream output = null;
        byte[] buffer = new byte[1024]; 
        ZipFile zip = null;
        FileWriter fWriter = null;
        
        try {
            if (zipFile.exists()){
                zip = new ZipFile(zipFile);
                Enumeration<? extends ZipEntry> entries = zip.entries();
                // Always points at the installed directory, even when unpacking into staging,
                // because staging is later renamed to that path.
                final String baseUrl = "file://" + getExtractDir(context) + File.separator;
    
                while(entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if(entry.isDirectory()) {
                        // mkdir creates one level only. A file whose parent has no earlier
                        // directory entry makes FileOutputStream throw, which aborts the remaining
                        // entries.
                        resolveEntryFile(dir, entry.getName()).mkdir();
                        continue;
                    }
                    
                    File outFile = resolveEntryFile(dir, entry.getName());
                    input = zip.getInputStream(entry);
                    output = new FileOutputStream(outFile);
                    
                    if (!entry.getName().endsWith(".html")) {
                        int len = 0;
                        while ((len = input.read(buffer)) > 0) {
                            output.write(buffer, 0, len);
                        }
                    } else {
                        String content = PackageHelper.convertStreamToString(input);
                        content = content.replaceAll("file:///android_asset", baseUrl);
                        fWriter = new FileWriter(outFile);
                        fWriter.write(content);
                        fWriter.flush();
                        fWriter.close();
                    }
                    output.close();
                    input.close();
                }
                
                Log.d("Belmetix SDK", "Extracting belmetix package is successful");
                // Runs after every archive that unpacks without an exception, whichever directory
                // it was unpacked into.
                VersionHelper.getInstance(context).updateVersionInfo();
            }
        } catch (ZipException e) {
            Log.e("Belmetix SDK", "Not able to extract html package", e);
        } catch (IOException e) {
            Log.e("Belmetix SDK", "Not able to extract html package", e);
        } finally {   
            closeStreams(input, output, fWriter);
            try {
                if (zip != null) zip.close();
            } catch (IOException e) {
                Log.e("Belmetix SDK", "Not able to extract html package", e);
            }
        }            
            
    }
	
	/**
	 * Compares canonical paths so that ".." segments and symbolic links are resolved before the
	 * check. With dir /files/pflx, the entry "../x" resolves to /files/x and throws. The separator
	 * suffix stops a sibling such as /files/pflx_tmp from matching the /files/pflx prefix.
	 */
	private static File resolveEntryFile(File dir, String entryName) throws IOException {
	    File target = new File(dir, entryName);
	    String basePath = dir.getCanonicalPath();
	    String targetPath = target.getCanonicalPath();
	    if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
	        throw new IOException("Zip entry is outside of the target directory: " + entryName);
	    }
	    return target;
	}
	
	/**
	 * Returns true only when the installed package has an html directory and isVersionOutdated
	 * also returns true.
	 */
	private boolean shouldUpdateHtml(Context context, File oldInstalledVersion, File downloadedPackage){
	    
		boolean shouldUpdate = false;
		
		final File htmlDir = new File(oldInstalledVersion, "html");
		if (htmlDir.exists() && htmlDir.isDirectory()) {
		    shouldUpdate = isVersionOutdated(context, oldInstalledVersion, downloadedPackage);
		}
		
		return shouldUpdate;
	}
	
	/**
	 * Returns true when staging is missing or has no pflx_version.xml, and false when only the
	 * installed copy lacks one. Otherwise it returns the negation of isNewerVersion on the two
	 * PFLEX_SDK_VERSION_CODE values, passing the staged code first. A FileNotFoundException leaves
	 * the result true.
	 */
	private boolean isVersionOutdated(Context context, File oldInstalledVersion, File downloadedPackage){
	    
		boolean isOutdated = true;
		
		if (!downloadedPackage.exists()) {return isOutdated;}
		try {
			File downloadedVersionFile = new File(downloadedPackage, "pflx_version.xml");
			File installedVersionFile = new File(oldInstalledVersion, "pflx_version.xml");
			if (!downloadedVersionFile.exists()) {return isOutdated;}
			if (!installedVersionFile.exists()) {return false;}
		
			Properties downloadedProperties = new Properties();
			Properties installedProperties = new Properties();
			
			PackageHelper.getInstance(context).readPropertiesFromStream(new FileInputStream(downloadedVersionFile), downloadedProperties);
			PackageHelper.getInstance(context).readPropertiesFromStream(new FileInputStream(installedVersionFile), installedProperties);

			String downloadedVersionString = downloadedProperties.getProperty("PFLEX_SDK_VERSION_CODE");
			String versionString = installedProperties.getProperty("PFLEX_SDK_VERSION_CODE");
			boolean isVersionNewer = new UpdateJsTask().isNewerVersion(downloadedVersionString, versionString);
			isOutdated = !isVersionNewer;
		} catch (FileNotFoundException e){
			Log.e("Belmetix SDK", "Not able to compare version", e);
		}
		
		return isOutdated;
	}

	public String getArchiveName() {
		return archiveName;
	}
	
	public String getDirName() {
		return dirName;
	}

	public String getTempDirName() {
		return tempDirName;
	}
}
