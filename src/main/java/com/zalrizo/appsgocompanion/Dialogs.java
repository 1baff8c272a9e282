/*
 * Shows a short-duration toast with the given text in the given context.
 */
package com.zalrizo.appsgocompanion;

import android.content.Context;
import android.widget.Toast;

public class Dialogs {
    public static void showInfoToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
