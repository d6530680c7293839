/*
 * SQLite store of travels and their GPS points, kept in travels.db at schema version 1. Reads go
 * through two helpers: readTravel builds a Travel from a query's first row, and queryCounts turns
 * the first row of an aggregate into ints. The counts feed the day count, the last-send count and
 * SendInfo. The newest travel is cached in memory after its first read. Each travel's files live
 * in its own folder under the app's external files dir.
 */
package com.app.LiveGPSTracker.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's store of travels and their points. Days are numbered 1..n; a point's send_id is 0
 * while it is not sent, else the number of the send that carried it.
 */
public class TravelManager extends SQLiteOpenHelper {
    private final Context context;
    /**
     * Filled by the first getCurrentTravel call and never read again from the database, so a
     * travel added later does not replace it.
     */
    private Travel currentTravel;

    public TravelManager(Context context) {
        super(context, "travels.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE travels (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, site_id INTEGER NOT NULL DEFAULT 0)");
        // day holds the day number and time holds milliseconds. name, description and image
        // default to empty text, which the SendInfo query tests with <> ''.
        db.execSQL("CREATE TABLE points (id INTEGER PRIMARY KEY AUTOINCREMENT, travel_id INTEGER NOT NULL, day INTEGER NOT NULL,"
                + " lat REAL NOT NULL, lon REAL NOT NULL, time INTEGER NOT NULL, name TEXT NOT NULL DEFAULT '',"
                + " description TEXT NOT NULL DEFAULT '', image TEXT NOT NULL DEFAULT '', send_id INTEGER NOT NULL DEFAULT 0)");
        // The first travel, so that a current travel always exists.
        ContentValues values = new ContentValues();
        values.put("name", context.getString(R.string.first_travel_name));
        db.insert("travels", null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static class Travel {
        private final int id;
        private final String name;
        private int siteId;

        /**
         * Reads columns by position, so a query must select id, name and site_id in that order, as
         * readTravel does.
         */
        Travel(Cursor cursor) {
            id = cursor.getInt(0);
            name = cursor.getString(1);
            siteId = cursor.getInt(2);
        }

        public int getId() { return id; }
        public String getName() { return name; }
        public int getSiteId() { return siteId; }
        /**
         * Changes only this object; updateLocalTravel writes the change to the database.
         */
        public void setSiteId(int siteId) { this.siteId = siteId; }
    }

    public static class TravelPoint {
        private final int id;
        private final int day;
        private final double latitude;
        private final double longitude;
        private final long time;
        private final String name;
        private final String description;
        private final String imageFile;

        /**
         * Reads columns by position, in the order getPoints selects them.
         */
        TravelPoint(Cursor cursor) {
            id = cursor.getInt(0);
            day = cursor.getInt(1);
            latitude = cursor.getDouble(2);
            longitude = cursor.getDouble(3);
            time = cursor.getLong(4);
            name = cursor.getString(5);
            description = cursor.getString(6);
            imageFile = cursor.getString(7);
        }

        public int getId() { return id; }
        public int getDay() { return day; }
        public double getLatitude() { return latitude; }
        public double getLongitude() { return longitude; }
        /** Milliseconds since the epoch. */
        public long getTime() { return time; }
        public String getNamePoint() { return name; }
        public String getDescPoint() { return description; }
        public String getImageFile() { return imageFile; }
    }

    /** Counts of one travel: sends, then sent points with and without text or photo, then unsent. */
    public static class SendInfo {
        private final int[] counts;

        /**
         * Expects seven counts in the getters' order; getSendInfo's query returns them in that
         * order.
         */
        SendInfo(int[] counts) { this.counts = counts; }

        public int getSendCount() { return counts[0]; }
        public int getSendPoint() { return counts[1]; }
        public int getSendTextPoint() { return counts[2]; }
        public int getSendPhotoPoint() { return counts[3]; }
        public int getNoSendPoint() { return counts[4]; }
        public int getNoSendTextPoint() { return counts[5]; }
        public int getNoSendPhotoPoint() { return counts[6]; }
    }

    public interface OnSendInfoListener {
        void onComlete(SendInfo sendInfo);
    }

    /**
     * selection is raw SQL appended after FROM travels, while values go through args as ?
     * parameters. A query with no row gives null.
     */
    private Travel readTravel(String selection, String... args) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id, name, site_id FROM travels " + selection, args)) {
            return cursor.moveToFirst() ? new Travel(cursor) : null;
        }
    }

    /** The newest travel. One instance is kept, so a change made on it is seen by the next caller. */
    public Travel getCurrentTravel() {
        if (currentTravel == null) {
            currentTravel = readTravel("ORDER BY id DESC LIMIT 1");
        }
        return currentTravel;
    }

    public Travel getTravelById(int id) {
        // Builds a new object on each call, unlike getCurrentTravel. Returns null when no travel
        // has that id.
        return readTravel("WHERE id = ?", String.valueOf(id));
    }

    public void updateLocalTravel(Travel travel) {
        ContentValues values = new ContentValues();
        values.put("name", travel.getName());
        values.put("site_id", travel.getSiteId());
        // Writes name and site_id to the row with the travel's id; if no row matches, the table is
        // unchanged.
        getWritableDatabase().update("travels", values, "id = ?", new String[]{String.valueOf(travel.getId())});
    }

    /** The site id that the sync code left in the preferences; 0 when unset. */
    public int getLastSiteId() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_site_id", 0);
    }

    /** The travel's folder: its images lie there and exports go there by default. */
    public String getTravelPath(int id) {
        // Creates the folder on each call if it is missing, for example travel_5 for id 5.
        File folder = new File(context.getExternalFilesDir(null), "travel_" + id);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public File getImageFile(Travel travel, String name) {
        if (travel == null || name == null || name.isEmpty()) {
            return null;
        }
        File file = new File(getTravelPath(travel.getId()), name);
        // Returns null unless the file exists, so a missing image reads the same as having no
        // name.
        return file.exists() ? file : null;
    }

    /** The travel's number of days. */
    public int getChildCountById(int id) {
        // MAX(day) is NULL for a travel with no points, and queryCounts reads that as 0. With days
        // numbered 1..n, the maximum is the number of days.
        return queryCounts("SELECT MAX(day) FROM points WHERE travel_id = ?", 1, String.valueOf(id))[0];
    }

    /** The travel's points in time order. */
    public List<TravelPoint> getPoints(int travelId) {
        List<TravelPoint> points = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id, day, lat, lon, time, name, description, image"
                + " FROM points WHERE travel_id = ? ORDER BY time, id", new String[]{String.valueOf(travelId)})) {
            while (cursor.moveToNext()) {
                points.add(new TravelPoint(cursor));
            }
        }
        return points;
    }

    /** Points of the current travel carried by its newest send. */
    public long getCountlastSendedPoints() {
        String id = String.valueOf(getCurrentTravel().getId());
        // Uses the current travel. The send_id > 0 test keeps the result at 0 when nothing has
        // been sent: MAX(send_id) would then be 0 and would otherwise match every unsent point.
        return queryCounts("SELECT COUNT(*) FROM points WHERE travel_id = ? AND send_id > 0 AND send_id ="
                + " (SELECT MAX(send_id) FROM points WHERE travel_id = ?)", 1, id, id)[0];
    }

    /**
     * Calls the listener at once on the caller's thread. Example: points with send_id 0, 1, 1, 2,
     * where only the first has a description, give 2 sends, 3 sent points, 0 sent with text, 1
     * unsent and 1 unsent with text.
     */
    public void getSendInfo(int travelId, OnSendInfoListener listener) {
        listener.onComlete(new SendInfo(queryCounts("SELECT COUNT(DISTINCT CASE WHEN send_id > 0 THEN send_id END),"
                + " SUM(send_id > 0), SUM(send_id > 0 AND description <> ''), SUM(send_id > 0 AND image <> ''),"
                + " SUM(send_id = 0), SUM(send_id = 0 AND description <> ''), SUM(send_id = 0 AND image <> '')"
                + " FROM points WHERE travel_id = ?", 7, String.valueOf(travelId))));
    }

    /** The first row's columns as numbers; a NULL reads 0. */
    private int[] queryCounts(String sql, int columns, String... args) {
        int[] counts = new int[columns];
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            // An aggregate query returns one row even over no points; without a row the array
            // stays all zeros.
            if (cursor.moveToFirst()) {
                for (int i = 0; i < columns; i++) {
                    counts[i] = cursor.getInt(i);
                }
            }
        }
        return counts;
    }

    /**
     * Takes seconds, unlike getTime, which takes milliseconds. For example, 86400 formats as
     * 02.01.1970 in UTC. The device's locale and time zone are used.
     */
    public static String getNormalDate(long seconds) {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(seconds * 1000));
    }

    /**
     * Formats milliseconds with a 24-hour clock in the device's time zone.
     */
    public static String getTime(long millis) {
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }
}
