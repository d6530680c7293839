/*
 * Shows a short toast with the given text in the given context.
 */
package com.lib.customtools;

import android.content.Context;
import android.widget.Toast;

public class CustomTools {
    public static void ShowToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
