/*
 * Starts the launcher activity that the package manager reports for a fresh install, flattens the
 * visible text of its view tree with print, and checks the first lines. It then clicks the export
 * and statistics buttons and checks which activity each one starts. Last, it inserts a point
 * through TestData, builds MainActivity again and clicks the first list row to bring up a
 * PublishFragment.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.socials.PublishFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the manifest's launcher on a fresh install and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsCurrentTravelAndOpensItsScreens() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.app.LiveGPSTracker");
        // The activity class is resolved by reflection from the launch intent's component, so the
        // test follows whichever activity the manifest marks as launcher; setup() drives it
        // through create, start and resume.
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        StringBuilder screen = new StringBuilder();
        print(main.getWindow().getDecorView(), screen);
        System.out.println("Launcher screen:\n" + screen);
        // print puts buttons in brackets, so this expects a title text followed by two buttons, in
        // view-tree order.
        assertTrue(screen.toString().startsWith("My travel\n[Export]\n[Send statistics]"));

        main.findViewById(R.id.export_button).performClick();
        Intent export = shadowOf(main).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());
        // The export intent must carry the current travel's id under "id"; a missing extra reads
        // as the default 0 and fails unless the id is 0.
        assertEquals(App_Application.getInstance().getTravelManager().getCurrentTravel().getId(), export.getIntExtra("id", 0));
        main.findViewById(R.id.stat_button).performClick();
        assertEquals(SendStatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        TestData.addPoint(1, 55.75, 37.61, 1700000000000L, "Red square", "", "", 0);
        // A new activity is built after the insert, so its list is created with the point already
        // in the database.
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf((ListView) main.findViewById(R.id.points_list)).performItemClick(0);
        // Running the main looper's pending tasks lets the fragment transaction started by the
        // click complete before the container is queried.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((AppCompatActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.publish_container) instanceof PublishFragment);
    }

    private static void print(View view, StringBuilder screen) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews with non-empty text are printed; a Button (a TextView subclass) prints as
        // "[Export]", any other as its plain text, one per line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append(view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]"
                    : ((TextView) view).getText()).append('\n');
        }
        // Children are visited depth first in child order, so the text follows the layout's order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), screen);
        }
    }
}
