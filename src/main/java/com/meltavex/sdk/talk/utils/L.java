/*
 * Writes formatted messages to the Android log under one fixed tag, with one method per log level.
 */
package com.meltavex.sdk.talk.utils;

import android.util.Log;

/**
 * 日志打印
 */
public final class L {
	/** 日志标签 */
	static final String TAG = "cylog";

	/** 禁止实例化 */
	private L() {
	}

	/** 错误日志 */
	public static void e(String format, Object... args) {
		// The message goes through String.format, so a literal percent sign must be written as %%,
		// and mismatched arguments throw before anything is logged.
		log(Log.ERROR, String.format(format,args));
	}

	/** 警告日志 */
	public static void w(String format, Object... args) {
		log(Log.WARN, String.format(format,args));
	}

	/** 信息日志 */
	public static void i(String format, Object... args) {
		log(Log.INFO, String.format(format,args));
	}

	/** 调试日志 */
	public static void d(String format, Object... args) {
		log(Log.DEBUG, String.format(format,args));
	}

	/** 啰嗦日志 */
	public static void v(String format, Object... args) {
		log(Log.VERBOSE, String.format(format,args));
	}

	static void log(int level, String msg) {
		Log.println(level, TAG, msg);
	}
}
