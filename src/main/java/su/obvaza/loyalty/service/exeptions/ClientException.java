package su.obvaza.loyalty.service.exeptions;

/**
 * Checked error caused by the client's request or data; the message carries text for the user.
 */
public class ClientException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Leaves the message null, so it carries no text for the user.
     */
    public ClientException() {
    }

    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
