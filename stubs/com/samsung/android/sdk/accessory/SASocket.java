/*
 * Stand-in for the Samsung Accessory SDK: one connection to a watch. send hands the bytes to the
 * connected watch side; the callbacks are the framework's, called by whoever plays the watch.
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
    private SAPeerAgent peer;

    protected SASocket(String name) {
    }

    void connect(SAPeerAgent peer) {
        this.peer = peer;
    }

    public void send(int channelId, byte[] data) throws IOException {
        peer.receive(data);
    }

    public abstract void onError(int channelId, String errorString, int error);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int errorCode);
}
