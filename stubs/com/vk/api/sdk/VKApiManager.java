// Stand-in of the VK Android SDK, which no registry serves. The VK server can't be had, so the
// manager answers the calls itself, in memory, from their arguments: the wall upload server, the
// upload of a file, photos.saveWallPhoto and wall.post.
package com.vk.api.sdk;

import android.net.Uri;

import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VKApiManager {
    private static final int USER_ID = 1;
    private static final int WALL_ALBUM_ID = -14;
    private final VKApiConfig config;
    // Uploaded photo name to the hash of its file, until photos.saveWallPhoto takes it.
    private final Map<String, String> uploads = new HashMap<>();
    private final List<Map<String, String>> wallPosts = new ArrayList<>();
    private int lastId = 0;

    private interface Answer {
        JSONObject get() throws Exception;
    }

    public VKApiManager(VKApiConfig config) {
        this.config = config;
    }

    public VKApiConfig getConfig() {
        return config;
    }

    public synchronized List<Map<String, String>> getWallPosts() {
        return new ArrayList<>(wallPosts);
    }

    /**
     * Unlike the VK SDK's manager, which sends the call over HTTP to the VK API, this stub answers
     * it in memory from the method name and arguments, and knows only the three methods handled in
     * answer.
     */
    public <T> T execute(VKMethodCall call, VKApiJSONResponseParser<T> parser)
            throws InterruptedException, IOException, VKApiException {
        return parse(() -> answer(call.method, call.args), parser);
    }

    /** The upload reads the file; the reply, as the upload server's JSON text, comes under root_response. */
    public <T> T execute(VKHttpPostCall call, Object progressListener, VKApiJSONResponseParser<T> parser)
            throws InterruptedException, IOException, VKApiException {
        // Unlike the SDK, which posts the file to the upload URL, this stub only reads the local
        // file and builds the server's reply from its bytes.
        byte[] bytes = Files.readAllBytes(new File(call.fileUri.getPath()).toPath());
        return parse(() -> {
            String hash = Integer.toHexString(Arrays.hashCode(bytes));
            String photo;
            synchronized (this) {
                photo = call.fileName + "_" + (++lastId);
                uploads.put(photo, hash);
            }
            JSONObject reply = new JSONObject().put("server", Uri.parse(call.url).getLastPathSegment())
                    .put("photo", photo).put("hash", hash);
            return new JSONObject().put("root_response", reply.toString());
        }, parser);
    }

    private <T> T parse(Answer answer, VKApiJSONResponseParser<T> parser) throws IOException, VKApiException {
        try {
            return parser.parse(answer.get());
        } catch (IOException | VKApiException e) {
            throw e;
        } catch (Exception e) {
            throw new VKApiIllegalResponseException(e);
        }
    }

    private synchronized JSONObject answer(String method, Map<String, String> args) throws Exception {
        switch (method) {
            case "photos.getWallUploadServer":
                return new JSONObject().put("response", new JSONObject()
                        .put("upload_url", "memory://upload/" + (++lastId))
                        .put("album_id", WALL_ALBUM_ID).put("user_id", USER_ID));
            case "photos.saveWallPhoto":
                String hash = uploads.remove(args.get("photo"));
                if (hash == null || !hash.equals(args.get("hash"))) {
                    throw new VKApiException("photos.saveWallPhoto: no upload with this photo and hash");
                }
                return new JSONObject().put("response", new JSONArray().put(new JSONObject()
                        .put("id", ++lastId).put("album_id", WALL_ALBUM_ID).put("owner_id", USER_ID)));
            case "wall.post":
                wallPosts.add(new HashMap<>(args));
                return new JSONObject().put("response", new JSONObject().put("post_id", ++lastId));
            default:
                throw new VKApiException("Unknown method " + method);
        }
    }
}
