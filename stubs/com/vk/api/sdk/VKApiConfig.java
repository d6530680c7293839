// Stand-in of the VK Android SDK, which no registry serves; see VKApiManager.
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
