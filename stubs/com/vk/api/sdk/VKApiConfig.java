// Stand-in of the VK Android SDK, which no registry serves: the API version that calls name.
package com.vk.api.sdk;

public class VKApiConfig {
    private final String version;

    public VKApiConfig(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
