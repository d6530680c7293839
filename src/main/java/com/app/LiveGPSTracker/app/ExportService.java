/*
 * A started foreground service that exports one travel. onStartCommand starts a single worker
 * thread with the request intent. export() keeps the points of the selected days, writes them
 * through the FORMATS templates and posts ExportProgress values to App_Application's LiveData. A
 * later start carrying stop_service_action sets the volatile stopped flag, which the write loop
 * checks before each point. A stopped or failed export deletes its partial file. Either way the
 * service then leaves the foreground and stops itself, leaving a completion notification only on
 * success.
 */
package com.app.LiveGPSTracker.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

import com.app.LiveGPSTracker.R;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Writes the chosen days of a travel to a GPX or KML file on a worker thread and posts its
 * progress to App_Application.getExportProgress(). The stop_service_action action stops it.
 */
public class ExportService extends Service {
    private final String Tag = this.getClass().getName();
    /**
     * The running notification and the completion notice share this id, so the notice takes the
     * running one's place.
     */
    static final int NOTIFICATION_ID = 1000;
    private static final String CHANNEL_ID = "export";
    // Header, point (lat, lon, time, name, description) and footer of each format, as in exprot_format.
    private static final String[][] FORMATS = {
            {"gpx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"LiveGPSTracker\""
                    + " xmlns=\"http://www.topografix.com/GPX/1/1\">\n<trk><name>%s</name><trkseg>\n",
                    "<trkpt lat=\"%1$.6f\" lon=\"%2$.6f\"><time>%3$s</time><name>%4$s</name><desc>%5$s</desc></trkpt>\n",
                    "</trkseg></trk>\n</gpx>\n"},
            {"kml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">"
                    + "<Document><name>%s</name>\n",
                    "<Placemark><name>%4$s</name><description>%5$s</description><TimeStamp><when>%3$s</when></TimeStamp>"
                    + "<Point><coordinates>%2$.6f,%1$.6f</coordinates></Point></Placemark>\n",
                    "</Document></kml>\n"}};
    /**
     * Written on the main thread in onStartCommand and on the export thread after an IOException,
     * and read by the loop on the export thread, hence volatile.
     */
    private volatile boolean stopped = false;
    /**
     * Non-null once an export has started and never cleared, so further starts of this instance
     * cannot begin a second export.
     */
    private Thread exportThread;

    /**
     * progress runs 0..100 for a running or finished export and is -1 after a stop or failure.
     * currentPoint counts from 1 up to pointsCount.
     */
    public static class ExportProgress {
        public final int progress;
        public final String fileName;
        public final int currentPoint;
        public final int pointsCount;

        public ExportProgress(int progress, String fileName, int currentPoint, int pointsCount) {
            this.progress = progress;
            this.fileName = fileName;
            this.currentPoint = currentPoint;
            this.pointsCount = pointsCount;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start, the stop request included, before the branch below.
        boolean stop = "stop_service_action".equals(intent.getAction());
        if (stop) {
            stopped = true;
        }
        startForeground(NOTIFICATION_ID, notification(getString(R.string.export_title), true).build());
        // Three cases. With no thread and no stop, a new export starts. A stop with no thread
        // stops the service at once. With a thread already running, a stop only sets the flag
        // above and a plain start does nothing; export() stops the service when it ends.
        if (exportThread == null && !stop) {
            // Set at once, so that the screen shows its sheet even when the export ends within one post.
            App_Application.getInstance().getExportProgress().setValue(
                    new ExportProgress(0, intent.getStringExtra("file"), 0, 0));
            // The lambda captures the intent, and every request value is read from it on the
            // export thread.
            exportThread = new Thread(() -> export(intent));
            exportThread.start();
        } else if (exportThread == null) {
            stopSelf();
        }
        // The service is not restarted after its process is killed, so an unfinished export is not
        // resumed.
        return START_NOT_STICKY;
    }

    /**
     * On Android O and later this creates the low-importance channel on each call; a channel with
     * the same id is not duplicated. running picks the download icon and an ongoing notification;
     * otherwise the done icon is used and the notification can be dismissed.
     */
    private NotificationCompat.Builder notification(String text, boolean running) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.export_title), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(running ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.export_title))
                .setContentText(text)
                .setOngoing(running);
    }

    private void export(Intent intent) {
        // type indexes FORMATS: 0 is GPX and 1 is KML. utc_type 0 writes times in UTC; any other
        // value uses the device's time zone.
        int type = intent.getIntExtra("type", 0);
        boolean utc = intent.getIntExtra("utc_type", 0) == 0;
        int id = intent.getIntExtra("id", 0);
        // The extension comes from the format, so file "trip" with type 1 becomes trip.kml inside
        // the dir extra.
        String fileName = intent.getStringExtra("file") + "." + FORMATS[type][0];
        File file = new File(intent.getStringExtra("dir"), fileName);
        TravelManager travelManager = App_Application.getInstance().getTravelManager();

        // Position p of the selection is day count - p.
        SparseBooleanArray selected = Commons.sparseBooleanArrayfromString(intent.getStringExtra("selected"));
        int count = travelManager.getChildCountById(id);
        Set<Integer> days = new HashSet<>();
        // With 3 days and selection {0=true, 2=true}, positions 0 and 2 give days 3 and 1.
        // Positions at or past the day count are never read, and a travel with no points has count
        // 0, so nothing is chosen.
        for (int p = 0; p < count; p++) {
            if (selected.get(p)) {
                days.add(count - p);
            }
        }
        List<TravelManager.TravelPoint> points = new ArrayList<>();
        // getPoints returns points in time order, so the file lists the chosen days' points by
        // time.
        for (TravelManager.TravelPoint point : travelManager.getPoints(id)) {
            if (days.contains(point.getDay())) {
                points.add(point);
            }
        }

        // XXX writes the zone offset: Z in UTC, and a form like +02:00 otherwise.
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        timeFormat.setTimeZone(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
        TravelManager.Travel travel = travelManager.getTravelById(id);
        Logger.v(Tag, "Export " + points.size() + " points to " + file, false);
        try (Writer writer = new FileWriter(file)) {
            // The header's only placeholder takes the HTML-escaped travel name. An id with no
            // travel gives an empty name.
            writer.write(String.format(FORMATS[type][1], TextUtils.htmlEncode(travel == null ? "" : travel.getName())));
            for (int i = 0; i < points.size() && !stopped; i++) {
                TravelManager.TravelPoint point = points.get(i);
                // Locale.US keeps a dot as the decimal mark in %.6f in any device language. The
                // KML template uses the arguments as lon,lat because of its %2$ before %1$ order.
                writer.write(String.format(Locale.US, FORMATS[type][2], point.getLatitude(), point.getLongitude(),
                        timeFormat.format(new Date(point.getTime())), TextUtils.htmlEncode(point.getNamePoint()),
                        TextUtils.htmlEncode(point.getDescPoint())));
                // Progress is the share of points done before this one, by integer division. For
                // 200 points, i = 99 posts 49 with currentPoint 100.
                postProgress(Math.min(99, i * 100 / points.size()), fileName, i + 1, points.size());
            }
            writer.write(FORMATS[type][3]);
        } catch (IOException e) {
            Logger.v(Tag, "Export failed: " + e.getMessage(), true);
            stopped = true;
        }

        // The try-with-resources block has closed the writer by here, so the partial file is
        // deleted after it is closed.
        if (stopped) {
            file.delete();
            // -1 tells observers that the export was stopped or failed.
            postProgress(-1, fileName, 0, points.size());
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        } else {
            postProgress(100, fileName, points.size(), points.size());
            // The notification stays after the service ends and says the export is complete.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification(
                    getString(R.string.export_track_process_completed_hint, fileName), false).build());
        }
        // Runs on the export thread, and ends the service whether the export finished, stopped or
        // failed.
        stopSelf();
    }

    /**
     * Uses postValue because it is called off the main thread. Values posted in quick succession
     * can collapse, so observers may see only the latest.
     */
    private void postProgress(int progress, String fileName, int currentPoint, int pointsCount) {
        App_Application.getInstance().getExportProgress().postValue(
                new ExportProgress(progress, fileName, currentPoint, pointsCount));
    }
}
