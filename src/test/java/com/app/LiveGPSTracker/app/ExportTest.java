/*
 * Robolectric tests of ExportActivity and ExportService on one travel of five points over two
 * days. Each test drives the activity's dialogs, builds the service from the intent the activity
 * sent, and waits on the app's export progress LiveData, whose values setUp collects. The tests
 * cover the GPX and KML output, the completion sheet and its notification, choices kept over
 * recreation, and stopping a running export.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.app.LiveGPSTracker.app.TestData.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.LiveGPSTracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private App_Application app;
    private int id;
    /**
     * Every non-null progress value, in order of arrival; the tests wait for 100 as completion and
     * -1 as a stop.
     */
    private final List<Integer> progress = new ArrayList<>();

    @Before
    public void setUp() {
        // A fixed zone makes the local times checked in the KML the same on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        app = App_Application.getInstance();
        id = app.getTravelManager().getCurrentTravel().getId();
        // Day 2's points come first in the table; the file must follow time order.
        TestData.addPoint(2, 55.4, 37.4, 1700000400000L, "D", "", "", 0);
        TestData.addPoint(2, 55.5, 37.5, 1700000500000L, "E", "", "", 0);
        for (int i = 0; i < 3; i++) {
            // Adds day 1 points P0, P1 and P2 at 100000, 200000 and 300000 ms past the base time,
            // all before D at 400000 and E at 500000, so time order gives P0P1P2DE.
            TestData.addPoint(1, 55.1 + i / 10.0, 37.1, 1700000100000L + i * 100000L, "P" + i, "", "", 0);
        }
        // observeForever needs no lifecycle owner, so values are caught while the test thread
        // drives the activity.
        app.getExportProgress().observeForever(p -> { if (p != null) progress.add(p.progress); });
    }

    private ActivityController<ExportActivity> open() {
        Intent intent = new Intent(app, ExportActivity.class).putExtra("id", id).putExtra("name", "My travel");
        // setup runs the activity through create, start and resume, so its views can be clicked.
        return Robolectric.buildActivity(ExportActivity.class, intent).setup();
    }

    private ServiceController<ExportService> runExport(ExportActivity activity) {
        activity.findViewById(R.id.export_button).performClick();
        // Robolectric records a started service without running it, so the test builds the service
        // from that intent and delivers the start itself, with start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(ExportService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void exportsChosenDaysToGpxAndKml() throws Exception {
        ExportActivity activity = open().get();
        assertEquals("travel_" + id, text(activity, R.id.filename_text));
        assertEquals(app.getTravelManager().getTravelPath(id), text(activity, R.id.dir_text));
        // These are the defaults before any choice: file name travel_<id>, the travel's folder,
        // and one day.
        assertEquals("Days selected: 1", text(activity, R.id.day_text));

        activity.findViewById(R.id.file_layout).performClick();
        Dialog fileDialog = ShadowDialog.getLatestDialog();
        EditText name = fileDialog.findViewById(R.id.group_edit_name);
        name.setText("");
        fileDialog.findViewById(R.id.name_sett_button).performClick();
        // An empty name is refused, and the dialog stays open.
        assertTrue(fileDialog.isShowing());
        name.setText("my \"trip\"");
        fileDialog.findViewById(R.id.name_sett_button).performClick();
        // The quotes are dropped from the name, which gives "my trip".
        assertEquals("my trip", text(activity, R.id.filename_text));

        // Day 2 is listed first; toggling it off and back, then all, selects both days.
        activity.findViewById(R.id.day_layout).performClick();
        Dialog days = ShadowDialog.getLatestDialog();
        ListView list = days.findViewById(R.id.list_dlg);
        assertEquals("Day 2", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        days.findViewById(R.id.select).performClick();
        days.findViewById(R.id.apply_btn_dlg).performClick();
        // Toggling Day 2 and then selecting all leaves both days chosen.
        assertEquals("Days selected: 2", text(activity, R.id.day_text));

        runExport(activity);
        TestData.waitFor(() -> progress.contains(100));
        String gpx = new String(Files.readAllBytes(new File(app.getTravelManager().getTravelPath(id), "my trip.gpx").toPath()));
        // Captures each point name that is followed by its desc tag, which gives the order of the
        // points in the file.
        Matcher names = Pattern.compile("<name>(\\w+)</name><desc>").matcher(gpx);
        StringBuilder order = new StringBuilder();
        while (names.find()) {
            order.append(names.group(1));
        }
        assertEquals("P0P1P2DE", order.toString());
        // P0's time is written in UTC with a Z suffix; the KML check later shows the same instant
        // three hours ahead, with +03:00.
        assertTrue(gpx.contains("<time>2023-11-14T22:15:00Z</time><name>P0"));

        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) sheet.findViewById(R.id.group_title_text)).getText().toString().endsWith("my trip.gpx is complete"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1000 reports completion, and closing the sheet must remove it.
        assertTrue(shadowOf(notifications).getNotification(1000).extras.getCharSequence("android.text").toString().contains("complete"));
        sheet.findViewById(R.id.close_bottom_button).performClick();
        assertNull(shadowOf(notifications).getNotification(1000));

        ((Spinner) activity.findViewById(R.id.type_spinner)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.utc_type_spinner)).setSelection(1);
        // Cleared so that the wait below sees only the second export's 100.
        progress.clear();
        runExport(activity);
        TestData.waitFor(() -> progress.contains(100));
        String kml = new String(Files.readAllBytes(new File(app.getTravelManager().getTravelPath(id), "my trip.kml").toPath()));
        // The number of pieces minus one is the number of placemarks, one per point: 5.
        assertEquals(5, kml.split("<Placemark>").length - 1);
        // With the second time option, the same instant is written as local time in the +03:00
        // zone set in setUp.
        assertTrue(kml.contains("<when>2023-11-15T01:15:00+03:00</when><"));
    }

    @Test
    public void keepsChoicesWhenRecreatedAndNeedsADay() {
        ActivityController<ExportActivity> controller = open();
        ExportActivity activity = controller.get();
        ((Spinner) activity.findViewById(R.id.type_spinner)).setSelection(1);
        activity.findViewById(R.id.day_layout).performClick();
        Dialog days = ShadowDialog.getLatestDialog();
        days.findViewById(R.id.unselect).performClick();
        days.findViewById(R.id.apply_btn_dlg).performClick();

        // recreate destroys and rebuilds the activity, so the checks below read the restored KML
        // type and the empty day choice.
        activity = controller.recreate().get();
        assertEquals("Days selected: 0", text(activity, R.id.day_text));
        assertEquals(1, ((Spinner) activity.findViewById(R.id.type_spinner)).getSelectedItemPosition());
        activity.findViewById(R.id.export_button).performClick();
        // With no day chosen, export only shows a toast and starts no service.
        assertEquals("Select at least one day", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopEndsTheExport() throws Exception {
        ExportActivity activity = open().get();
        ServiceController<ExportService> service;
        // An earlier export's completion must not reach the new sheet.
        app.getExportProgress().setValue(new ExportService.ExportProgress(100, "old.gpx", 1, 1));
        // Cleared so that the 100 set just above is not counted.
        progress.clear();
        // The export thread logs before it writes, so holding the Logger's lock keeps it waiting
        // until the stop has arrived.
        synchronized (com.lib.logger.Logger.class) {
            service = runExport(activity);
            // The sheet shows a stop button while the export runs.
            assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.stop_bottom_button).isShown());
            // The stop arrives as a second start command carrying the action the service checks,
            // with start id 2.
            service.withIntent(new Intent(app, ExportService.class).setAction("stop_service_action")).startCommand(0, 2);
        }
        TestData.waitFor(() -> progress.contains(-1));
        // Stopping means no completion, no file under the default name, and a service that stopped
        // itself.
        assertFalse(progress.contains(100));
        assertFalse(new File(app.getTravelManager().getTravelPath(id), "travel_" + id + ".gpx").exists());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
