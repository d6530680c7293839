// Stand-in of the VK Android SDK, which no registry serves; see VKApiManager.
package com.vk.api.sdk;

import android.net.Uri;

public class VKHttpPostCall {
    final String url;
    final Uri fileUri;
    final String fileName;

    private VKHttpPostCall(Builder builder) {
        url = builder.url;
        fileUri = builder.fileUri;
        fileName = builder.fileName;
    }

    public static class Builder {
        private String url;
        private Uri fileUri;
        private String fileName;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder args(String name, Uri fileUri, String fileName) {
            this.fileUri = fileUri;
            this.fileName = fileName;
            return this;
        }

        // The stand-in's upload server reads only the file, and no network is used to time out or retry.
        public Builder args(String name, String value) {
            return this;
        }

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
