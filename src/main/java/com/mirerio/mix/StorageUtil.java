/*
 * True only when external storage is mounted with read-write access.
 */
package com.mirerio.mix;

import android.os.Environment;

final class StorageUtil {
	protected static boolean isExternalReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}
}
