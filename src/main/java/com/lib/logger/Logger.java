/*
 * v is synchronized on the class, so lines from several threads are appended whole, one after
 * another. Before init has run, messages reach only logcat.
 */
package com.lib.logger;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes to logcat and appends a dated line to the app's log file once init has named it.
 */
public class Logger {
    /**
     * Stays null until init runs; init is what turns on file output.
     */
    private static File logFile;

    public static void init(Context context) {
        logFile = new File(context.getFilesDir(), "log.txt");
    }

    public static File getLogFile() {
        return logFile;
    }

    public static synchronized void v(String tag, String message, boolean error) {
        if (error) {
            Log.e(tag, message);
        } else {
            Log.v(tag, message);
        }
        if (logFile == null) {
            return;
        }
        // A new formatter is made on each call, using the pattern yyyy-MM-dd HH:mm:ss in the
        // default time zone. Each line reads date, E or V, tag and message.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(date + " " + (error ? "E " : "V ") + tag + ": " + message + "\n");
        } catch (IOException e) {
            // A failed write is reported only to logcat, not back through v.
            Log.e(tag, "Log file is not written: " + e.getMessage());
        }
    }
}
