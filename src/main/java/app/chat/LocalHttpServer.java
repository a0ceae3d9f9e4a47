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

/**
 * Serves content from root. running starts false. The cached pool adds threads as concurrent tasks
 * need them.
 */
public final class LocalHttpServer {
    public ServerSocket serverSocket;
    public volatile int port;
    public final File root;
    public final AtomicBoolean running;
    public final ExecutorService executor;

    public LocalHttpServer(File root) {
        Intrinsics.checkNotNullParameter(root, "root");
        this.root = root;
        this.running = new AtomicBoolean(false);
        this.executor = Executors.newCachedThreadPool();
    }

    /**
     * Writes one whole response: status line, headers, blank line, then body. Non-200 codes other
     * than 403, 404 and 405 get the reason "Error".
     */
    public static void writeResponse(OutputStream outputStream, int i, String str, byte[] bArr, int i2) throws IOException {
        String str2;
        if (i != 200) {
            switch (i) {
                case 403:
                    str2 = "Forbidden";
                    break;
                case 404:
                    str2 = "Not Found";
                    break;
                case 405:
                    str2 = "Method Not Allowed";
                    break;
                default:
                    str2 = "Error";
                    break;
            }
        } else {
            str2 = "OK";
        }
        // Text-like content types get an explicit UTF-8 charset
        String str3 = StringsKt.startsWith(str, "text/", false) || StringsKt.contains(str, "javascript", false) || StringsKt.contains(str, "json", false) || StringsKt.contains(str, "xml", false) ? str.concat("; charset=utf-8") : str;
        String str4 = "HTTP/1.1 " + i + " " + str2 + "\r\n";
        String str5 = "Content-Type: " + str3 + "\r\n";
        // The length comes from i2, not bArr.length, so callers must pass the body's byte count.
        String str6 = "Content-Length: " + i2 + "\r\n";
        // Connection: close allows one response per socket. The final CRLF pair ends the headers.
        String str7 = str4 + str5 + str6 + "Access-Control-Allow-Origin: *\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n";
        Intrinsics.checkNotNullExpressionValue(str7, "toString(...)");
        byte[] bytes = str7.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        outputStream.write(bytes);
        // An empty body writes the headers alone and still flushes.
        if (bArr.length != 0) {
            outputStream.write(bArr);
        }
        outputStream.flush();
    }
}
