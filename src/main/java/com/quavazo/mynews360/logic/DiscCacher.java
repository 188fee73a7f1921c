package com.quavazo.mynews360.logic;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DiscCacher extends DiscCacherBase
{
	private static final String TAG = "==DiscCacher==";
	
	/**
	 * Base cache file directory
	 */
	private String mCacheDir = "";
	
	private long mRequestedDiscSpace = 0;
	private long mMaxCacheSize = 0;
	private long mCurrentCacheSize = 0;
	
	/**
	 * Cache disc space in MB
	 * @param requestedDiscSpaceMB
	 */
	public DiscCacher(String cacheDir, int requestedDiscSpaceMB)
	{
		this.mCacheDir = cacheDir;
		// This is int arithmetic, so values of 2048MB or more overflow before the widening to
		// long.
		this.mRequestedDiscSpace = (requestedDiscSpaceMB * 1024 * 1024);
		
		// Runs a cleanup pass at construction so that an oversized cache is trimmed before first
		// use.
		cleanDiscCache();
	}
	
	/**
	 * Removes older cache files if the cache has reached its size limit
	 */
	synchronized private void cleanDiscCache()
	{
		File cacheDir = getCacheDirectory();
		if (cacheDir == null) return;
		
		mCurrentCacheSize = getDirectorySize(cacheDir);
		
		// requestCacheSize decides the actual limit from the requested space. A result of 0 or
		// less blocks all writes in getCacheFileForWriting.
		mMaxCacheSize = requestCacheSize(mRequestedDiscSpace);
		
		/** Check to see if we need to clear the cache */
		final boolean cleanupCache = (mCurrentCacheSize >= mMaxCacheSize);
		if (cleanupCache == false) return;
		
		// Divides by 1026, so the logged "MB" figures are really about KB and only approximate.
		Utils.log_i(TAG, "Cleaning. CurSize: " + (mCurrentCacheSize / 1026f) + " MB | MaxSize: " + (mMaxCacheSize / 1026f) + " MB", false);
		
		List<File> cacherFiles = DiscCacherBase.getDiscCacheFiles(cacheDir, new ArrayList<File>());

		// Files will be used to delete starting with the oldest
		Collections.sort(cacherFiles, new Comparator<File>()
		{
			// Oldest modification time first. Reads and writes refresh lastModified, so this is
			// least-recently-used order.
			public int compare(File file1, File file2)
			{
				return Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
			}
		});
		
		// Trim the cache down to 70% of its maximum size
		long lowerCacheLimit = (long) (mMaxCacheSize * 0.7);
		for (int index = 0; index < cacherFiles.size(); index++) 
		{
			// Keep going until the DiscCacherBase is back down to reasonable levels
			if (mCurrentCacheSize < lowerCacheLimit) break;
			
			// The size is reduced even if the delete fails, so the running total can fall below
			// what is really on disc.
			mCurrentCacheSize -= cacherFiles.get(index).length();
			cacherFiles.get(index).delete();
		}
	}

	/**
	 * Deletes all cache files in this cache's directory.
	 */
	synchronized public void deleteDiscCache()
	{
		DiscCacherBase.deleteDiscCache(getCacheDirectory());
	}

	/**
	 * Returns the base cache file directory to use.
	 * If the directory doesn't exist, it is created.
	 *
	 * @return the base cache directory
	 */
	private File getCacheDirectory()
	{
		/** Ensure we're using the base cache directory */
		File cacheDir = DiscCacherBase.getAppWideCacheDirectory();
		// The directory sits under the app-wide cache directory. It is created on demand, and null
		// is returned if it cannot be made.
		String dir = Utils.combinePaths(true, cacheDir, mCacheDir);
		File ret = new File(dir);

		/** Make sure the directory exists */
		if (!ret.exists())
		{
			if (!ret.mkdirs())
			{
				return null;
			}
		}

		return ret;
	}
	
	/**
	 * Creates a file object for the provided filename in the Disc Cacher.
	 * Returns null if a directory could not be created.
	 *
	 * @param fileName
	 * @return
	 */
	private File getCacheFile(String fileName)
	{
		File cacheDir = getCacheDirectory();
		if (cacheDir == null) return null;

		return new File(cacheDir, fileName);
	}
	
	/**
	 * Returns a file object for the provided file name if it exists and is readable
	 *
	 * @param fileName
	 * @return
	 */
	private File getCacheFileForReading(String fileName)
	{
		File cacheFile = getCacheFile(fileName);

		if (cacheFile == null || !cacheFile.exists())
		{
			return null;
		}

		if (!cacheFile.canRead())
		{
			return null;
		}

		return cacheFile;
	}
	
	/**
	 * Returns a file object for the provided file name, creating it if needed, if writeable
	 *
	 * @param fileName
	 * @return
	 */
	private File getCacheFileForWriting(final String fileName)
	{
		// Every write first runs a cleanup pass, which rescans the whole directory.
		cleanDiscCache();
		
		/** Do we have any room left? */		
		if (mMaxCacheSize <= 0)
		{
			Utils.log_e(TAG, "Unable to create file: Out of disc space. File: " + fileName, false);
			return null;
		}
		
		File cacheFile = getCacheFile(fileName);
		if (cacheFile == null)
		{
			Utils.log_e(TAG, "Unable to create file: No cache file. File: " + fileName, false);
			return null;
		}

		if (!cacheFile.exists())
		{
			try
			{
				// createNewFile returns false if another writer created the file in the meantime.
				if (!cacheFile.createNewFile())
				{
					Utils.log_e(TAG, "Unable to create file: File already exists. File: " + fileName, false);
					return null;
				}
			}
			catch (IOException e)
			{
				Utils.log_e(TAG, "Unable to create file. File: " + fileName + " | Ex: " + e.getMessage(), false);
				return null;
			}

			if (!cacheFile.exists())
			{
				Utils.log_e(TAG, "Unable to create file. File: " + fileName, false);
				return null;
			}
		}
		
		if (!cacheFile.canWrite())
		{
			Utils.log_e(TAG, "Unable to create file: No write access. File: " + fileName, false);			
			return null;
		}

		return cacheFile;
	}

	/**
	 * Returns true if the provided Bitmap was saved to disk successfully
	 */
	public boolean saveBitmap(Bitmap bitmap, String filename)
	{
		File cacheFile = getCacheFileForWriting(filename);
		if (cacheFile == null) return false;

		Utils.log_d(TAG, "Saving bitmap to Disc " + filename, false);
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(cacheFile);
			// Saved as JPEG at quality 95, so transparency is lost. The boolean returned by
			// compress is not checked.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		catch (Exception ex)
		{
			Utils.log_e(TAG, "Unable to save bitmap to Disc " + filename, false);
			return false;
		}
		finally
		{
			try
			{
				if (out != null) out.close();
			}
			catch (IOException ignore)
			{
			}
		}
		
		Utils.log_d(TAG, "Bitmap successfully saved to Disc " + cacheFile.toString() + " | fileSize: " + cacheFile.length(), false);
		return true;
	}

	/**
	 * Returns true if the provided File contents were saved to disk successfully
	 */
	public boolean saveFile(byte[] data, String fileName)
	{
		File cacheFile = getCacheFileForWriting(fileName);
		if (cacheFile == null) return false;

		Utils.log_d(TAG, "Saving file to Disc " + fileName, false);
		
		// Overwrites any existing content. Unlike saveDownloadedData, it does not refresh the
		// modification time.
		try (FileOutputStream hFile = new FileOutputStream(cacheFile))
		{
			hFile.write(data);
		}
		catch (Exception ex)
		{
			Utils.log_e(TAG, "Unable to save file to Disc " + fileName, false);
			return false;
		}
		
		Utils.log_d(TAG, "File successfully saved to Disc " + cacheFile.toString() + " | fileSize: " + cacheFile.length(), false);
		return true;
	}
	
	/**
	 * Returns the file if it exists.
	 *
	 * @param fileName Cached file name
	 * @return
	 */
	public File getFile(String fileName)
	{
		String log = "Retrieving file from disc. Filename: " + (fileName == null ? "NULL" : fileName);
		
		/** Are any bad parameters passed? */
		if (fileName == null)
		{
			Utils.log_e(TAG, log + "\nError! Invalid Parameters.", false);
			return null;
		}
		
		File cacheFile = getCacheFileForReading(fileName);
		if (cacheFile == null)
		{
			Utils.log_i(TAG, log + "\nNo file found.", false);
			return null;
		}
		
		log += " | Path: " + cacheFile.toString();
		log += " | File Size: " + cacheFile.length();
		
		Utils.log_i(TAG, log + "\nSuccess!", false);
		return cacheFile;
	}

	/**
	 * Deletes the cached file. Does not throw exceptions.
	 * @param fileNameWithoutExtension
	 */
	public void deleteFile(String fileNameWithoutExtension)
	{
		// Nothing is appended to the given name, so it must be the full cache file name.
		File cacheFile = getCacheFile(fileNameWithoutExtension);
		
		String log = "Deleting file from cache. Filename: " + (fileNameWithoutExtension == null ? "NULL" : fileNameWithoutExtension);

		if ((cacheFile != null) && (cacheFile.exists() == true))
		{
			if (cacheFile.delete() == true)
			{
				Utils.log_i(TAG, log + "\nSuccess", false);
			}
			else
			{
				Utils.log_i(TAG, log + "\nFailed", false);
			}
		}
		else
		{
			Utils.log_i(TAG, log + "\nFailed", false);
		}
	}

	/**
	 * Returns true if the provided data was saved to the named cache file
	 *
	 * @param data
	 * @param fileName
	 * @return
	 */
	public boolean saveDownloadedData(byte[] data, String fileName)
	{
		String log = "Saving json to disc. Filename: " + (fileName == null ? "NULL" : fileName);
		log += " | Payload Size: " + (data == null ? "NULL" : data.length);
		
		/** Are any bad parameters passed? */
		if ((data == null) || (fileName == null))
		{
			Utils.log_e(TAG, log + "\nError! Invalid Parameters.", false);
			return false;
		}

		File cacheFile = getCacheFileForWriting(fileName);
		if (cacheFile == null)
		{
			Utils.log_e(TAG, log + "\nError! No file found.", false);
			return false;
		}
		
		log += " | Path: " + cacheFile.toString();

		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(cacheFile);
			out.write(data);
			// The timestamp is set after writing, so this file counts as newest in cleanup.
			cacheFile.setLastModified(System.currentTimeMillis());
		}
		catch (Exception ex)
		{
			Utils.log_e(TAG, log + "\nError! Unable to write to file. Ex: " + ex.getMessage(), false);
			return false;
		}
		finally
		{
			try
			{
				if (out != null) out.close();
			}
			catch (IOException ignore)
			{
			}
		}
		
		log += " | File Size: " + cacheFile.length();
		
		Utils.log_i(TAG, log + "\nSuccess!", false);
		return true;
	}

	/**
	 * Returns the retrieved json byte payload.
	 *
	 * @param fileName
	 * @return
	 */
	public byte[] getDownloadedData(String fileName)
	{
		String log = "Retrieving json from disc. Filename: " + (fileName == null ? "NULL" : fileName);

		/** Are any bad parameters passed? */
		if (fileName == null)
		{
			Utils.log_e(TAG, log + "\nError! Invalid Parameters.", false);
			return null;
		}

		File cacheFile = getCacheFileForReading(fileName);
		if (cacheFile == null)
		{
			Utils.log_i(TAG, log + "\nNo file found.", false);
			return null;
		}

		log += " | Path: " + cacheFile.toString();
		log += " | File Size: " + cacheFile.length();

		byte[] payload = null;
		try (InputStream in = new FileInputStream(cacheFile))
		{
			// Readbytes Start
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[10 * 1024]; // buffer size

			int len;
			while ((len = in.read(buffer)) != -1)
			{
				baos.write(buffer, 0, len);
			}
			payload = baos.toByteArray();
			// Readbytes End
			
			cacheFile.setLastModified(System.currentTimeMillis());
		}
		catch (Exception ex)
		{
			// This message says "write" although the failure is on reading.
			Utils.log_e(TAG, log + "\nError! Unable to write to file. Ex: " + ex.getMessage(), false);
			return null;
		}

		log += " | Payload Size: " + payload.length;
		
		Utils.log_i(TAG, log + "\nSuccess!", false);
		return payload;
	}
	
	/**
	 * Retrieves and returns the provided bitmap from disk
	 * 
	 * @param filename
	 * @return
	 */
	public Bitmap getBitmap(String filename)
	{
		File cacheFile = getCacheFileForReading(filename);
		if (cacheFile == null) return null;

		Utils.log_d(TAG, "Retrieving bitmap from Disc " + cacheFile.toString(), false);

		// Readbytes Start
		try (InputStream in = new FileInputStream(cacheFile))
		{
			// Decode failures are logged and return null.

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[10 * 1024]; // buffer size

			int len;
			while ((len = in.read(buffer)) != -1)
			{
				baos.write(buffer, 0, len);
			}

			// Readbytes End

			return Image.convertToBitmap(baos.toByteArray());

		}
		catch (Exception ex)
		{
			Utils.log_e(TAG, "Unable to decode bitmap " + cacheFile.toString(), false);
		}

		return null;
	}
}
