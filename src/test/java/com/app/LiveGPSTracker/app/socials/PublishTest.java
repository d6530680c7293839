/*
 * Drives the publish screen of a point through the UI. setUp resets process state, writes p.jpg
 * for the current travel and inserts two points, one whose image exists and one naming gone.jpg,
 * which is never written. open builds MainActivity, clicks a list row and waits for the
 * SocialViewModel's post data, and publish checks link rows and presses save. The first test
 * enables VK and Instagram on the settings screen, publishes to both through the Instagram share
 * and the worker, and publishes again. The second test sets the links directly, publishes to
 * Instagram alone and tries the point with the missing image.
 */
package com.app.LiveGPSTracker.app.socials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.MainActivity;
import com.app.LiveGPSTracker.app.TestData;
import com.app.LiveGPSTracker.app.TravelManager;
import com.app.LiveGPSTracker.app.socials.linkclasses.SocialLink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PublishTest {
    private App_Application app;
    private MainActivity main;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestData.resetProcessState();
        app = App_Application.getInstance();
        TravelManager travelManager = app.getTravelManager();
        Files.write(new File(travelManager.getTravelPath(travelManager.getCurrentTravel().getId()), "p.jpg").toPath(), new byte[]{1, 2, 3});
        TestData.addPoint(1, 55.75, 37.61, 1000, "Red square", "Moscow", "p.jpg", 0);
        // This point names an image file that never exists;
        // instagramAloneNeedsNoWorkerAndMissingImageIsRefused opens it as row 1.
        TestData.addPoint(1, 55.75, 37.61, 2000, "Lost", "", "gone.jpg", 0);
    }

    /** Opens the point's publish screen from the launcher. */
    private void open(int point) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf((ListView) main.findViewById(R.id.points_list)).performItemClick(point);
        shadowOf(Looper.getMainLooper()).idle();
        PublishFragment fragment = (PublishFragment) main.getSupportFragmentManager().findFragmentById(R.id.publish_container);
        // Polls until the view model's post data holds a value, because publish and the assertions
        // read the screen built from it.
        TestData.waitFor(() -> new ViewModelProvider(fragment).get(SocialViewModel.class).getPostPhotoData().getValue() != null);
    }

    /** Checks the links at the given rows and presses publish. */
    private void publish(int... rows) {
        RecyclerView links = main.findViewById(R.id.socials_recycler_view);
        // RecyclerView creates view holders only during measure and layout; without them
        // findViewHolderForAdapterPosition returns null and the cast below throws.
        links.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        links.layout(0, 0, 1000, 1000);
        for (int row : rows) {
            ((CheckBox) links.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.social_check)).setChecked(true);
        }
        main.findViewById(R.id.btn_point_save).performClick();
    }

    private static int postId(SocialsApi.PostPhoto postPhoto, int socialId) {
        // The lookup passes an empty name, so it finds the link only if SocialLink equality
        // ignores the name; an index of -1 makes get throw.
        return postPhoto.getSelectedLinks().get(postPhoto.getSelectedLinks().indexOf(new SocialLink(socialId, ""))).getPostId();
    }

    private WorkInfo.State workState() throws Exception {
        // Reads the first info of the unique work; if no work was ever queued the list is empty
        // and get(0) throws.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("post_worker").get().get(0).getState();
    }

    @Test
    public void publishesToVkAndInstagram() throws Exception {
        open(0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings_button).getVisibility());
        main.findViewById(R.id.settings_button).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        SocialsActivity socials = Robolectric.buildActivity(SocialsActivity.class, settings).setup().get();
        ((CompoundButton) socials.findViewById(R.id.vk_switch)).setChecked(true);
        ((CompoundButton) socials.findViewById(R.id.instagram_switch)).setChecked(true);
        // The settings screen is closed with RESULT_CANCELED, yet the next line expects two links,
        // so the list is expected to reload whatever the result code.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.socials_recycler_view)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_point_save).getVisibility());

        publish(0, 1);
        List<SocialsApi.PostPhoto> posts = SocialsApi.loadPosts(app);
        assertEquals(1, posts.size());
        assertEquals(2, posts.get(0).getSelectedLinks().size());
        // Publishing with Instagram selected starts a share aimed at the Instagram package, with
        // the image as EXTRA_STREAM.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals("com.instagram.android", share.getPackage());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        shadowOf(main).receiveResult(share, Activity.RESULT_OK, null);
        // After the share returns OK, the Instagram link's post id is expected to become -1.
        TestData.waitFor(() -> postId(SocialsApi.loadPosts(app).get(0), SocialsApi.INSTAGRAM) == -1);
        // No validated network is set up in this class, so the VK work is expected to remain
        // ENQUEUED rather than run.
        assertEquals(WorkInfo.State.ENQUEUED, workState());
        assertEquals("Publishing has started", ShadowToast.getTextOfLatestToast());
        // The save button stays disabled while publishing is under way.
        assertFalse(main.findViewById(R.id.btn_point_save).isEnabled());
        // Still enabled by the worker's broadcast after a pause.
        controller.pause().resume();
        // The test sends the worker's broadcast itself instead of running the worker.
        app.sendBroadcast(new Intent(PostWorker.PUBLISH_POINT_INTENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.btn_point_save).isEnabled());

        // Publishing VK again on this point makes no new post; the existing one is sent again.
        posts = SocialsApi.loadPosts(app);
        // sendNow is cleared and saved first, so the next assertion proves that publishing again
        // set it back to true.
        posts.get(0).setSendNow(false);
        SocialsApi.save(app, posts.get(0));
        open(0);
        publish(0);
        posts = SocialsApi.loadPosts(app);
        // Still one record: publishing again to the same point reuses the existing post instead of
        // adding one.
        assertEquals(1, posts.size());
        assertTrue(posts.get(0).isSendNow());
        assertEquals(WorkInfo.State.ENQUEUED, workState());
    }

    @Test
    public void instagramAloneNeedsNoWorkerAndMissingImageIsRefused() throws Exception {
        // The links are stored directly rather than through the settings screen; row 1 is the
        // Instagram link.
        SocialsApi.setSocialLinks(app, Arrays.asList(new SocialLink(1, "VK"), new SocialLink(3, "Instagram")));
        open(0);
        publish(1);
        // Accepts the share that publish started.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        // With no VK link selected, the queued work is expected to be cancelled instead of run.
        TestData.waitFor(() -> workState() == WorkInfo.State.CANCELLED);

        // Row 1 is the point whose image file, gone.jpg, was never written.
        open(1);
        publish(0);
        assertEquals("The point's image file is missing", ShadowToast.getTextOfLatestToast());
        // The refused publish adds no post record, so only the earlier one remains.
        assertEquals(1, SocialsApi.loadPosts(app).size());
    }
}
