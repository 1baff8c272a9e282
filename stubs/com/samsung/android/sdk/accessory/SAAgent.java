/*
 * Stand-in for the Samsung Accessory SDK: the service a watch connects to. Accepting or requesting
 * a connection does what the framework would: it creates the agent's socket, connects it to the
 * peer and answers onServiceConnectionResponse. The callbacks are the framework's entry points,
 * called by whoever plays the watch.
 */
package com.samsung.android.sdk.accessory;

import android.app.Service;

public abstract class SAAgent extends Service {
    private final Class<? extends SASocket> socketClass;

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        this.socketClass = socketClass;
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        connect(peerAgent);
    }

    protected void requestServiceConnection(SAPeerAgent peerAgent) {
        connect(peerAgent);
    }

    private void connect(SAPeerAgent peerAgent) {
        SASocket socket;
        try {
            // The agent's socket class is an inner class: its constructor takes the agent.
            socket = socketClass.getDeclaredConstructor(socketClass.getEnclosingClass()).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + socketClass.getName(), e);
        }
        socket.connect(peerAgent);
        onServiceConnectionResponse(peerAgent, socket, 0);
    }

    protected abstract void onServiceConnectionRequested(SAPeerAgent peerAgent);

    protected abstract void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error);

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);
}
