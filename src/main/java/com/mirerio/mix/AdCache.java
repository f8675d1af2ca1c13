/*
 * Keeps ad content on external storage and a few per-app flags in SharedPreferences. init must run
 * first: it stores the Context that the preference methods use and sets cacheDir, which every file
 * method resolves against. An ad is cached as a pair of files, an empty header marker and a body
 * holding the content. Both are named from the ad's objId, unitId and updateTime, so storeAd,
 * isCached and loadStoredBody only match when all three agree. An existing cache directory is
 * emptied of files once it reaches the size cap.
 */
package com.mirerio.mix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

final class AdCache {
	private static Context context;
	private static boolean cacheDirCreated = false;
	private static boolean cacheDirReady = false;
	private static String cacheDir;
	/**
	 * 5242880 bytes is 5 × 1024 × 1024, i.e. 5 MiB; init compares the recursive size of a
	 * pre-existing cache directory against it.
	 */
	private static final int cacheDirMaxSize = 5242880;

	/**
	 * Builds the cache path for an ad; for example, objId a1, unitId u9, updateTime 1700000000000
	 * and suffix .body give MIX_a1_u9_1700000000000.body. Both paths are canonicalised, and the
	 * name must resolve inside cacheDir or an IOException is thrown, which callers turn into false
	 * or null.
	 */
	private static File cacheFile(AdResponse ad, String suffix)
			throws IOException {
		String name = "MIX_" + ad.objId + "_" + ad.unitId + "_"
				+ ad.updateTime + suffix;
		File file = new File(cacheDir, name);
		File base = new File(cacheDir == null ? "" : cacheDir);
		String basePath = base.getCanonicalPath();
		// The separator is appended so that a sibling directory whose name merely starts with the
		// cache path fails the prefix test.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid cache file name: " + name);
		}
		return file;
	}

	/**
	 * Sums file lengths by recursing into every subdirectory; a plain file yields its own length.
	 */
	private static long folderSize(File directory) {
		long length = 0;
		if (directory.isDirectory()) {
			for (File file : directory.listFiles()) {
				length += folderSize(file);
			}
		} else {
			length += directory.length();
		}
		return length;
	}

	/**
	 * Returns "1" only on the first call for this app's preferences, because a missing key
	 * defaults to 1. It then writes 0, so every later call, and any failure, yields "0".
	 */
	protected static String getActivityFlag() {
		try {
			SharedPreferences sp = context.getSharedPreferences("mix_user_data",
					Context.MODE_PRIVATE);
			if (sp.getInt("activity_flag", 1) == 0) {
				return "0";
			} else {
				sp.edit().putInt("activity_flag", 0).commit();
				return "1";
			}
		} catch (Exception e) {
			Logger.error("Read activity flag error.");
			return "0";
		}
	}

	/**
	 * Both permission checks only log; they never stop initialisation.
	 */
	protected static void init(Context context, String unitId) {
		AdCache.context = context;
		PackageManager mgr = context.getPackageManager();
		if (mgr.checkPermission("android.permission.MOUNT_UNMOUNT_FILESYSTEMS",
				AdCache.context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
			Logger
					.debug("You need to grant the permission : MOUNT_UNMOUNT_FILESYSTEMS.");
		}
		if (mgr.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",
				AdCache.context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
			Logger
					.debug("You need to grant the permission : WRITE_EXTERNAL_STORAGE.");
		}
		String mediaState = Environment.getExternalStorageState();
		// Without mounted external storage, cacheDir stays unset and cacheDirReady stays false, so
		// the size trim below is skipped.
		if (mediaState.equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = Environment.getExternalStorageDirectory().getPath()
					+ "/GuoHeMIX/cache/" + unitId + "/";
			File cacheDirFd = new File(cacheDir);
			if (!cacheDirFd.exists()) {
				// cacheDirCreated marks a directory made in this call; a fresh directory is empty,
				// so only a pre-existing one is measured and trimmed.
				cacheDirCreated = true;
				cacheDirReady = cacheDirFd.mkdirs();
				Logger
						.info("Create MIX cache directory "
								+ cacheDirFd.getPath()
								+ (cacheDirReady ? " : success" : " : failed"));
			} else {
				cacheDirReady = true;
			}
		} else {
			Logger.warn("The device doesn't have SD card.");
		}
		try {
			if (cacheDirReady && !cacheDirCreated) {
				File cacheDirFD = new File(cacheDir);
				long dirSize = folderSize(cacheDirFD);
				// At or above the cap the whole cache is emptied rather than pruned; any exception
				// during measuring or deleting is ignored.
				if (dirSize >= cacheDirMaxSize) {
					deleteRecursive(cacheDirFD);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * True only when both the header marker and the body file exist under the ad's current name; a
	 * name rejected by cacheFile counts as not cached.
	 */
	protected static boolean isCached(AdResponse ad) {
		try {
			File headerFile = cacheFile(ad, ".header");
			File bodyFile = cacheFile(ad, ".body");
			if (headerFile.exists() && bodyFile.exists()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads the whole body file in 4096-byte chunks and decodes it with the platform default
	 * charset. Returns null when the file is absent or reading fails; the stream is closed in
	 * either case.
	 */
	protected static String loadStoredBody(AdResponse ad) {
		FileInputStream fis = null;
		String body = null;
		try {
			File bodyFile = cacheFile(ad, ".body");
			if (bodyFile.exists()) {
				fis = new FileInputStream(bodyFile);
				byte[] buf = new byte[4096];
				ByteArrayOutputStream builder = new ByteArrayOutputStream();
				while (true) {
					int numread = fis.read(buf);
					if (numread == -1) {
						break;
					}
					builder.write(buf, 0, numread);
				}
				body = builder.toString();
				Logger.info("Get stored Ad successfully, the ID is:" + ad.objId
						+ " @" + ad.unitId);
			}
		} catch (Exception e) {
			Logger
					.warn("An error occured while get the stored ad information with stored ad."
							+ e.toString());
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					Logger.warn("Close file stream error." + e.toString());
				}
			}
		}
		return body;
	}

	/**
	 * Walks the tree depth-first and deletes only plain files, leaving every directory, including
	 * f itself, in place.
	 */
	private static void deleteRecursive(File f) {
		if (f.isDirectory()) {
			for (File child : f.listFiles()) {
				deleteRecursive(child);
			}
		} else {
			f.delete();
		}
	}

	/**
	 * Returns true at most once per 7 days: 1000*60*60*24*7 = 604800000 ms must have passed since
	 * the stored time, which is then overwritten with now. With no stored time it records now and
	 * returns true; a parse or preference error returns true without recording anything.
	 */
	protected static boolean shouldTrackProcess() {
		try {
			SharedPreferences sp = context.getSharedPreferences("mix_user_data",
					Context.MODE_PRIVATE);
			Date currentDate = new Date();
			SimpleDateFormat simpleFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss.SSS");
			String lastProcessTrackDate = sp.getString("process_track_date",
					null);
			Date lastDate;
			if (lastProcessTrackDate != null) {
				lastDate = simpleFormat.parse(lastProcessTrackDate);
				Logger.info("Last process track time is :",
						lastProcessTrackDate);
				if (lastDate.getTime() + 1000 * 60 * 60 * 24 * 7 <= currentDate
						.getTime()) {
					sp.edit().putString("process_track_date",
							simpleFormat.format(currentDate)).commit();
					return true;
				} else {
					return false;
				}
			} else {
				sp.edit().putString("process_track_date",
						simpleFormat.format(currentDate)).commit();
				return true;
			}
		} catch (Exception e) {
			Logger.error("Read process track date error.");
			return true;
		}

	}

	/**
	 * Uses a download folder on external storage when StorageUtil reports it ready, creating it if
	 * needed. Otherwise it uses the app's internal files directory with a trailing slash; any
	 * exception leaves the result null.
	 */
	protected static String getDownloadDir() {
		String downloadDir = null;
		try {
			if (StorageUtil.isExternalReady()) {
				downloadDir = Environment.getExternalStorageDirectory()
						.getPath()
						+ "/GuoHeMIX/download/";
				File downloadDirFd = new File(downloadDir);
				if (!downloadDirFd.exists()) {
					downloadDirFd.mkdirs();
				}
			} else {
				downloadDir = context.getFilesDir() + "/";
			}
		} catch (Exception e) {

		}
		return downloadDir;
	}

	/**
	 * Requires objId and a nonzero updateTime, which parseHeader sets only when a G-UpdateTime
	 * header arrived. The header marker is created empty, and the body is written in the platform
	 * default charset only when non-null, so a null body leaves isCached false. A failure while
	 * flushing or closing also makes the result false.
	 */
	protected static boolean storeAd(AdResponse ad) {
		if (ad.objId == null || ad.updateTime == 0) {
			return false;
		}
		FileOutputStream fos = null;
		boolean stored = false;
		try {
			File headerFile = cacheFile(ad, ".header");
			File bodyFile = cacheFile(ad, ".body");
			headerFile.createNewFile();
			if (ad.body != null) {
				fos = new FileOutputStream(bodyFile);
				fos.write(ad.body.toString().getBytes());
				Logger.info("Store ad successfully, the ID is :" + ad.objId);
			}
			stored = true;
		} catch (Exception e) {
			Logger.warn("An error occured while storing the ad information."
					+ e.toString());
			stored = false;
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (Exception e) {
					Logger.warn("Close file stream error." + e.toString());
					stored = false;
				}
			}
		}
		return stored;
	}
}
