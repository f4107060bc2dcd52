/*
 * Service exception signalling that an account was not found; the no-argument constructor supplies
 * a fixed default message, and the others forward their arguments.
 */
package su.obvaza.loyalty.service.exception.bs;

import su.obvaza.loyalty.service.ServiceLoyaltyException;

public class BSAccountNotFoundException extends ServiceLoyaltyException {

    private final static String MESSAGE = "Account not found";

    public BSAccountNotFoundException() {
        super(MESSAGE);
    }

    /**
     * The given message fully replaces the default one.
     */
    public BSAccountNotFoundException(String message) {
        super(message);
    }

    public BSAccountNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

}
