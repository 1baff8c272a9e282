package com.zalrizo.appsgocompanion;

/**
 * The "method" values of the messages that the service sends to the watch.
 */
public class Const {
    public static final String REQUEST_METHOD_APPADDED = "appAddedMethod";
    public static final String REQUEST_METHOD_APPREMOVED = "appRemovedMethod";
    public static final String REQUEST_METHOD_LAUNCHING_STATE = "launchingStateMethod";
    public static final String REQUEST_METHOD_SYNCHRONIZE_PACKAGES = "synchronizePackagesMethod";
}
