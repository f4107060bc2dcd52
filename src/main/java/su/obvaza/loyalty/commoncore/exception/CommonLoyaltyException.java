package su.obvaza.loyalty.commoncore.exception;

/**
 * Checked base for loyalty failures reported to callers; the message carries text for the user.
 */
public class CommonLoyaltyException extends Exception {

    /**
     * Exception with no message; needed by subclasses that have a no-argument constructor.
     */
    public CommonLoyaltyException() {
    }

    /**
     * The message reaches the user, so it should be readable text rather than technical detail.
     */
    public CommonLoyaltyException(String message) {
        super(message);
    }

    public CommonLoyaltyException(String message, Throwable cause) {
        super(message, cause);
    }
}
