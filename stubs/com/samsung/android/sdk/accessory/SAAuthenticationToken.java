/*
 * Stand-in for the Samsung Accessory SDK: the authentication type and key that a peer presents.
 */
package com.samsung.android.sdk.accessory;

public class SAAuthenticationToken {
    private final int authenticationType;
    private final byte[] key;

    public SAAuthenticationToken(int authenticationType, byte[] key) {
        this.authenticationType = authenticationType;
        this.key = key;
    }

    public int getAuthenticationType() {
        return authenticationType;
    }

    public byte[] getKey() {
        return key;
    }
}
