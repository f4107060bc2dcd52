package su.obvaza.loyalty.service.misc.xml.constructor.dao;

/**
 * A constructor tree description cannot be read or built.
 */
public class TreeException extends Exception {

    /**
     * Checked, so every caller that reads a tree must handle read failures.
     */
    public TreeException(String message) {
        super(message);
    }

    public TreeException(String message, Throwable cause) {
        super(message, cause);
    }
}
