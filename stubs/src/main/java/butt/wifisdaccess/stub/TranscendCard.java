package butt.wifisdaccess.stub;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.jpeg.JpegDirectory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.imageio.ImageIO;

/**
 * Stand-in for a Transcend Wi-Fi SD card, a device that is not rebuilt here.
 * The files under CARD_FOLDER are the card's storage. On loopback it
 * announces each new file on the control port and answers the card's cgi-bin
 * requests for EXIF info, thumbnails and downloads.
 * 
 * Arguments: CARD_FOLDER [HTTP_PORT] [CONTROL_PORT]
 */
public class TranscendCard {
    private static final Logger LOGGER = Logger.getLogger(TranscendCard.class.getName());
    private static final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
    private static File root;

    public static void main(String[] args) throws Exception {
        root = new File(args[0]).getCanonicalFile();
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        int controlPort = args.length > 2 ? Integer.parseInt(args[2]) : 5566;
        InetAddress loopback = InetAddress.getLoopbackAddress();

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/cgi-bin/tscmd", TranscendCard::exif);
        http.createContext("/cgi-bin/thumbNail", TranscendCard::thumbnail);
        http.createContext("/cgi-bin/wifi_download", TranscendCard::download);
        http.start();

        final ServerSocket control = new ServerSocket(controlPort, 50, loopback);
        new Thread(() -> {
            while (true) {
                try {
                    clients.add(control.accept());
                } catch (IOException ex) {
                    LOGGER.log(Level.WARNING, "Could not accept client", ex);
                }
            }
        }).start();
        LOGGER.info("Card " + root + " on " + loopback.getHostAddress() + ", HTTP port " + httpPort
                + ", control port " + controlPort);

        // a file is new once it is seen twice with the same size
        Map<String, Long> last = scan(root, new HashMap<String, Long>());
        Set<String> known = new HashSet<String>(last.keySet());
        while (true) {
            Thread.sleep(500);
            Map<String, Long> now = scan(root, new HashMap<String, Long>());
            for (Map.Entry<String, Long> file : now.entrySet()) {
                if (file.getValue().equals(last.get(file.getKey())) && known.add(file.getKey())) {
                    announce(file.getKey());
                }
            }
            last = now;
        }
    }

    private static Map<String, Long> scan(File folder, Map<String, Long> sizes) {
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory())
                scan(file, sizes);
            else
                sizes.put(file.getPath().substring(root.getPath().length()).replace(File.separatorChar, '/'), file.length());
        }
        return sizes;
    }

    private static void announce(String cardPath) throws IOException {
        LOGGER.info("New file " + cardPath + " sent to " + clients.size() + " client(s)");
        byte[] message = (">" + cardPath + "\0").getBytes("ISO-8859-1");
        for (Socket client : clients) {
            try {
                client.getOutputStream().write(message);
            } catch (IOException ex) {
                clients.remove(client);
                client.close();
            }
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int p = pair.indexOf('=');
            if (p > 0)
                query.put(pair.substring(0, p), URLDecoder.decode(pair.substring(p + 1), "ISO-8859-1"));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null)
            exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void exif(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String cardPath = query.getOrDefault("PIC", "");
        File file = new File(root, cardPath);
        List<String> lines = new ArrayList<String>();
        if (!"GET_EXIF".equals(query.get("CMD"))) {
            lines.add("Fail: unknown command");
        } else if (!file.isFile()) {
            lines.add("Fail: no such file " + cardPath);
        } else {
            lines.add("Success: 1");
            lines.add("file: " + cardPath);
            lines.add("Filesize: " + file.length());
            String date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date(file.lastModified()));
            try {
                Metadata metadata = ImageMetadataReader.readMetadata(file);
                ExifSubIFDDirectory exif = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
                if (exif != null) {
                    if (exif.containsTag(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL))
                        date = exif.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
                    if (exif.containsTag(ExifSubIFDDirectory.TAG_FNUMBER))
                        lines.add("F: " + exif.getRational(ExifSubIFDDirectory.TAG_FNUMBER));
                    if (exif.containsTag(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT))
                        lines.add("ISO: " + exif.getInteger(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT));
                    if (exif.containsTag(ExifSubIFDDirectory.TAG_EXPOSURE_BIAS))
                        lines.add("EV: " + exif.getRational(ExifSubIFDDirectory.TAG_EXPOSURE_BIAS));
                }
                JpegDirectory jpeg = metadata.getFirstDirectoryOfType(JpegDirectory.class);
                if (jpeg != null)
                    lines.add("Size: " + jpeg.getImageWidth() + "x" + jpeg.getImageHeight());
            } catch (Exception ex) {
                LOGGER.log(Level.FINE, "No EXIF in " + file, ex);
            }
            lines.add("Date: " + date);
        }
        send(exchange, 200, String.join("<br>\n", lines).getBytes("ISO-8859-1"));
    }

    private static void thumbnail(HttpExchange exchange) throws IOException {
        File file = new File(root, query(exchange).getOrDefault("fn", ""));
        BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
        if (image == null) {
            send(exchange, 404, null);
            return;
        }
        int width = 160, height = Math.max(1, image.getHeight() * width / image.getWidth());
        BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        thumbnail.createGraphics().drawImage(image, 0, 0, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumbnail, "jpg", out);
        send(exchange, 200, out.toByteArray());
    }

    private static void download(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        File file = new File(new File(root, query.getOrDefault("fd", "")), query.getOrDefault("fn", ""));
        send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
    }
}
