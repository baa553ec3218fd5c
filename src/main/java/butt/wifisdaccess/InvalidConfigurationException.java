/*
 * Checked exception for a bad setting, such as a non-integer control port, which is passed to
 * listeners through fireError.
 */
package butt.wifisdaccess;

/**
 * Exception to indicate a misconfiguration.
 */
public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String msg) {
        super(msg);
    }

    public InvalidConfigurationException(String msg, Throwable ex) {
        super(msg, ex);
    }
}
