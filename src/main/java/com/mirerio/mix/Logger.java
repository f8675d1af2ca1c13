/*
 * Wraps android.util.Log, writing each passed message as a separate entry under one fixed tag at
 * the priority of the method called.
 */
package com.mirerio.mix;

import android.util.Log;

final class Logger {
    private static int level = 0;

    public static void debug(String... messages) {
        for (String msg : messages) {
            // Trailing spaces are appended to every message.
            Log.d("GuoHeMIX", msg+"               ");
        }
    }

    public static void info(String... messages) {
        for (String msg : messages) {
            Log.i("GuoHeMIX", msg+"               ");
        }
    }

    public static void warn(String... messages) {
        for (String msg : messages) {
            Log.w("GuoHeMIX", msg+"               ");
        }
    }

    public static void error(String... messages) {
        for (String msg : messages) {
            Log.e("GuoHeMIX", msg+"               ");
        }
    }
}
