/*
 * Connects to the card at the host given as the first argument and, for every image the card
 * reports, prints its EXIF fields and saves its preview as preview-NAME and the full file as NAME
 * in the folder given as the second argument. Any further key=value arguments are set as card
 * properties before connecting. The per-image work runs in the newImage callback of a listener
 * registered before connect. The main thread only reads standard input and closes the card once
 * that input ends.
 */
import butt.wifisdaccess.DownloadProgressListener;
import butt.wifisdaccess.WiFiSdException;
import butt.wifisdaccess.WiFiSdListener;
import butt.wifisdaccess.model.Exif;
import butt.wifisdaccess.transcend.WiFiSdAccessTranscend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Watches a card: prints each new picture's EXIF info, saves its preview and
 * downloads it into OUT_FOLDER, until standard input ends.
 * 
 * Run after mvn -B verify: java -cp target/classes example/CardWatcher.java HOST OUT_FOLDER [key=value ...]
 */
public class CardWatcher {
    public static void main(final String[] args) throws IOException {
        final File outFolder = new File(args[1]);
        final WiFiSdAccessTranscend card = new WiFiSdAccessTranscend();
        for (int i = 2; i < args.length; i++) {
            // The limit of 2 keeps any later '=' in the value, so a=b=c sets key a to b=c; each
            // extra argument must contain an '='.
            String[] property = args[i].split("=", 2);
            card.setProperty(property[0], property[1]);
        }
        card.addListener(new WiFiSdListener() {
            public void connectionEstablished() {
                System.out.println("Connected to " + args[0]);
            }

            public void connectionClosed() {
                System.out.println("Connection closed");
            }

            public void errorOccured(Exception ex) {
                System.out.println("Error: " + ex);
            }

            public void newImage(String remotePath) {
                System.out.println("New image: " + remotePath);
                Exif exif = card.getExifFor(remotePath);
                if (exif != null)
                    System.out.println("  " + exif.getPath() + ", " + exif.getFileSize() + " bytes, taken " + exif.getDate()
                            + ", ISO " + exif.getIso() + ", F/" + exif.getAperture() + ", EV " + exif.getEv() + ", "
                            + (exif.getSize() == null ? "?" : exif.getSize().getWidth() + "x" + exif.getSize().getHeight()));
                // Keeps the part after the last '/', so /DCIM/100TSCIF/IMG0001.JPG gives
                // IMG0001.JPG; a path without '/' is kept whole because lastIndexOf returns -1.
                final String name = remotePath.substring(remotePath.lastIndexOf('/') + 1);
                try (OutputStream out = new FileOutputStream(new File(outFolder, name))) {
                    // A null preview only skips the preview file; the full download still runs.
                    byte[] preview = card.downloadPreview(remotePath);
                    if (preview != null)
                        Files.write(new File(outFolder, "preview-" + name).toPath(), preview);
                    card.downloadFile(remotePath, out, new DownloadProgressListener() {
                        public void progress(int totalBytes, int totalSize) {
                            System.out.print("\r  " + totalBytes + " of " + totalSize + " bytes");
                        }

                        public void finished(int totalBytes, int totalSize) {
                            System.out.println("\r  downloaded " + name + ": " + totalBytes + " bytes");
                        }
                    });
                } catch (IOException | WiFiSdException ex) {
                    // Catching here lets the next announced image still be handled after one
                    // fails.
                    System.out.println("Download failed: " + ex);
                }
            }
        });
        card.connect(args[0]);
        // read returns -1 only at end of input, so this waits until standard input is closed.
        while (System.in.read() >= 0) {
        }
        card.close();
    }
}
