/*
 * Helpers that read the app's default preferences: the chosen language and the publish mode. The
 * language can be applied to a wrapped Context or to an Activity's resources. A parser turns
 * SparseBooleanArray text back into an array. Both locale helpers return without change when the
 * language preference is empty, which keeps the system locale.
 */
package com.app.LiveGPSTracker.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;

import java.util.Locale;

public class Commons {
    /**
     * The app's language from the preferences; empty means the system's.
     */
    private static String getLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("language", "");
    }

    public static class ContextUtils {
        /**
         * Copies the context's configuration, sets the language on the copy and returns a new
         * Context built from it, leaving the passed context unchanged. MainActivity hands the
         * result to attachBaseContext.
         */
        public static Context setLocale(Context context) {
            String language = getLanguage(context);
            if (language.isEmpty()) {
                return context;
            }
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(new Locale(language));
            return context.createConfigurationContext(configuration);
        }
    }

    /**
     * Unlike setLocale, this also changes the JVM default locale and updates the activity's
     * existing Resources in place. Later Locale.getDefault() calls therefore see the chosen
     * language.
     */
    public static void initLocale(Activity activity) {
        String language = getLanguage(activity);
        if (language.isEmpty()) {
            return;
        }
        Locale.setDefault(new Locale(language));
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(Locale.getDefault());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Parses the text of SparseBooleanArray.toString(), such as {0=true, 2=false} or {}.
     */
    public static SparseBooleanArray sparseBooleanArrayfromString(String text) {
        SparseBooleanArray array = new SparseBooleanArray();
        if (text == null) {
            return array;
        }
        // Strips every brace, so "{0=true, 2=false}" becomes "0=true, 2=false". The texts "{}" and
        // "" both give an empty array.
        String body = text.replace("{", "").replace("}", "").trim();
        if (body.isEmpty()) {
            return array;
        }
        for (String pair : body.split(",")) {
            // A pair such as " 2=false" is trimmed and split into key 2 and value false. Any value
            // other than "true" (ignoring case) reads as false. A pair with no '=' or a key that
            // is not a number throws.
            String[] keyValue = pair.trim().split("=");
            array.append(Integer.parseInt(keyValue[0]), Boolean.parseBoolean(keyValue[1]));
        }
        return array;
    }

    /**
     * 0 publishes on any network, 1 on Wi-Fi only.
     */
    public static int getPublishMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("publish_mode", 0);
    }
}
