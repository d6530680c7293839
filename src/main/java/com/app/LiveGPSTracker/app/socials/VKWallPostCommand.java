/*
 * Publishes a post to a VK wall through the VK SDK and returns the new post id. Constructors only
 * fix the message, photos, owner, flags and coordinates, and all network calls happen in
 * onExecute. If there are photos, onExecute asks once for the wall upload server, then uploads and
 * saves each photo in turn and joins the returned attachment strings with commas before calling
 * wall.post. Four small parsers turn each JSON response into SocialsApi value objects and wrap a
 * JSONException in VKApiIllegalResponseException.
 */
package com.app.LiveGPSTracker.app.socials;

import android.net.Uri;

import com.lib.logger.Logger;
import com.vk.api.sdk.VKApiJSONResponseParser;
import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKHttpPostCall;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class VKWallPostCommand extends ApiCommand<Integer> {
    private final String Tag = getClass().getName();
    /**
     * Must not be null: onExecute calls isEmpty on it.
     */
    private final List<SocialsApi.Photo> photos;
    private final String message;
    /**
     * 0 means no owner_id argument is sent, so the API's default owner applies.
     */
    private final long ownerId;
    private final boolean friendsOnly;
    private final boolean fromGroup;
    /**
     * Retries applied to each photo upload POST.
     */
    private final int RETRY_COUNT = 3;
    /**
     * Coordinates are sent only when both are nonzero. For example, latitude 0 with longitude 30
     * posts without a location.
     */
    private double latitude = 0;
    private double longitude = 0;

    /**
     * Constructors without coordinate parameters leave both at 0, so their posts carry no
     * location.
     */
    public VKWallPostCommand(String message, List<SocialsApi.Photo> photos) {
        this.message = message;
        this.photos = photos;
        this.ownerId = 0L;
        this.friendsOnly = false;
        this.fromGroup = false;
    }

    public VKWallPostCommand(String message, List<SocialsApi.Photo> photos, double latitude, double longitude) {
        this.message = message;
        this.photos = photos;
        this.ownerId = 0L;
        this.friendsOnly = false;
        this.fromGroup = false;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public VKWallPostCommand(String message, List<SocialsApi.Photo> photos, long ownerId) {
        this.message = message;
        this.photos = photos;
        this.ownerId = ownerId;
        this.friendsOnly = false;
        this.fromGroup = false;
    }

    public VKWallPostCommand(String message, List<SocialsApi.Photo> photos, long ownerId, double latitude, double longitude) {
        this.message = message;
        this.photos = photos;
        this.ownerId = ownerId;
        this.friendsOnly = false;
        this.fromGroup = false;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public VKWallPostCommand(String message, List<SocialsApi.Photo> photos, long ownerId, boolean friendsOnly) {
        this.message = message;
        this.photos = photos;
        this.ownerId = ownerId;
        this.friendsOnly = friendsOnly;
        this.fromGroup = false;
    }

    public VKWallPostCommand(String message, List<SocialsApi.Photo> photos, long ownerId, boolean friendsOnly, boolean fromGroup) {
        this.message = message;
        this.photos = photos;
        this.ownerId = ownerId;
        this.friendsOnly = friendsOnly;
        this.fromGroup = fromGroup;
    }

    public VKWallPostCommand(String message, List<SocialsApi.Photo> photos, long ownerId, boolean friendsOnly, boolean fromGroup, double latitude, double longitude) {
        this.message = message;
        this.photos = photos;
        this.ownerId = ownerId;
        this.friendsOnly = friendsOnly;
        this.fromGroup = fromGroup;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    protected Integer onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        // friends_only and from_group are always sent, encoded as 1 or 0.
        VKMethodCall.Builder builder = new VKMethodCall.Builder().method("wall.post").args("friends_only", this.friendsOnly ? 1 : 0).args("from_group", this.fromGroup ? 1 : 0).version(manager.getConfig().getVersion());
        // A null or empty message is left out of the call entirely.
        if (this.message != null && !this.message.isEmpty()) {
            builder.args("message", this.message);
        }

        if (this.ownerId != 0L) {
            builder.args("owner_id", this.ownerId);
        }

        if (this.latitude != 0 && this.longitude != 0){
            builder.args("lat", String.valueOf(latitude));
            builder.args("long", String.valueOf(longitude));
        }

        if (!this.photos.isEmpty()) {
            // A single upload server is fetched and shared by all photos in this post.
            SocialsApi.VKServerUploadInfo info = this.getServerUploadInfo(manager);
            StringBuilder attachments = new StringBuilder();

            for (SocialsApi.Photo photo : photos) {
                if (attachments.length() > 0) {
                    attachments.append(",");
                }

                // Captions are used only for multi-photo posts. With two photos, each gets its own
                // description; a single photo gets an empty caption.
                boolean addCaption = this.photos.size() > 1;
                // Uploads run one after another, and an exception from any of them ends onExecute
                // before wall.post is called.
                attachments.append(this.uploadPhoto(photo, info, manager, addCaption));
            }

            builder.args("attachments", attachments.toString());
        }

        // The post id comes from ResponseApiParser.
        return manager.execute(builder.build(), new ResponseApiParser());
    }

    /**
     * Sends the file to the upload URL, then saves it as a wall photo, and returns the attachment
     * string from the save step.
     */
    private String uploadPhoto(SocialsApi.Photo photo, SocialsApi.VKServerUploadInfo info, VKApiManager manager, boolean addCaption) throws VKApiException, IOException, InterruptedException {
        String caption = "";
        String photoPath = photo.getPath();
        if (addCaption) {
            caption = photo.getDescription();
        }

        String filename = "";
        if (photoPath != null){
            // The file name is the last path segment: "/a/b/c.jpg" gives "c.jpg". An empty path
            // splits to one empty string, so "image.jpg" is used instead.
            String[] splitName = photoPath.split("/");
            if (splitName != null &&  splitName.length != 0){
                filename = splitName[splitName.length - 1];
            }
        }

        // The upload gets a five-minute timeout and RETRY_COUNT retries; its JSON is read by
        // FileUploadInfoParser.
        SocialsApi.VKFileUploadInfo uploadInfo = manager.execute(new VKHttpPostCall.Builder().url(info.getUploadUrl())
                .args("photo", Uri.parse(photoPath), (filename.isEmpty()) ? "image.jpg" : filename)
                .args("caption", caption)
                .timeout(TimeUnit.MINUTES.toMillis(5L))
                .retryCount(RETRY_COUNT)
                .build(), null, new FileUploadInfoParser());
        // Passes the server, photo and hash from the upload step unchanged, along with the same
        // caption.
        SocialsApi.VKSaveInfo saveInfo = manager.execute(new VKMethodCall.Builder().method("photos.saveWallPhoto")
                .args("server", uploadInfo.getServer())
                .args("photo", uploadInfo.getPhoto())
                .args("hash", uploadInfo.getHash())
                .args("caption", caption)
                .version(manager.getConfig().getVersion())
                .build(), new SaveInfoParser());
        return saveInfo.getAttachment();
    }

    private SocialsApi.VKServerUploadInfo getServerUploadInfo(VKApiManager manager) throws VKApiException, IOException, InterruptedException {
        return manager.execute(new VKMethodCall.Builder().method("photos.getWallUploadServer")
                .version(manager.getConfig().getVersion())
                .build(), new ServerUploadInfoParser());
    }

    /**
     * Reads response.post_id; any missing field becomes VKApiIllegalResponseException.
     */
    private static class ResponseApiParser implements VKApiJSONResponseParser<Integer> {
        public Integer parse(JSONObject response) throws Exception {
            try {
                return response.getJSONObject("response").getInt("post_id");
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    private static class SaveInfoParser implements VKApiJSONResponseParser<SocialsApi.VKSaveInfo> {
        public SocialsApi.VKSaveInfo parse(JSONObject response) throws Exception {
            try {
                // Only the first saved photo in the response array is used.
                JSONObject attachment = response.getJSONArray("response").getJSONObject(0);
                return new SocialsApi.VKSaveInfo(attachment.getInt("id"), attachment.getInt("album_id"), attachment.getInt("owner_id"));
            } catch (JSONException e) {
                Logger.v("VKWallPostCommand", "Error of parsing VK response. Error message: " + e.getMessage(), true);
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    private static class FileUploadInfoParser implements VKApiJSONResponseParser<SocialsApi.VKFileUploadInfo> {
        public SocialsApi.VKFileUploadInfo parse(JSONObject response) throws Exception {
            try {
                // The upload reply arrives as a JSON string under root_response, so it is parsed a
                // second time before its fields are read.
                JSONObject responseJSON = new JSONObject(response.getString("root_response"));
                Logger.v("FileUploadInfoParser", "Response: " + responseJSON.toString(), false);
                return new SocialsApi.VKFileUploadInfo(responseJSON.getString("server"), responseJSON.getString("photo"), responseJSON.getString("hash"));
            } catch (JSONException e) {
                Logger.v("VKWallPostCommand", "Error of parsing VK response. Error message: " + e.getMessage(), true);
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    /**
     * Unlike the other parsers, this one is a non-static inner class, so it can log with the outer
     * instance's Tag.
     */
    private class ServerUploadInfoParser implements VKApiJSONResponseParser<SocialsApi.VKServerUploadInfo> {
        public SocialsApi.VKServerUploadInfo parse(JSONObject response) throws Exception {
            try {
                JSONObject responseJSON = response.getJSONObject("response");
                return new SocialsApi.VKServerUploadInfo(responseJSON.getString("upload_url"), responseJSON.getInt("album_id"), responseJSON.getInt("user_id"));
            } catch (JSONException e) {
                Logger.v(Tag, "Error of VK parsing response. Error message: " + e.getMessage(), true);
                throw new VKApiIllegalResponseException(e);
            }
        }
    }
}
