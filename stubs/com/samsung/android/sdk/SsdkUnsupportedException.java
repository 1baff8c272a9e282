/*
 * Stand-in for the Samsung Accessory SDK (not served by any registry; it needs a Samsung phone's
 * accessory framework and a paired watch). Thrown where the device does not support the SDK.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
}
