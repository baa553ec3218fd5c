/*
 * Each test opens a control socket and an HTTP server on free loopback ports, then points the
 * card's control port and its three URL properties at them. The HTTP handler replies only to URIs
 * stored in answers, matched exactly with their query string, and sends 404 for all others.
 * Recorder is both the card's listener and a handler on the library's logger, so listener events
 * and log messages arrive in one queue in the order they happened. The tests assert on that
 * sequence.
 */
package butt.wifisdaccess.transcend;

import static butt.wifisdaccess.transcend.WiFiSdAccessTranscend.*;
import static org.junit.Assert.*;

import butt.wifisdaccess.DownloadProgressListener;
import butt.wifisdaccess.WiFiSdException;
import butt.wifisdaccess.WiFiSdListener;
import butt.wifisdaccess.model.Exif;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the library against a card played by the test on loopback: a control
 * socket and the card's cgi-bin answers.
 */
public class WiFiSdAccessTranscendTest {
    private static final String PATH = "/DCIM/100TSCIF/IMG0001.JPG";
    /**
     * PATH with each '/' written as %2F; the library's requests must encode the path exactly this
     * way to match the stored answers.
     */
    private static final String ENCODED = "%2FDCIM%2F100TSCIF%2FIMG0001.JPG";
    private static final String EXIF = "/cgi-bin/tscmd?CMD=GET_EXIF&PIC=" + ENCODED;
    /**
     * Same logger name as the library class; setUp attaches the Recorder here, so messages such as
     * Got unknown message become events.
     */
    private static final Logger LOGGER = Logger.getLogger(WiFiSdAccessTranscend.class.getName());

    /** Events of a listener, in the order they came, and the library's log. */
    private static class Recorder extends Handler implements WiFiSdListener {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

        String next() throws InterruptedException {
            // Waits at most five seconds and returns null when nothing arrived, so a missing event
            // fails the following assertEquals instead of hanging the test.
            return events.poll(5, TimeUnit.SECONDS);
        }

        public void connectionEstablished() { events.add("established"); }
        public void connectionClosed() { events.add("closed"); }
        public void newImage(String remotePath) { events.add("image " + remotePath); }
        public void errorOccured(Exception ex) { events.add(ex.getClass().getSimpleName()); }
        public void publish(LogRecord record) { events.add(record.getMessage()); }
        public void flush() {}
        public void close() {}
    }

    private final WiFiSdAccessTranscend card = new WiFiSdAccessTranscend();
    private final Recorder heard = new Recorder();
    private final Map<String, byte[]> answers = new HashMap<String, byte[]>();
    private ServerSocket control;
    private HttpServer http;

    @Before
    public void setUp() throws IOException {
        control = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Makes accept throw after five seconds instead of blocking forever if the card never
        // connects.
        control.setSoTimeout(5000);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/cgi-bin/", exchange -> {
            // The reply is looked up by the whole request URI, path plus query string, so a
            // differently encoded query gets 404 with no body (length -1).
            byte[] body = answers.get(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        card.setProperty(PROP_CONTROL_PORT, String.valueOf(control.getLocalPort()));
        for (String key : new String[] { PROP_URL_FILE_EXIF, PROP_URL_FILE_DOWNLOAD, PROP_URL_FILE_PREVIEW })
            card.setProperty(key, ":" + http.getAddress().getPort() + card.getProperty(key));
        card.addListener(heard);
        LOGGER.addHandler(heard);
    }

    @After
    public void tearDown() throws IOException {
        // LOGGER is static and outlives the test, so without removal old Recorders would keep
        // collecting later tests' messages.
        LOGGER.removeHandler(heard);
        http.stop(0);
        control.close();
    }

    private static void send(Socket peer, String message) throws IOException {
        peer.getOutputStream().write(message.getBytes("ISO-8859-1"));
    }

    @Test
    public void reportsEachNewImageUntilTheCardCloses() throws Exception {
        card.connect("localhost");
        try (Socket peer = control.accept()) {
            assertEquals("established", heard.next());
            // A control message is '>' plus the path, ended by a zero byte.
            send(peer, ">" + PATH + "\0");
            assertEquals("image " + PATH, heard.next());
            send(peer, ">/DCIM/100TSCIF/IMG0002");
            // The second image is split across two writes and several messages share one write, so
            // the library must buffer and cut at each zero byte; the '<' message is not
            // recognised.
            send(peer, ".JPG\0>/DCIM/100TSCIF/IMG0003.JPG\0<" + PATH + "\0>" + PATH);
            assertEquals("image /DCIM/100TSCIF/IMG0002.JPG", heard.next());
            assertEquals("image /DCIM/100TSCIF/IMG0003.JPG", heard.next());
            assertEquals("Got unknown message: <" + PATH + "\0", heard.next());
        }
        // Closing peer ends the stream; the last >PATH, which never got its zero byte, is logged
        // as unknown, and then connectionClosed follows.
        assertEquals("Got unknown message: >" + PATH, heard.next());
        assertEquals("closed", heard.next());
    }

    @Test
    public void reportsErrorsAndStopsTellingRemovedListeners() throws Exception {
        // A non-numeric port makes connect report InvalidConfigurationException through
        // errorOccured instead of throwing.
        card.setProperty(PROP_CONTROL_PORT, "abc");
        card.connect("localhost");
        assertEquals("InvalidConfigurationException", heard.next());

        card.setProperty(PROP_CONTROL_PORT, String.valueOf(control.getLocalPort()));
        Recorder other = new Recorder();
        card.addListener(other);
        card.removeListener(heard);
        card.connect("localhost");
        control.accept().close();
        assertEquals("established", other.next());
        assertEquals("closed", other.next());
        // heard is still a handler on the logger, so an empty queue also shows that nothing was
        // logged during this connection.
        assertTrue(heard.events.isEmpty());

        control.close();
        card.connect("localhost");
        // With the server socket closed, the connection attempt fails and is reported as
        // WiFiSdException.
        assertEquals("WiFiSdException", other.next());
    }

    @Test(timeout = 10000)
    public void closeEndsTheControlConnection() throws Exception {
        card.connect("localhost");
        card.close();
        try (Socket peer = control.accept()) {
            // -1 on the first read means the card closed its socket without sending anything.
            assertEquals(-1, peer.getInputStream().read());
        }
        card.connect("localhost");
        try (Socket peer = control.accept()) {
            assertEquals("established", heard.next());
            card.close();
            // poll does not wait, so closed must already be queued by the time close returns.
            assertEquals("closed", heard.events.poll());
        }
    }

    @Test
    public void readsExif() {
        card.connect("localhost");
        // Lines are split by <br> and a newline. F 28/10 becomes 2.8 and EV stays text. Filesize
        // 1,5 MB is 1.5 × 1048576 = 1572864. The date's month 12 is month 11 in GregorianCalendar,
        // which counts from zero.
        answers.put(EXIF, ("Success: 1<br>\nfile: " + PATH + "<br>\nF: 28/10<br>\nISO: 200<br>\nEV: +1/3<br>\n"
                + "Filesize: 1,5 MB<br>\nDate: 2026:12:01 10:20:30<br>\nSize: 4000x3000").getBytes());
        Exif exif = card.getExifFor(PATH);
        assertEquals(PATH, exif.getPath());
        assertEquals(2.8, exif.getAperture(), 1e-9);
        assertEquals(200, exif.getIso());
        assertEquals("+1/3", exif.getEv());
        assertEquals(1572864, exif.getFileSize());
        assertEquals(new GregorianCalendar(2026, 11, 1, 10, 20, 30).getTime(), exif.getDate());
        assertEquals(4000, exif.getSize().getWidth());
        assertEquals(3000, exif.getSize().getHeight());

        answers.put(EXIF, "Fail: no such file".getBytes());
        assertNull(card.getExifFor(PATH));
        // A reply without a Success line gives null, the same as one that starts with Fail.
        answers.put(EXIF, ("file: " + PATH).getBytes());
        assertNull(card.getExifFor(PATH));
    }

    @Test
    public void downloadsPreview() {
        card.connect("localhost");
        byte[] thumbnail = { (byte) 0xFF, (byte) 0xD8, 1, 2 };
        answers.put("/cgi-bin/thumbNail?fn=" + ENCODED, thumbnail);
        assertArrayEquals(thumbnail, card.downloadPreview(PATH));
        // Nothing is stored for this path, so the server answers 404 and downloadPreview returns
        // null instead of throwing.
        assertNull(card.downloadPreview("/DCIM/100TSCIF/IMG0002.JPG"));
    }

    @Test
    public void downloadsFileWithProgress() throws Exception {
        card.connect("localhost");
        // The fixed seed gives the same bytes on every run; the size is large enough for the
        // several progress calls asserted below.
        final byte[] file = new byte[50000];
        new Random(1).nextBytes(file);
        // The download URL splits the path into fn, the bare file name, and fd, the encoded
        // folder.
        answers.put("/cgi-bin/wifi_download?fn=IMG0001.JPG&fd=%2FDCIM%2F100TSCIF", file);
        final List<Integer> totals = new ArrayList<Integer>();
        final int[] finished = new int[2];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        card.downloadFile(PATH, out, new DownloadProgressListener() {
            public void progress(int totalBytes, int totalSize) {
                assertEquals(file.length, totalSize);
                assertTrue(totals.isEmpty() || totalBytes > totals.get(totals.size() - 1));
                totals.add(totalBytes);
            }

            public void finished(int totalBytes, int totalSize) {
                finished[0] = totalBytes;
                finished[1] = totalSize;
            }
        });
        assertArrayEquals(file, out.toByteArray());
        assertTrue(totals.size() > 1);
        assertArrayEquals(new int[] { file.length, file.length }, finished);

        // A path without '/' is rejected, and a path with no stored answer gets 404; both end in
        // WiFiSdException.
        assertThrows(WiFiSdException.class, () -> card.downloadFile("IMG0001.JPG", out, null));
        assertThrows(WiFiSdException.class, () -> card.downloadFile("/DCIM/IMG0002.JPG", out, null));
    }

    @Test
    public void parsesFileSizes() {
        assertEquals(12345, parseFilesize("12345"));
        assertEquals(1572864, parseFilesize("1,5 MB"));
        // 2 GB is 2 × 2^30 = 2147483648, one past Integer.MAX_VALUE, so parseFilesize must return
        // a long-sized value.
        assertEquals(2147483648L, parseFilesize("2 GB"));
        // 3 K is 3 × 1024 = 3072; an unknown unit such as X throws IllegalArgumentException.
        assertEquals(3072, parseFilesize("3 K"));
        assertThrows(IllegalArgumentException.class, () -> parseFilesize("5 X"));
    }
}
