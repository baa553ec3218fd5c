/*
 * Checked exception for a failed card operation, such as a failed connection or download,
 * optionally wrapping the underlying cause.
 */
package butt.wifisdaccess;

/**
 * Exception to indicate an recoverable error.
 */
public class WiFiSdException extends Exception {
    private static final long serialVersionUID = 1L;

    public WiFiSdException(String msg) {
        super(msg);
    }

    public WiFiSdException(String msg, Throwable ex) {
        super(msg, ex);
    }
}
