/*
 * Static wrapper around android.util.Log that sends each message at its matching level under one
 * shared tag, and skips the call whenever the logstatus flag is false.
 */
package app.util;

import android.util.Log;

public class Logger {

	/**
	 * Every method checks this flag first, so setting it false at runtime turns off all logging at
	 * once.
	 */
	public static boolean logstatus = true;
    /**
     * Read on each call, so a new value changes the tag of all later messages.
     */
    public static String TAG = "MusicPlayer";
	
	private Logger() {}

	public static void warn(String string) {
        if (logstatus) {
            Log.w(TAG, string);
        }
	}

	public static void warn(String string, Throwable throwable) {
        if (logstatus) {
            Log.w(TAG, string, throwable);
        }
	}

	public static void warn(Throwable throwable) {
        if (logstatus) {
            Log.w(TAG, throwable);
        }
	}
	
	public static void verbose(String message) {
        if (logstatus) {
            Log.v(TAG, message);
        }
	}
	
	public static void debug(String message) {
        if (logstatus) {
            Log.d(TAG, message);
        }
	}

	public static void info(String message) {
        if (logstatus) {
            // Only this method adds the fixed "ss  " prefix, so these lines look different from
            // those of info(String, Throwable).
            Log.i(TAG, "ss  "+message);

        }
	}

	public static void info(String string, Throwable throwable) {
        if (logstatus) {
            Log.i(TAG, string, throwable);
        }
	}

	public static void error(String string) {
        if (logstatus) {
            Log.e(TAG, string);
        }
	}

	public static void error(Throwable throwable) {
        if (logstatus) {
            // No message text is given here; the throwable alone describes the error.
            Log.e(TAG, null, throwable);
        }
	}
	
	public static void error(String message, Throwable throwable) {
        if (logstatus) {
            Log.e(TAG, message, throwable);
        }
	}

}
