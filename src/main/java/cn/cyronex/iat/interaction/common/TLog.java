/*
 * Forwards messages to android.util.Log at debug, error or info level, under either the fixed
 * LOG_TAG or a tag the caller passes, but only while DEBUG is true; a null or empty message, or a
 * null or empty caller tag, is dropped without logging anything.
 */
package cn.cyronex.iat.interaction.common;

import android.text.TextUtils;

/**
 * 日志管理工具类
 */
public final class TLog {
	private static final String LOG_TAG = "superFileLog";

	private static boolean DEBUG = true;

	/**
	 * Private so the class is used only through its static methods.
	 */
	private TLog() {
	}

	public static void d(String msg) {
		if (DEBUG) {
			if (TextUtils.isEmpty(msg)) {
				return;
			}
			android.util.Log.d(LOG_TAG, msg);
		}
	}

	public static void d(String logTag, String msg) {
		if (DEBUG) {
			if (TextUtils.isEmpty(logTag) || TextUtils.isEmpty(msg)) {
				return;
			}
			android.util.Log.d(logTag, msg);
		}
	}

	public static void e(String msg) {
		if (DEBUG) {
			if (TextUtils.isEmpty(msg)) {
				return;
			}
			android.util.Log.e(LOG_TAG, "" + msg);
		}
	}

	public static void e(String logTag, String msg) {
		if (DEBUG) {
			if (TextUtils.isEmpty(logTag) || TextUtils.isEmpty(msg)) {
				return;
			}
			android.util.Log.e(logTag, msg);
		}
	}

	public static void i(String msg) {
		if (DEBUG) {
			if (TextUtils.isEmpty(msg)) {
				return;
			}
			android.util.Log.i(LOG_TAG, msg);
		}
	}

	public static void i(String logTag, String msg) {
		if (DEBUG) {
			if (TextUtils.isEmpty(logTag) || TextUtils.isEmpty(msg)) {
				return;
			}
			android.util.Log.i(logTag, msg);
		}
	}

}
