package com.core.util;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * The SDK's log. Warnings and errors always reach the Android log; with debugging on, every
 * message does, and init names a file on external storage that receives them too.
 */
public final class ErrorLogger {
	private static final String TAG = "TradeService";

	private static boolean debug = false;
	private static int logLevel = Log.WARN;
	private static int fileLevel = Log.DEBUG;
	private static File logFile = null;

	public static void setDebug(boolean enabled) {
		debug = enabled;
	}

	/** Messages below logLevel reach the Android log only when debugging; the file takes fileLevel and up. */
	public static void init(Application application, String name, int logLevel, int fileLevel) {
		ErrorLogger.logLevel = logLevel;
		ErrorLogger.fileLevel = fileLevel;
		logFile = new File(Environment.getExternalStorageDirectory(), name + ".log");
	}

	public static void log(String message) {
		print(Log.DEBUG, message);
	}

	public static void debug(String message) {
		print(Log.DEBUG, message);
	}

	public static void warn(String message) {
		print(Log.WARN, message);
	}

	public static void error(String message) {
		print(Log.ERROR, message);
	}

	public static void error(Throwable error) {
		logError(error);
	}

	public static void log(Throwable error) {
		logError(error);
	}

	public static void logError(Throwable error) {
		StringWriter text = new StringWriter();
		error.printStackTrace(new PrintWriter(text));
		print(Log.ERROR, text.toString());
	}

	private static synchronized void print(int level, String message) {
		if (debug || level >= logLevel) {
			Log.println(level, TAG, message);
		}
		if (debug && logFile != null && level >= fileLevel) {
			try {
				FileWriter out = new FileWriter(logFile, true);
				out.write(new Date() + " " + message + "\n");
				out.close();
			} catch (IOException e) {
				Log.w(TAG, "Unable to write " + logFile, e);
			}
		}
	}
}
