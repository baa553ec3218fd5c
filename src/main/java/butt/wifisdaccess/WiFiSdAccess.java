package butt.wifisdaccess;

import butt.wifisdaccess.model.Exif;

import java.io.Closeable;
import java.io.OutputStream;

/**
 * Main access interface to a wireless sd card.
 * 
 */
public interface WiFiSdAccess extends Closeable {
    /**
     * Try to connect to the given remote
     * 
     * @param connectionUrl
     *            IP-Address or hostname of given url
     */
    void connect(String connectionUrl);

    /**
     * Load properties to configure connection. There are no mandatory
     * properties, but depending condition of the card, some properties must be
     * set. Have a look into implementation for various properties.
     * 
     * @param key
     *            Key of the property
     * @param property
     *            an actual value for given key.<br>
     *            If you need to parse a specific type (e.g. integer), see the
     *            documentation.
     */
    public void setProperty(String key, String property);

    /**
     * Return the value of a given property
     * 
     * @param key
     *            property to query
     */
    public String getProperty(String key);

    /**
     * Adds the given listener, so that it gets all events published by the SD
     * card.
     */
    public void addListener(WiFiSdListener listener);

    /**
     * Removes the given listener, so that it may be GCed
     */
    public void removeListener(WiFiSdListener listener);

    /**
     * Returns all infos about the remote file (can be human readable through
     * accessor functions)
     * 
     * @param remotePath
     *            Path on remote (eg. /Photo/IMG0001.JPG)
     * @return Exif informations, or <code>null</code> on error
     */
    public Exif getExifFor(String remotePath);

    /**
     * Download a small Preview/Thumbnail of given remotePath
     * 
     * @param remotePath
     *            Path on remote (eg. /Photo/IMG0001.JPG)
     * @return byte-array containing the file or <code>null</code> on error
     */
    public byte[] downloadPreview(String remotePath);

    /**
     * Downloads the specified remote file to the given output stream. The given
     * folder must contain both folder and file (eg. /Photo/IMG0001.JPG)
     * 
     * @param remotePath
     *            Position of the remote file (eg. /Photo/IMG0001.JPG)
     * @param out
     *            Stream where to write output.
     * @param listener
     *            Receiver to get informed about the progress
     */
    public void downloadFile(String remotePath, OutputStream out, DownloadProgressListener listener) throws WiFiSdException;
 }
