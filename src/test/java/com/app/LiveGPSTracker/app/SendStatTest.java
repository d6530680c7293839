/*
 * Robolectric tests of SendStatActivity on six points of one day, in UTC. The first test opens the
 * activity with a status and a time, then checks the status line, the counters and the log button.
 * The second opens it without extras after giving the travel a site id, and expects the dialog's
 * negative button to finish the activity with a sync request and the newer site id.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;

import static com.app.LiveGPSTracker.app.TestData.text;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SendStatTest {
    private TravelManager travelManager;

    @Before
    public void setUp() {
        // UTC fixes the formatted time shown after the status.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        travelManager = App_Application.getInstance().getTravelManager();
        TestData.addPoint(1, 55, 37, 1, "a", "", "", 1);
        TestData.addPoint(1, 55, 37, 2, "b", "", "", 1);
        TestData.addPoint(1, 55, 37, 3, "c", "text", "", 2);
        TestData.addPoint(1, 55, 37, 4, "d", "", "d.jpg", 2);
        TestData.addPoint(1, 55, 37, 5, "e", "", "", 0);
        // Two points each carry a last argument of 1, 2 and 0, with some having text or an image,
        // so the counters below differ.
        TestData.addPoint(1, 55, 37, 6, "f", "", "f.jpg", 0);
    }

    private static SendStatActivity open(String status) {
        // The extra keys are the ones the activity reads, spelling included.
        Intent intent = new Intent().putExtra("status", status).putExtra("timemillies", 1700000000000L);
        return Robolectric.buildActivity(SendStatActivity.class, intent).setup().get();
    }

    @Test
    public void showsSendStatistics() {
        SendStatActivity activity = open("Sent");
        assertEquals("Sent 14.11.2023 22:13:20", text(activity, R.id.send_current));
        assertEquals("2", text(activity, R.id.current_point));
        int[] ids = {R.id.send_total, R.id.send_point, R.id.point_text, R.id.point_photo, R.id.nosend_point, R.id.nosend_text, R.id.nosend_photo};
        StringBuilder totals = new StringBuilder();
        for (int id : ids) {
            totals.append(text(activity, id));
        }
        // Seven single-digit values joined in field order: 2, 4, 1, 1, 2, 0, 1.
        assertEquals("2411201", totals.toString());

        // Other statuses change the display: the no-new-data status shows 0 points, and the error
        // status adds a hint to retry.
        assertEquals("0", text(open("No new data to send"), R.id.current_point));
        assertTrue(text(open("Send error"), R.id.send_current).endsWith(" Check the network and try again."));

        activity.findViewById(R.id.log_button).performClick();
        // The log button must open LogListActivity.
        assertEquals(LogListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resendsTravelDeletedOnServer() {
        travelManager.getCurrentTravel().setSiteId(5);
        travelManager.updateLocalTravel(travelManager.getCurrentTravel());
        // commit writes at once, so the activity reads 42 when it starts.
        PreferenceManager.getDefaultSharedPreferences(App_Application.getInstance()).edit().putInt("last_site_id", 42).commit();

        // Started without extras; the alert it raises is the path under test.
        SendStatActivity activity = Robolectric.buildActivity(SendStatActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles the main looper so that work posted by the click runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("needsync", false));
        // The travel's site id 5 is replaced by the stored last_site_id of 42.
        assertEquals(42, travelManager.getTravelById(travelManager.getCurrentTravel().getId()).getSiteId());
    }
}
