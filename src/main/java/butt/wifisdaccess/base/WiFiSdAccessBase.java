/*
 * Keeps the connection properties and the listener list that concrete card implementations share.
 * setProperty and getProperty store strings in a Properties table. The protected fire methods let
 * a subclass pass connection, error and new-image events to each registered listener in the order
 * they were added. Listeners are held in a plain list, so a listener added twice is called twice,
 * and removeListener takes out one occurrence per call.
 */
package butt.wifisdaccess.base;

import butt.wifisdaccess.WiFiSdAccess;
import butt.wifisdaccess.WiFiSdListener;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Base-Implementation which already implements most of the interface.
 */
public abstract class WiFiSdAccessBase implements WiFiSdAccess {
    private Properties properties = new Properties();
    private ArrayList<WiFiSdListener> listeners = new ArrayList<WiFiSdListener>();

    @Override
    public void setProperty(String key, String property) {
        // Properties rejects a null key or value with a NullPointerException.
        properties.setProperty(key, property);
    }

    @Override
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    protected void fireConnectionClosed() {
        for (WiFiSdListener listener : listeners) {
            listener.connectionClosed();
        }
    }

    protected void fireError(Exception ex) {
        for (WiFiSdListener listener : listeners) {
            listener.errorOccured(ex);
        }
    }

    protected void fireConnectionEstablished() {
        for (WiFiSdListener listener : listeners) {
            listener.connectionEstablished();
        }
    }

    protected void fireNewImage(String path) {
        for (WiFiSdListener listener : listeners) {
            listener.newImage(path);
        }
    }

    @Override
    public void addListener(WiFiSdListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(WiFiSdListener listener) {
        this.listeners.remove(listener);
    }
}
