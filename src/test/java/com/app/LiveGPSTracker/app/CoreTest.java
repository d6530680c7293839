/*
 * Robolectric tests of the app core, run through the live App_Application. The first adds three
 * points, then checks the travel's child count and its image file lookup. The second checks that
 * the export service is not running, and that a line logged through Logger is the last one
 * LogListActivity lists.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.app.LiveGPSTracker.R;
import com.lib.logger.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    @Test
    public void countsDaysAndFindsImageFiles() throws Exception {
        TravelManager travelManager = App_Application.getInstance().getTravelManager();
        TravelManager.Travel travel = travelManager.getCurrentTravel();
        // Adds one point on each of days 3, 2 and 1, at times of 3000, 2000 and 1000 ms.
        for (int day = 3; day >= 1; day--) {
            TestData.addPoint(day, 55, 37, day * 1000L, "P" + day, "", "", 0);
        }
        assertEquals(3, travelManager.getChildCountById(travel.getId()));

        File image = new File(travelManager.getTravelPath(travel.getId()), "a.jpg");
        assertTrue(image.createNewFile());
        assertEquals(image, travelManager.getImageFile(travel, "a.jpg"));
        // A missing file, an empty name and a null travel each give null rather than throwing.
        assertNull(travelManager.getImageFile(travel, "b.jpg"));
        assertNull(travelManager.getImageFile(travel, ""));
        assertNull(travelManager.getImageFile(null, "a.jpg"));
    }

    @Test
    public void seesNoExportRunningAndShowsLoggedLines() {
        App_Application app = App_Application.getInstance();
        String service = ExportService.class.getName();
        assertFalse(ServiceManagerImpl.isServiceRunning(app, app.getPackageName(), service));

        Logger.v("CoreTest", "a logged line", false);
        ListAdapter lines = ((ListView) Robolectric.setupActivity(LogListActivity.class).findViewById(R.id.list)).getAdapter();
        // The list item ends with "V CoreTest: a logged line" after its date, the form Logger.v
        // writes, so only the suffix is compared.
        assertTrue(lines.getItem(lines.getCount() - 1).toString().endsWith("V CoreTest: a logged line"));
    }
}
