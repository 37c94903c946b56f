// Stand-in for the net.gotev.speech (Android Speech) library: the library's log switch. Speech logs
// through it to android.util.Log, only at or above the chosen level.
package net.gotev.speech;

import android.util.Log;

public final class Logger {

    public enum LogLevel { DEBUG, INFO, ERROR, OFF }

    private static LogLevel logLevel = LogLevel.ERROR;

    private Logger() {
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    static void debug(String tag, String message) {
        if (logLevel.compareTo(LogLevel.DEBUG) <= 0) {
            Log.d(tag, message);
        }
    }

    static void info(String tag, String message) {
        if (logLevel.compareTo(LogLevel.INFO) <= 0) {
            Log.i(tag, message);
        }
    }

    static void error(String tag, String message) {
        if (logLevel.compareTo(LogLevel.ERROR) <= 0) {
            Log.e(tag, message);
        }
    }
}
