/*
 * Stand-in for the Samsung Accessory SDK: the watch's agent as the phone sees it. It plays the
 * watch side too, keeping in order each message that the phone sent it.
 */
package com.samsung.android.sdk.accessory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SAPeerAgent {
    private final String appName;
    private final String peerId;
    private final List<String> received = new ArrayList<>();

    public SAPeerAgent(String appName, String peerId) {
        this.appName = appName;
        this.peerId = peerId;
    }

    public String getAppName() {
        return appName;
    }

    public String getPeerId() {
        return peerId;
    }

    synchronized void receive(byte[] data) {
        received.add(new String(data, StandardCharsets.UTF_8));
    }

    /** What the watch has received so far, in order. */
    public synchronized List<String> getReceived() {
        return new ArrayList<>(received);
    }
}
