/*
 * Talks to a Wi-Fi SD card over two channels: a TCP control socket read on a background thread,
 * and HTTP requests built from URL templates held as properties. The thread turns zero-terminated,
 * '>'-prefixed messages into new-image events. connect stores the host and starts the thread;
 * close sets the closed flag, closes the socket to unblock the reader and joins the thread.
 * Because of this, every listener event fires on that thread. The HTTP methods fill a template
 * with the URL-encoded path, fetch through HttpUtil and, for EXIF, parse the colon-separated reply
 * lines into an Exif.
 */
package butt.wifisdaccess.transcend;

import butt.wifisdaccess.DownloadProgressListener;
import butt.wifisdaccess.InvalidConfigurationException;
import butt.wifisdaccess.WiFiSdException;
import butt.wifisdaccess.base.WiFiSdAccessBase;
import butt.wifisdaccess.model.Exif;
import butt.wifisdaccess.model.Size;
import butt.wifisdaccess.util.HttpUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WiFiSdAccessTranscend extends WiFiSdAccessBase {
    /**
     * Property keys whose defaults the constructor sets. Each URL value is a MessageFormat pattern
     * whose {0} and {1} are filled with URL-encoded path parts. The port is read when the thread
     * starts, so it must be set before connect.
     */
    public static final String PROP_CONTROL_PORT = "control.port";
    public static final String PROP_URL_FILE_INFO = "url.file.info";
    public static final String PROP_URL_FILE_EXIF = "url.file.exif";
    public static final String PROP_URL_FILE_DOWNLOAD = "url.file.download";
    public static final String PROP_URL_FILE_PREVIEW = "url.file.preview";

    private Thread controlThread;
    /**
     * Volatile because close() reads and closes it from the caller's thread while the control
     * thread assigns it.
     */
    private volatile Socket controlSocket;
    /**
     * Checked by the control thread right after the socket opens, so a close that races the
     * connect still ends the thread.
     */
    private volatile boolean closed;
    private String connectionUrl;

    /**
     * Parses the EXIF Date value, which uses colons in the date part as well as the time.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    private static final Logger LOGGER = Logger.getLogger(WiFiSdAccessTranscend.class.getName());

    public WiFiSdAccessTranscend() {
        setProperty(PROP_CONTROL_PORT, "5566");
        setProperty(PROP_URL_FILE_EXIF, "/cgi-bin/tscmd?CMD=GET_EXIF&PIC={0}");
        setProperty(PROP_URL_FILE_INFO, "/cgi-bin/tscmd?CMD=GET_FILE_INFO&FILE={0}");
        setProperty(PROP_URL_FILE_DOWNLOAD, "/cgi-bin/wifi_download?fn={0}&fd={1}");
        setProperty(PROP_URL_FILE_PREVIEW, "/cgi-bin/thumbNail?fn={0}");
    }

    @Override
    public void connect(String connectionUrl) {
        // Returns at once; success or failure is reported only through listener events from the
        // new thread.
        this.connectionUrl = connectionUrl;
        // Cleared so that an earlier close() does not make the new thread drop its socket.
        closed = false;
        controlThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LOGGER.log(Level.FINE, "Control thread started");
                networkingThread();
                LOGGER.log(Level.FINE, "Control thread ended");
            }
        });
        controlThread.start();
    }

    /**
     * Body of the control thread: opens the socket, then reads messages until end of stream or a
     * read error. A bad port or failed connect reports through fireError. Every other exit fires
     * connectionClosed, except when close() came before the socket opened, which ends silently.
     */
    protected void networkingThread() {
        int port;
        try {
            // A missing or non-numeric value, e.g. "abc" or null, throws NumberFormatException.
            port = Integer.parseInt(getProperty(PROP_CONTROL_PORT));
        } catch (NumberFormatException ex) {
            fireError(new InvalidConfigurationException(PROP_CONTROL_PORT + " is not an integer!", ex));
            return;
        }

        LOGGER.log(Level.FINE, "Connect to " + connectionUrl + ":" + port);
        try {
            controlSocket = new Socket(connectionUrl, port);
            // close came before the socket: it ends here
            if (closed) {
                controlSocket.close();
                return;
            }
        } catch (UnknownHostException e) {
            fireError(new WiFiSdException("could not connect to card", e));
            return;
        } catch (IOException e) {
            fireError(new WiFiSdException("could not connect to card", e));
            return;
        }
        fireConnectionEstablished();
        // ISO-8859-1 maps each byte to one char, so the path bytes come through one to one.
        Charset ascii = Charset.forName("ISO-8859-1");
        InputStream inputStream;
        try {
            inputStream = new BufferedInputStream(controlSocket.getInputStream());
        } catch (IOException ex1) {
            fireConnectionClosed();
            LOGGER.log(Level.SEVERE, "Could not read input stream from control thread", ex1);
            return;
        }
        byte[] buffer = new byte[1024];
        // isConnected stays true once connected, even after close. The loop therefore ends through
        // the end-of-stream break, or through the IOException raised when close() closes the
        // socket.
        while (controlSocket.isConnected()) {
            try {
                // one message: the bytes up to and including its closing 0
                int len = inputStream.read(buffer, 0, 1);
                // Reads one byte at a time so the loop stops exactly at a message boundary: after
                // the 0 byte, at end of stream, or once 1024 bytes are buffered. E.g. '>' plus
                // "/DCIM/IMG1.JPG" plus 0 gives len 16.
                while (len > 0 && buffer[len - 1] != 0 && len < buffer.length && inputStream.read(buffer, len, 1) > 0)
                    len++;

                // end of stream: the card closed the connection
                if (len < 0)
                    break;

                // A valid message has at least 5 bytes: the '>', three or more path chars and the
                // closing 0.
                if (len < 5) {
                    LOGGER.log(Level.INFO, "Got unknown message: " + new String(buffer, 0, len));
                    continue;
                }

                if (buffer[0] != '>') {
                    LOGGER.log(Level.INFO, "Got unknown message: " + new String(buffer, 0, len));
                    continue;
                }
                // A full 1024-byte buffer with no 0 lands here, and the bytes after it are read as
                // the start of a new message.
                if (buffer[len - 1] != 0) {
                    LOGGER.log(Level.INFO, "Got unknown message: " + new String(buffer, 0, len));
                    continue;
                }

                // Drops the leading '>' and the trailing 0. For len 16 this takes 14 chars from
                // index 1, giving "/DCIM/IMG1.JPG".
                fireNewImage(new String(buffer, 1, len - 2, ascii));
            } catch (IOException ex) {
                fireConnectionClosed();
                LOGGER.log(Level.SEVERE, "Could not read input stream from control thread", ex);
                return;
            }
        }
        fireConnectionClosed();
    }

    @Override
    public void close() throws IOException {
        // Set before closing the socket, so a control thread still inside the Socket constructor
        // closes its own socket and returns.
        closed = true;
        if (controlSocket != null)
            controlSocket.close();
        try {
            // Closing the socket makes the blocked read fail, so the thread fires connectionClosed
            // and ends, and join waits for that. A listener calling close() from such a callback
            // would wait on its own thread.
            controlThread.join();
        } catch (InterruptedException e) {
            // An interrupt while waiting is rethrown wrapped in an IOException.
            throw new IOException(e);
        }
    }

    /**
     * Uses the host given to connect, so the HTTP calls need connect to have run first.
     */
    private String getBaseUrl() {
        return "http://" + connectionUrl;
    }

    /**
     * Splits the reply into lines ending in "<br>\n" or "<br\n", and each line at its first colon.
     * Lines without a colon are skipped, and a repeated key keeps its last value. E.g. "Size :
     * 4000x3000<br>\n" gives Size -> 4000x3000, and a time value keeps its later colons.
     */
    private HashMap<String, String> parseList(String str) {
        HashMap<String, String> ret = new HashMap<String, String>();

        for (String tmp : str.split("(<br>?\n)")) {
            tmp = tmp.trim();

            int p = tmp.indexOf(':');
            if (p < 0)
                continue;

            ret.put(tmp.substring(0, p).trim(), tmp.substring(p + 1).trim());
        }

        return ret;
    }

    /**
     * Accepts a plain byte count, or a number followed by a K, M or G unit, with a comma allowed
     * as the decimal point.
     */
    public static long parseFilesize(String size) {
        // Commas become dots first, so "1,5 MB" is read as 1.5.
        size = size.trim().replaceAll(",", ".");
        
        try {
            return Long.parseLong(size);
        } catch (NumberFormatException ex) {
            //Maybe KB, MB or GB?
            Matcher m = Pattern.compile("([\\d.,]+)\\s*(\\w)").matcher(size);
            m.find();
            
            int fac = 1;
            // Cases fall through: G multiplies by 1024 three times, M twice and K once. Any other
            // letter, including lower case, throws IllegalArgumentException.
            switch(m.group(2).charAt(0)) {
                case 'G':
                    fac*= 1024;
                case 'M':
                    fac*= 1024;
                case 'K':
                    fac*= 1024;
                    break;
                default: 
                    throw new IllegalArgumentException();
            }
            
            // Rounds to whole bytes: 1.5 with M gives 1.5 × 1048576 = 1572864.
            return Math.round(Double.parseDouble(m.group(1)) * fac);
        }
    }
    
    @Override
    public byte[] downloadPreview(String remotePath) {
        // The whole path is encoded, so its slashes go out as %2F inside the {0} parameter.
        try {
            String encodedPath = URLEncoder.encode(remotePath, "ISO-8859-1");
            return HttpUtil.getHttpSimple(new URL(getBaseUrl() + MessageFormat.format(getProperty(PROP_URL_FILE_PREVIEW), encodedPath)));
        } catch (MalformedURLException e) {
            LOGGER.log(Level.WARNING, "Could not download preview: " + remotePath, e);
            return null;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not download preview: " + remotePath, e);
            return null;
        }
    }

    @Override
    public void downloadFile(String remotePath, OutputStream out, DownloadProgressListener listener) throws WiFiSdException {
        try {
            // Splits at the last slash: "/Photo/IMG0001.JPG" gives file "IMG0001.JPG" and folder
            // "/Photo", while "/IMG.JPG" gives an empty folder.
            int p = remotePath.lastIndexOf('/');
            // Thrown directly; WiFiSdException is not an IOException, so the catches below do not
            // wrap it again.
            if (p < 0)
                throw new WiFiSdException("path contains no slash!: " + remotePath); 
            String file = URLEncoder.encode(remotePath.substring(p + 1), "ISO-8859-1");
            String folder = URLEncoder.encode(remotePath.substring(0, p), "ISO-8859-1");
            
            // The argument order must match the template: file fills {0} and folder fills {1}.
            HttpUtil.download(new URL(getBaseUrl() + MessageFormat.format(getProperty(PROP_URL_FILE_DOWNLOAD), file, folder)), out, listener);
        } catch (MalformedURLException e) {
            throw new WiFiSdException("Error Downloading file", e);
        } catch (IOException e) {
            throw new WiFiSdException("Error Downloading file", e);
        }
    }

    @Override
    public Exif getExifFor(String remotePath) {
        try {
            String encodedPath = URLEncoder.encode(remotePath, "ISO-8859-1");
            byte[] exifResp = HttpUtil.getHttpSimple(new URL(getBaseUrl() + MessageFormat.format(getProperty(PROP_URL_FILE_EXIF), encodedPath)));
            // Decoded with the platform default charset, unlike the ISO-8859-1 used to encode the
            // path.
            HashMap<String, String> list = parseList(new String(exifResp));

            // A Fail line wins over Success, and a reply with neither line is treated as failed.
            if (list.containsKey("Fail")) {
                LOGGER.log(Level.WARNING, "Get exif for \"" + remotePath + "\" failed with reason: " + list.get("Fail"));
                return null;
            }

            if (!list.containsKey("Success")) {
                LOGGER.log(Level.WARNING, "Get exif for \"" + remotePath + "\" failed");
                return null;
            }

            // Fields missing from the reply, or failing to parse, keep their defaults of 0 or
            // null, and most parse failures are only logged.
            Exif exif = new Exif();
            String tmp = null;

            if ((tmp = list.get("F")) != null) {
                try {
                    // A fraction such as "28/10" gives 2.8, and a plain integer such as "4" is
                    // used as is.
                    if (tmp.contains("/")) {
                        String p[] = tmp.split("/");

                        exif.setAperture(Integer.parseInt(p[0].trim()) / (double) Integer.parseInt(p[1].trim()));
                    } else {
                        exif.setAperture(Integer.parseInt(tmp.trim()));
                    }
                } catch (Exception ex2) {
                    LOGGER.log(Level.WARNING, "Could not parse Aperture: " + tmp);
                }
            }

            if ((tmp = list.get("Filesize")) != null) {
                // Exceptions from parseFilesize are not caught in this method and propagate to the
                // caller.
                exif.setFileSize(parseFilesize(tmp));
            }

            if ((tmp = list.get("Date")) != null) {
                try {
                    exif.setDate(dateFormat.parse(tmp));
                } catch (ParseException ex2) {
                    LOGGER.log(Level.WARNING, "Invalid Date value: " + tmp);
                }
            }

            if ((tmp = list.get("file")) != null) {
                exif.setPath(tmp);
            }

            if ((tmp = list.get("ISO")) != null) {
                try {
                    exif.setIso(Integer.parseInt(tmp));
                } catch (NumberFormatException ex2) {
                    LOGGER.log(Level.WARNING, "Invalid ISO value: " + tmp);
                }
            }

            if ((tmp = list.get("EV")) != null) {
                exif.setEv(tmp);
            }

            if ((tmp = list.get("Size")) != null) {
                try {
                    // Width and height are split at 'x', e.g. "4000x3000" gives Size(4000, 3000).
                    // A value without 'x' fails on p[1] and is only logged.
                    String p[] = tmp.split("x");
                    exif.setSize(new Size(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim())));
                } catch (Exception ex2) {
                    LOGGER.log(Level.WARNING, "Could not parse dimension: " + tmp);
                }
            }

            return exif;
        } catch (UnsupportedEncodingException ex) {
            LOGGER.log(Level.SEVERE, "Invalid encoding", ex);
        } catch (MalformedURLException ex1) {
            LOGGER.log(Level.SEVERE, "Invalid URL", ex1);
        } catch (IOException ex1) {
            LOGGER.log(Level.SEVERE, "Connection error", ex1);
        }
        // Reached only after a logged encoding, URL or connection error.
        return null;
    }

}
