/*
 * Serves files from a root directory, keeping a running flag and a cached thread pool for work.
 * writeResponse builds and writes a complete HTTP/1.1 response, with the status line, headers and
 * optional body, to any output stream.
 */
package app.chat;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.text.Charsets;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class LocalHttpServer {
    public ServerSocket serverSocket;
    public volatile int port;
    public final File root;
    public final AtomicBoolean running;
    public final ExecutorService executor;

    /**
     * A null root throws at once. The server starts with running set to false.
     */
    public LocalHttpServer(File root) {
        Intrinsics.checkNotNullParameter(root, "root");
        this.root = root;
        this.running = new AtomicBoolean(false);
        this.executor = Executors.newCachedThreadPool();
    }

    public static void writeResponse(OutputStream outputStream, int code, String contentType, byte[] body, int contentLength) throws IOException {
        String reason;
        // Only 200, 403, 404 and 405 get their own reason phrase. Any other code, such as 500, is
        // sent as "Error".
        if (code != 200) {
            switch (code) {
                case 403:
                    reason = "Forbidden";
                    break;
                case 404:
                    reason = "Not Found";
                    break;
                case 405:
                    reason = "Method Not Allowed";
                    break;
                default:
                    reason = "Error";
                    break;
            }
        } else {
            reason = "OK";
        }
        // Text-like content types get an explicit UTF-8 charset
        String fullContentType = StringsKt.startsWith(contentType, "text/", false) || StringsKt.contains(contentType, "javascript", false) || StringsKt.contains(contentType, "json", false) || StringsKt.contains(contentType, "xml", false) ? contentType.concat("; charset=utf-8") : contentType;
        String statusLine = "HTTP/1.1 " + code + " " + reason + "\r\n";
        String contentTypeHeader = "Content-Type: " + fullContentType + "\r\n";
        // The length comes from contentLength, not body.length, so callers must pass the body's byte count.
        String contentLengthHeader = "Content-Length: " + contentLength + "\r\n";
        // Connection: close tells the client the response ends when the socket closes. The header
        // block ends with a blank line, as HTTP requires.
        String headers = statusLine + contentTypeHeader + contentLengthHeader + "Access-Control-Allow-Origin: *\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n";
        Intrinsics.checkNotNullExpressionValue(headers, "toString(...)");
        byte[] bytes = headers.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        outputStream.write(bytes);
        // With an empty body only the headers are written, but the stream is still flushed.
        if (body.length != 0) {
            outputStream.write(body);
        }
        outputStream.flush();
    }
}
