// Stand-in of the VK Android SDK, which no registry serves; see VKApiManager.
package com.vk.api.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class VKMethodCall {
    final String method;
    final Map<String, String> args;

    private VKMethodCall(Builder builder) {
        method = builder.method;
        args = builder.args;
    }

    public static class Builder {
        private String method;
        private final Map<String, String> args = new LinkedHashMap<>();

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        // The stand-in answers every version alike.
        public Builder version(String version) {
            return this;
        }

        public Builder args(String name, Object value) {
            args.put(name, String.valueOf(value));
            return this;
        }

        public VKMethodCall build() {
            return new VKMethodCall(this);
        }
    }
}
