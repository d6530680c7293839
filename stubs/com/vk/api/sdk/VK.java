// Stand-in of the VK Android SDK, which no registry serves; see VKApiManager.
package com.vk.api.sdk;

import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;

public class VK {
    private static final VKApiManager apiManager = new VKApiManager(new VKApiConfig("5.131"));

    public static VKApiManager getApiManager() {
        return apiManager;
    }

    public static <T> T executeSync(ApiCommand<T> command) throws InterruptedException, IOException, VKApiException {
        return command.execute(apiManager);
    }
}
