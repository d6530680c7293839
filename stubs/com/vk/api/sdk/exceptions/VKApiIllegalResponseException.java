// Stand-in of the VK Android SDK, which no registry serves; see VKApiManager.
package com.vk.api.sdk.exceptions;

public class VKApiIllegalResponseException extends VKApiException {
    public VKApiIllegalResponseException(Throwable cause) {
        super(cause);
    }
}
