/*
 * Keeps the chosen social links as JSON in default shared preferences. Each post is stored as its
 * own JSON file, named by a random UUID, in the posts folder under the app's files dir. post saves
 * a new file and enqueues the unique post worker. openInstagramDialog and openFacebookDialog then
 * hand the image to those apps in turn. writeToPublishDb records the outcome on the post's link
 * and saves the post again.
 */
package com.app.LiveGPSTracker.app.socials;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.FileProvider;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.app.LiveGPSTracker.app.Commons;
import com.app.LiveGPSTracker.app.socials.linkclasses.SocialLink;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The social links chosen in SocialsActivity and the posts of points to them. Each post is one
 * JSON file in the post folder; VK links are posted by PostWorker, Instagram and Facebook through
 * their apps.
 */
public class SocialsApi {
    private static final String Tag = "SocialsApi";
    public static final int VK = 1;
    public static final int INSTAGRAM = 3;
    public static final int FACEBOOK = 4;
    /**
     * Work is enqueued and cancelled under this single unique name, so at most one post worker is
     * queued or running at a time.
     */
    private static final String WORK_NAME = "post_worker";
    /**
     * One Gson serves the links, the post files and their reads, and it maps fields by reflection.
     * Renaming a field of PostPhoto or SocialLink changes the stored JSON, and older files then
     * read back with that field left at its default.
     */
    private static final Gson gson = new Gson();

    public static class PostPhoto {
        private final String fileName;
        private final int travelId;
        private final int pointId;
        private final String name;
        private final String description;
        private final String imagePath;
        private final List<SocialLink> selectedLinks;
        private boolean sendNow;

        PostPhoto(String name, String description, String imagePath, List<SocialLink> selectedLinks,
                  int travelId, int pointId, boolean sendNow) {
            // fileName is serialized with the post, so a copy read back from disk keeps its name
            // and save overwrites the same file rather than adding one. The ".json" ending is what
            // loadPosts filters on.
            this.fileName = "post_" + UUID.randomUUID() + ".json";
            this.name = name;
            this.description = description;
            this.imagePath = imagePath;
            // Only the list is new; it holds the caller's SocialLink objects. So setPostId on them
            // in writeToPublishDb also shows in the list the caller passed in.
            this.selectedLinks = new ArrayList<>(selectedLinks);
            this.travelId = travelId;
            this.pointId = pointId;
            this.sendNow = sendNow;
        }

        public int getTravelId() { return travelId; }
        public int getPointId() { return pointId; }
        public String getName() { return name; }
        public String getDescription() { return description; }
        public String getImagePath() { return imagePath; }
        public List<SocialLink> getSelectedLinks() { return selectedLinks; }
        public boolean isSendNow() { return sendNow; }
        public void setSendNow(boolean sendNow) { this.sendNow = sendNow; }
    }

    /** What the Instagram share's result callback needs to go on to Facebook or to the write. */
    public static class FacebookData {
        public final PostPhoto postPhoto;
        public final List<SocialLink> selectedLinks;
        /**
         * Whether the activity should finish once the last write is done.
         */
        public final boolean needFinish;

        FacebookData(PostPhoto postPhoto, List<SocialLink> selectedLinks, boolean needFinish) {
            this.postPhoto = postPhoto;
            this.selectedLinks = selectedLinks;
            this.needFinish = needFinish;
        }
    }

    public static class Photo {
        private final String path;
        private final String description;

        public Photo(String path, String description) {
            this.path = path;
            this.description = description;
        }

        public String getPath() { return path; }
        public String getDescription() { return description; }
    }

    public static class VKServerUploadInfo {
        private final String uploadUrl;

        public VKServerUploadInfo(String uploadUrl, int albumId, int userId) {
            this.uploadUrl = uploadUrl;
        }

        public String getUploadUrl() { return uploadUrl; }
    }

    public static class VKFileUploadInfo {
        private final String server;
        private final String photo;
        private final String hash;

        public VKFileUploadInfo(String server, String photo, String hash) {
            this.server = server;
            this.photo = photo;
            this.hash = hash;
        }

        public String getServer() { return server; }
        public String getPhoto() { return photo; }
        public String getHash() { return hash; }
    }

    public static class VKSaveInfo {
        private final int id;
        private final int ownerId;

        public VKSaveInfo(int id, int albumId, int ownerId) {
            this.id = id;
            this.ownerId = ownerId;
        }

        /**
         * Joins the owner and photo ids; for example, ownerId 7 and id 12 give "photo7_12".
         */
        public String getAttachment() {
            return "photo" + ownerId + "_" + id;
        }
    }

    public static ArrayList<SocialLink> getSocialLinks(Context context) {
        // With nothing stored, the default "[]" yields an empty list rather than null.
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString("social_links", "[]");
        return gson.fromJson(json, new TypeToken<ArrayList<SocialLink>>() {}.getType());
    }

    public static void setSocialLinks(Context context, List<SocialLink> links) {
        // apply writes to disk in the background, but a read right after still sees the new list
        // from the in-memory preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("social_links", gson.toJson(links)).apply();
    }

    public static String getPostFolder(Context context) {
        return new File(context.getFilesDir(), "posts").getAbsolutePath();
    }

    public static List<PostPhoto> getPostsForPoint(List<PostPhoto> posts, int travelId, int pointId) {
        List<PostPhoto> result = new ArrayList<>();
        // A null list gives an empty result instead of an exception.
        if (posts != null) {
            for (PostPhoto postPhoto : posts) {
                if (postPhoto.travelId == travelId && postPhoto.pointId == pointId) {
                    result.add(postPhoto);
                }
            }
        }
        return result;
    }

    /** Writes a new post and starts the post worker after delaySeconds. */
    public static PostPhoto post(Context context, String name, String desc, String imagePath, List<SocialLink> links,
                                 int travelId, int pointId, boolean sendNow, int delaySeconds) {
        PostPhoto postPhoto = new PostPhoto(name, desc, imagePath, links, travelId, pointId, sendNow);
        save(context, postPhoto);
        // Passing replace as true makes a pending worker give way to a new one, so its delay
        // starts again from this post.
        startPostWorker(context, Commons.getPublishMode(context), true, delaySeconds);
        return postPhoto;
    }

    public static void save(Context context, PostPhoto postPhoto) {
        File folder = new File(getPostFolder(context));
        // Creates the folder on the first save; later calls find it already there.
        folder.mkdirs();
        // Written aside and renamed, so that a reader on another thread never sees half a post.
        File temp = new File(folder, postPhoto.fileName + ".tmp");
        try (Writer writer = new FileWriter(temp)) {
            gson.toJson(postPhoto, writer);
        } catch (IOException e) {
            Logger.v(Tag, "Post is not saved: " + e.getMessage(), true);
        }
        temp.renameTo(new File(folder, postPhoto.fileName));
    }

    public static List<PostPhoto> loadPosts(Context context) {
        List<PostPhoto> posts = new ArrayList<>();
        // The filter skips the ".tmp" files that save writes first, so a half-written post is
        // never loaded.
        File[] files = new File(getPostFolder(context)).listFiles(file -> file.getName().endsWith(".json"));
        if (files != null) {
            for (File file : files) {
                // Files that fail to read come back as null and are left out of the list.
                PostPhoto postPhoto = read(file);
                if (postPhoto != null) {
                    posts.add(postPhoto);
                }
            }
        }
        return posts;
    }

    private static PostPhoto read(File file) {
        try (Reader reader = new FileReader(file)) {
            return gson.fromJson(reader, PostPhoto.class);
        } catch (IOException e) {
            Logger.v(Tag, "Post is not read: " + e.getMessage(), true);
            return null;
        }
    }

    /**
     * Launches Instagram's share of the image when an Instagram link is chosen and returns what
     * the launcher's callback needs; otherwise goes straight on to Facebook or to the write.
     */
    public static FacebookData openInstagramDialog(Activity activity, PostPhoto postPhoto, List<SocialLink> links,
                                                   boolean needFinish, ActivityResultLauncher<Intent> launcher) {
        // Without an Instagram link, the flow goes straight to Facebook. With neither link, it
        // saves the post through writeToPublishDb with a null link, which records no post id, and
        // finishes the activity if asked.
        if (getInstagramLink(links) == null) {
            if (getFacebookLink(links) != null) {
                openFacebookDialog(activity, postPhoto, links, needFinish);
            } else {
                writeToPublishDb(activity, postPhoto, null, 0, () -> {
                    if (needFinish) {
                        activity.finish();
                    }
                });
            }
            // Returning null tells the caller that no launcher result is coming.
            return null;
        }
        // The caller continues in the launcher's result callback, using the FacebookData returned
        // here.
        launcher.launch(shareIntent(activity, postPhoto, "com.instagram.android"));
        return new FacebookData(postPhoto, links, needFinish);
    }

    public static void openFacebookDialog(Activity activity, PostPhoto postPhoto, List<SocialLink> links, boolean needFinish) {
        // startActivity returns at once, so the Facebook link is marked with -1 as soon as the
        // share opens, without waiting for the user to post.
        activity.startActivity(shareIntent(activity, postPhoto, "com.facebook.katana"));
        writeToPublishDb(activity, postPhoto, getFacebookLink(links), -1, () -> {
            if (needFinish) {
                activity.finish();
            }
        });
    }

    private static Intent shareIntent(Context context, PostPhoto postPhoto, String packageName) {
        return new Intent(Intent.ACTION_SEND)
                .setType("image/*")
                .setPackage(packageName)
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileprovider", new File(postPhoto.imagePath)))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public static SocialLink getInstagramLink(List<SocialLink> links) {
        return findLink(links, INSTAGRAM);
    }

    public static SocialLink getFacebookLink(List<SocialLink> links) {
        return findLink(links, FACEBOOK);
    }

    private static SocialLink findLink(List<SocialLink> links, int socialId) {
        // Returns the first link with that social id, or null; the list itself must not be null.
        for (SocialLink link : links) {
            if (link.getSocialId() == socialId) {
                return link;
            }
        }
        return null;
    }

    /**
     * Records the link as published with postId (a null link records nothing), saves the post off
     * the main thread, then runs done on the main thread.
     */
    public static void writeToPublishDb(Activity activity, PostPhoto postPhoto, SocialLink link, int postId, Runnable done) {
        new Thread(() -> {
            // PostWorker may have saved this post meanwhile, so the link is recorded on the stored copy too.
            File file = new File(getPostFolder(activity), postPhoto.fileName);
            PostPhoto stored = file.exists() ? read(file) : null;
            // Both the in-memory post, which shares its links with the caller, and the stored copy
            // get the post id, so they agree whichever is saved. A null link matches nothing,
            // because equals checks instanceof.
            for (PostPhoto post : new PostPhoto[]{postPhoto, stored}) {
                for (int i = 0; post != null && i < post.selectedLinks.size(); i++) {
                    if (post.selectedLinks.get(i).equals(link)) {
                        post.selectedLinks.get(i).setPostId(postId);
                    }
                }
            }
            // The stored copy wins when it exists, so fields PostWorker wrote to it are kept.
            save(activity, stored != null ? stored : postPhoto);
            // done runs only after the save and on the main thread, so finishing the activity
            // there cannot interrupt the write.
            activity.runOnUiThread(done);
        }).start();
    }

    /** True when a link is chosen that only the post worker publishes. */
    public static boolean isNeedWorkerRun(List<SocialLink> links) {
        // Any VK link, or any id other than 3 or 4, makes this true; an empty list gives false.
        for (SocialLink link : links) {
            if (link.getSocialId() != INSTAGRAM && link.getSocialId() != FACEBOOK) {
                return true;
            }
        }
        return false;
    }

    /** Publish mode 1 waits for Wi-Fi, 0 for any network. */
    public static void startPostWorker(Context context, int publishMode, boolean replace, int delaySeconds) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PostWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(
                        publishMode == 1 ? NetworkType.UNMETERED : NetworkType.CONNECTED).build())
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .build();
        // With replace, a queued worker is cancelled and this one takes its place. Otherwise an
        // existing worker stays and this request is dropped.
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME,
                replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP, request);
    }

    public static void deletePostWorker(Context context) {
        // Cancels whatever worker is queued or running under the shared unique name.
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }
}
