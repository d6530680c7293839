// Stand-in of the VK Android SDK, which no registry serves; see VKApiManager.
package com.vk.api.sdk;

import org.json.JSONObject;

public interface VKApiJSONResponseParser<T> {
    T parse(JSONObject response) throws Exception;
}
