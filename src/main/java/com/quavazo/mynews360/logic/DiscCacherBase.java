/*
 * Manages one shared cache folder on disc. initialize stores the context once and clears cached
 * files whenever the saved app version code differs from the running one. getAppWideCacheDirectory
 * finds or creates the folder, and the protected helpers let subclasses measure, list, delete and
 * budget space in it. Every other method needs initialize to have run first, because the folder
 * lookup reads the stored context. The static synchronized helpers all lock on the class, so their
 * scans and deletions do not overlap.
 */
package com.quavazo.mynews360.logic;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavazo.mynews360.MyNewsApp;

import java.io.File;
import java.util.ArrayList;

public abstract class DiscCacherBase {
	private static final String		TAG = "==DiscCacherBase==";
	private static final String 	PREFS_ACCESS = "MyTeamScoop_DiscCacherBase";

	private static long 			mDirSizeCheckTime = 0;
	private static long				mLastKnownDirSize = 0;
	private static boolean			mInitialized = false;
	private static Context			mContext = null;
	
	public static void initialize(Context context) {
		// Later calls are ignored, so the first context passed stays in use for the life of the
		// process.
		if (mInitialized) return;
		mInitialized = true;
		mContext = context;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_ACCESS, Context.MODE_PRIVATE);

		int savedAppVersion = prefs.getInt("appVersionCode", -1);
		// A first run, with no saved code, or any change of version code clears the cached files.
		if (savedAppVersion == -1 || savedAppVersion != MyNewsApp.getAppVersion())
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("appVersionCode", MyNewsApp.getAppVersion());
			// The new version code is saved synchronously before the wipe, so a wipe that stops
			// partway is not retried on the next start.
			editor.commit();
			
			deleteDiscCache(getAppWideCacheDirectory());
		}
	}
	
	public static File getAppWideCacheDirectory() {
		File cacheDir = mContext.getExternalCacheDir();
		if (cacheDir == null) {
			Utils.log_i(TAG, "No External Cache Dir, attempting to use Internal Cache Dir", false);
			cacheDir = mContext.getCacheDir();
			if (cacheDir == null) {
				Utils.log_i(TAG, "No Internal Cache Dir", false);
				return null;
			}
		}
		
		// The folder is split by publisher id when App360 is enabled and by portal id otherwise,
		// so each keeps its own cache.
		File adWideCache = new File(Utils.combinePaths(true, cacheDir, "MyTeamScoop", App360.isEnabled() ? App360.getPublisherId() : AppMts.getPortalId()));
		if (!adWideCache.exists()) {
			if (!adWideCache.mkdirs()) {
				Utils.log_e(TAG, "Unable to Create App Wide Cache Dir", false);
				return null;
			}
		}
		
		return adWideCache;
	}
	
    protected static synchronized long getDirectorySize(File directory) {
        if (directory != null && directory.exists() && directory.isDirectory()) {
        	// Subdirectories are summed by computeDirectorySize, so only this outer call uses the
        	// cached total and the deadline.
        	if (mDirSizeCheckTime > System.currentTimeMillis()) {
        		return mLastKnownDirSize;
        	} else {
        		// Only perform a Directory Size Check every five seconds
        		mDirSizeCheckTime = System.currentTimeMillis() + 5000;
        	}
        	
            long size = computeDirectorySize(directory);
			
			mLastKnownDirSize = size;
            return size;
        }
        
        return -1;
    }
    
    private static long computeDirectorySize(File directory) {
        long size = 0;
        File[] files = directory.listFiles();

        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                size += computeDirectorySize(files[i]);
            } else if (files[i].isFile()) {
                size += files[i].length();
            }
        }

        return size;
    }
    
    protected static synchronized ArrayList<File> getDiscCacheFiles(File directory, ArrayList<File> cacheFiles) {
    	File[] files = directory.listFiles();
    	
    	for (int i = 0; i < files.length; i++) {
    		if (files[i].isDirectory()) {
    			getDiscCacheFiles(files[i], cacheFiles);
    		} else if (files[i].isFile()) {
    			cacheFiles.add(files[i]);
    		}
    	}
    	
    	return cacheFiles;
    }
    
    /**
     * Removes only files; the emptied subdirectories and cacheDir itself are left in place.
     */
    protected static synchronized void deleteDiscCache(File cacheDir) {
    	ArrayList<File> cacheFiles = getDiscCacheFiles(cacheDir, new ArrayList<File>());
    	
    	for (int i = 0; i < cacheFiles.size(); i++) {
    		cacheFiles.get(i).delete();
    	}
    }
    
    protected static synchronized long requestCacheSize(long cacheSize) {
    	File cacheDir = getAppWideCacheDirectory();
    	// Space the cache already uses counts as available, and then 5 MiB is held back. With 20
    	// MiB used and 100 MiB free the limit is 115 MiB, so a 200 MiB request is cut to 115 MiB.
    	long freeSpace = getDirectorySize(cacheDir) + cacheDir.getFreeSpace();
    	freeSpace -= 5 * 1024 * 1024;
    	
    	if (cacheSize <= freeSpace) return cacheSize;
    	return freeSpace;
    }
}
