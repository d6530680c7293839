// Stand-in of the VK Android SDK, which no registry serves: a file upload to an upload server.
package com.vk.api.sdk;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class VKHttpPostCall {
    final String url;
    final Uri fileUri;
    final String fileName;
    final Map<String, String> args;

    private VKHttpPostCall(Builder builder) {
        url = builder.url;
        fileUri = builder.fileUri;
        fileName = builder.fileName;
        args = builder.args;
    }

    public static class Builder {
        private String url;
        private Uri fileUri;
        private String fileName;
        private final Map<String, String> args = new LinkedHashMap<>();

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder args(String name, Uri fileUri, String fileName) {
            this.fileUri = fileUri;
            this.fileName = fileName;
            return this;
        }

        public Builder args(String name, String value) {
            args.put(name, value);
            return this;
        }

        // No network is used, so there is nothing to time out or retry.
        public Builder timeout(long millis) {
            return this;
        }

        public Builder retryCount(int count) {
            return this;
        }

        public VKHttpPostCall build() {
            return new VKHttpPostCall(this);
        }
    }
}
