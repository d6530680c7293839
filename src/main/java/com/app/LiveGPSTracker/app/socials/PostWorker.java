/*
 * WorkManager job that walks the posts from SocialsApi.loadPosts and skips those not marked to
 * send now. For each selected VK link with post id 0, it posts the text and photo with the point's
 * coordinates through the VK SDK. After each successful post the whole PostPhoto is saved, so the
 * new post id persists. A failed post is logged and its link stays at 0. The job then broadcasts
 * PUBLISH_POINT_INTENT within the app and reports success.
 */
package com.app.LiveGPSTracker.app.socials;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.TravelManager;
import com.app.LiveGPSTracker.app.socials.linkclasses.SocialLink;
import com.lib.logger.Logger;
import com.vk.api.sdk.VK;

import java.util.Collections;

/**
 * Posts each unpublished VK link of every send-now post to the VK wall, stores the returned post
 * id, then broadcasts PUBLISH_POINT_INTENT within the app.
 */
public class PostWorker extends Worker {
    public static final String PUBLISH_POINT_INTENT = "com.app.LiveGPSTracker.PUBLISH_POINT";
    private final String Tag = getClass().getName();

    public PostWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        TravelManager travelManager = App_Application.getInstance().getTravelManager();
        for (SocialsApi.PostPhoto postPhoto : SocialsApi.loadPosts(context)) {
            if (!postPhoto.isSendNow()) {
                continue;
            }
            for (SocialLink link : postPhoto.getSelectedLinks()) {
                // A non-zero post id marks a link as already handled, so later runs do not post it
                // again.
                if (link.getSocialId() != SocialsApi.VK || link.getPostId() != 0) {
                    continue;
                }
                // The coordinates stay 0, 0 when the point id is not among the travel's points.
                double latitude = 0;
                double longitude = 0;
                for (TravelManager.TravelPoint point : travelManager.getPoints(postPhoto.getTravelId())) {
                    if (point.getId() == postPhoto.getPointId()) {
                        latitude = point.getLatitude();
                        longitude = point.getLongitude();
                    }
                }
                try {
                    // Puts name and description on separate lines and trims the result, so an
                    // empty name leaves only the description.
                    String message = (postPhoto.getName() + "\n" + postPhoto.getDescription()).trim();
                    // Blocks this worker thread until VK answers, and stores the returned value as
                    // the link's post id.
                    link.setPostId(VK.executeSync(new VKWallPostCommand(message,
                            Collections.singletonList(new SocialsApi.Photo(postPhoto.getImagePath(), postPhoto.getDescription())),
                            latitude, longitude)));
                    SocialsApi.save(context, postPhoto);
                } catch (Exception e) {
                    Logger.v(Tag, "VK post failed: " + e.getMessage(), true);
                }
            }
        }
        // setPackage keeps the broadcast inside the app. It is sent even when nothing was posted.
        context.sendBroadcast(new Intent(PUBLISH_POINT_INTENT).setPackage(context.getPackageName()));
        return Result.success();
    }
}
