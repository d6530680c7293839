/*
 * Shared test helpers. addPoint writes a row straight into the points table for the current
 * travel, and text reads a TextView's text. waitFor polls a condition while it runs the main
 * looper, and resetProcessState clears static library singletons left over from an earlier test.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteStatement;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/** Points of the current travel, a bounded wait for work on other threads, fresh process state. */
public class TestData {
    /**
     * Every value is bound as a string and left to SQLite's column affinity; for example lat 55.75
     * binds as "55.75" and sendId 0 binds as "0".
     */
    public static int addPoint(int day, double lat, double lon, long time, String name, String desc, String image, int sendId) {
        TravelManager travelManager = App_Application.getInstance().getTravelManager();
        SQLiteStatement insert = travelManager.getWritableDatabase().compileStatement("INSERT INTO points"
                + " (travel_id, day, lat, lon, time, name, description, image, send_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
        insert.bindAllArgsAsStrings(new String[]{"" + travelManager.getCurrentTravel().getId(), "" + day, "" + lat, "" + lon,
                "" + time, name, desc, image, "" + sendId});
        // executeInsert returns the new row id, or -1 if the insert fails, narrowed to int for use
        // as a point id.
        return (int) insert.executeInsert();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, about 5 seconds in all, and runs the main looper
     * each time so callbacks posted from worker threads are delivered.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One last check after the loop, so a condition still false after the time limit fails the
        // test.
        assertTrue(done.call());
    }

    /** WorkManager, the view model factory and FileProvider keep state per process; each test has its own application. */
    public static void resetProcessState() throws Exception {
        // Setting each static field to null drops the instance built for an earlier test's
        // application.
        for (Field field : new Field[]{WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"),
                ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // FileProvider keeps a static cache keyed by authority; clearing it drops path setups
        // built against an earlier application's directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
