package su.obvaza.loyalty.service.exeptions;

/**
 * Checked error on the server side: the remote server failed, could not be reached or holds data
 * in a wrong state.
 */
public class ServerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so the remote failure's stack trace stays attached.
     */
    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
