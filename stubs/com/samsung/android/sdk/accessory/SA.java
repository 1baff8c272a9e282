/*
 * Stand-in for the Samsung Accessory SDK: initialises as on a phone that supports the SDK, and
 * logs it.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.util.Log;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    public void initialize(Context context) throws SsdkUnsupportedException {
        Log.i("SA", "Accessory SDK initialised for " + context.getPackageName());
    }
}
