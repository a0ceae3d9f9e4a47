// Stand-in for com.google.android.gms.nearby.connection.ConnectionsStatusCodes (Google Play
// services Nearby Connections): the status codes the air reports, and their names.
package com.google.android.gms.nearby.connection;

/**
 * Only nine of the library's status codes are declared here, so a code the library defines but
 * this class lacks gets no name.
 */
public final class ConnectionsStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 13;
    public static final int STATUS_ALREADY_ADVERTISING = 8001;
    public static final int STATUS_ALREADY_DISCOVERING = 8002;
    public static final int STATUS_ALREADY_CONNECTED_TO_ENDPOINT = 8003;
    public static final int STATUS_NOT_CONNECTED_TO_ENDPOINT = 8005;
    public static final int STATUS_OUT_OF_ORDER_API_CALL = 8009;
    public static final int STATUS_ENDPOINT_UNKNOWN = 8011;
    public static final int STATUS_PAYLOAD_IO_ERROR = 8013;

    private ConnectionsStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case STATUS_OK: return "STATUS_OK";
            case STATUS_ERROR: return "STATUS_ERROR";
            case STATUS_ALREADY_ADVERTISING: return "STATUS_ALREADY_ADVERTISING";
            case STATUS_ALREADY_DISCOVERING: return "STATUS_ALREADY_DISCOVERING";
            case STATUS_ALREADY_CONNECTED_TO_ENDPOINT: return "STATUS_ALREADY_CONNECTED_TO_ENDPOINT";
            case STATUS_NOT_CONNECTED_TO_ENDPOINT: return "STATUS_NOT_CONNECTED_TO_ENDPOINT";
            case STATUS_OUT_OF_ORDER_API_CALL: return "STATUS_OUT_OF_ORDER_API_CALL";
            case STATUS_ENDPOINT_UNKNOWN: return "STATUS_ENDPOINT_UNKNOWN";
            case STATUS_PAYLOAD_IO_ERROR: return "STATUS_PAYLOAD_IO_ERROR";
            // Codes the library names but this class lacks, such as STATUS_CONNECTION_REJECTED,
            // end up here as "unknown status code: " followed by the number.
            default: return "unknown status code: " + statusCode;
        }
    }
}
