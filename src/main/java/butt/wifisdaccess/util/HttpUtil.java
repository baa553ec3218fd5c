package butt.wifisdaccess.util;

import butt.wifisdaccess.DownloadProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Plain HTTP GET requests. An error status (e.g. 404) ends in an IOException.
 */
public class HttpUtil {
    /**
     * Loads the whole body of the given url
     * 
     * @param url
     *            url to request
     * @return the response body
     */
    public static byte[] getHttpSimple(URL url) throws IOException {
        // The whole body is held in memory.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        download(url, out, null);
        return out.toByteArray();
    }

    /**
     * Copies the body of the given url into the stream, which stays open.
     * 
     * @param url
     *            url to request
     * @param out
     *            Stream where to write output.
     * @param listener
     *            Receiver to get informed about the progress (may be
     *            <code>null</code>), total size is -1 if unknown
     */
    public static void download(URL url, OutputStream out, DownloadProgressListener listener) throws IOException {
        URLConnection connection = url.openConnection();
        int totalBytes = 0;
        // Only the input stream is closed. The caller still owns out.
        try (InputStream in = connection.getInputStream()) {
            // This is -1 when the server sends no length or the length exceeds Integer.MAX_VALUE.
            int totalSize = connection.getContentLength();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
                totalBytes += len;
                // Progress is reported once per read of up to 8192 bytes. An empty body gets no
                // progress call, only finished.
                if (listener != null)
                    listener.progress(totalBytes, totalSize);
            }
            if (listener != null)
                listener.finished(totalBytes, totalSize);
        }
    }
}
