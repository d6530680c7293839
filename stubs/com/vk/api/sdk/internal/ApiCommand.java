// Stand-in of the VK Android SDK, which no registry serves; see VKApiManager.
package com.vk.api.sdk.internal;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.exceptions.VKApiException;

import java.io.IOException;

public abstract class ApiCommand<T> {
    public T execute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        return onExecute(manager);
    }

    protected abstract T onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException;
}
