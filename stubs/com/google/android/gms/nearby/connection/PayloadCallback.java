// Stand-in for com.google.android.gms.nearby.connection.PayloadCallback (Google Play services
// Nearby Connections): told of payloads received and of transfer updates on both sides.
package com.google.android.gms.nearby.connection;

public abstract class PayloadCallback {
    public abstract void onPayloadReceived(String endpointId, Payload payload);

    public abstract void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update);
}
