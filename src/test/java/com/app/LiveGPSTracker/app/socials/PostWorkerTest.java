/*
 * Runs the posting worker against the in-memory VK manager. setUp resets process state, marks the
 * active network as validated and writes a three-byte p.jpg into the current travel's folder.
 * postToVk queues one SocialsApi.post per point with a single VK link, waits for a succeeded run
 * of the unique work "post_worker", checks that the publish broadcast was sent, and returns only
 * the wall posts added during the call. The tests check photo attachments and coordinates on each
 * post, and that a missing image file gives no post and leaves the stored post id at 0.
 */
package com.app.LiveGPSTracker.app.socials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.TestData;
import com.app.LiveGPSTracker.app.TravelManager;
import com.app.LiveGPSTracker.app.socials.linkclasses.SocialLink;
import com.vk.api.sdk.VK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PostWorkerTest {
    private App_Application app;
    private File image;
    private int travelId;

    @Before
    public void setUp() throws Exception {
        TestData.resetProcessState();
        app = App_Application.getInstance();
        // WorkManager runs network work only on a validated network.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's shadows set the capabilities of the active network; without VALIDATED the
        // work would not run and waitFor would time out.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        TravelManager travelManager = app.getTravelManager();
        travelId = travelManager.getCurrentTravel().getId();
        // The file is named p.jpg to match the image column of the points the tests insert.
        image = new File(travelManager.getTravelPath(travelId), "p.jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
    }

    /** Posts the points to VK through the worker and returns the wall posts it made. */
    private List<Map<String, String>> postToVk(int... pointIds) throws Exception {
        // The VK manager is held in a static field, so the count is taken first and only the posts
        // added after it are returned.
        int before = VK.getApiManager().getWallPosts().size();
        for (int pointId : pointIds) {
            SocialsApi.post(app, "Point " + pointId, "Seen", image.getPath(),
                    Collections.singletonList(new SocialLink(SocialsApi.VK, "VK")), travelId, pointId, true, 0);
        }
        // Any info in SUCCEEDED state ends the wait, so this holds even when several posts were
        // queued under the same unique name.
        TestData.waitFor(() -> WorkManager.getInstance(app).getWorkInfosForUniqueWork("post_worker").get()
                .stream().anyMatch(info -> info.getState() == WorkInfo.State.SUCCEEDED));
        // Robolectric records every broadcast the application sends; the worker must have sent
        // PUBLISH_POINT_INTENT.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> PostWorker.PUBLISH_POINT_INTENT.equals(i.getAction())));
        List<Map<String, String>> wall = VK.getApiManager().getWallPosts();
        // getWallPosts returns a copy, so this sublist does not change if more posts come in
        // later.
        return wall.subList(before, wall.size());
    }

    @Test
    public void postsPointsWithPhotoAndCoordinates() throws Exception {
        int moscow = TestData.addPoint(1, 55.75, 37.61, 1000, "Red square", "Seen", "p.jpg", 0);
        int equator = TestData.addPoint(1, 0, 37.61, 2000, "Equator", "", "p.jpg", 0);
        List<Map<String, String>> wall = postToVk(moscow, equator);
        assertEquals(2, wall.size());
        for (Map<String, String> post : wall) {
            // The pattern expects owner 1, which the VK manager's photos.saveWallPhoto returns as
            // owner_id, then a numeric photo id.
            assertTrue(post.get("attachments").matches("photo1_\\d+"));
            // The message is the title, a newline and the description, which picks out the Moscow
            // post; the other point has latitude 0, and its post is expected to carry no lat key.
            if (post.get("message").equals("Point " + moscow + "\nSeen")) {
                assertEquals("55.75", post.get("lat"));
                assertEquals("37.61", post.get("long"));
            } else {
                assertFalse(post.containsKey("lat"));
            }
        }
        // After a successful run each saved post holds the positive post id that wall.post
        // returned.
        for (SocialsApi.PostPhoto postPhoto : SocialsApi.loadPosts(app)) {
            assertTrue(postPhoto.getSelectedLinks().get(0).getPostId() > 0);
        }
    }

    @Test
    public void failedUploadPostsNothing() throws Exception {
        int point = TestData.addPoint(1, 55.75, 37.61, 1000, "Red square", "Seen", "p.jpg", 0);
        // Deleting the image makes the upload's file read fail.
        assertTrue(image.delete());
        // postToVk still waits for SUCCEEDED, so the run is expected to finish successfully with
        // no wall post.
        assertEquals(0, postToVk(point).size());
        // The stored post id stays at 0, the value it has before anything is published.
        assertEquals(0, SocialsApi.loadPosts(app).get(0).getSelectedLinks().get(0).getPostId());
    }
}
