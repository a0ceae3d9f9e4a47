// Stand-in for com.google.android.gms.nearby.connection.PayloadTransferUpdate (Google Play
// services Nearby Connections): where the transfer of one payload stands.
package com.google.android.gms.nearby.connection;

public final class PayloadTransferUpdate {
    /**
     * Only SUCCESS exists here; the library also has FAILURE, IN_PROGRESS and CANCELED, and its
     * updates carry byte counts, which are absent here.
     */
    public @interface Status {
        int SUCCESS = 1;
    }

    private final long payloadId;
    private final int status;

    private PayloadTransferUpdate(long payloadId, int status) {
        this.payloadId = payloadId;
        this.status = status;
    }

    public long getPayloadId() {
        return payloadId;
    }

    public int getStatus() {
        return status;
    }

    public static final class Builder {
        private long payloadId;
        private int status;

        public Builder setPayloadId(long payloadId) {
            this.payloadId = payloadId;
            return this;
        }

        public Builder setStatus(int status) {
            this.status = status;
            return this;
        }

        public PayloadTransferUpdate build() {
            return new PayloadTransferUpdate(payloadId, status);
        }
    }
}
