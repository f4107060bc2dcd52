/*
 * Service exception signalling that a bonus card was not found; the no-argument constructor uses a
 * fixed default message, and the others forward their arguments.
 */
package su.obvaza.loyalty.service.exception.bs;

import su.obvaza.loyalty.service.ServiceLoyaltyException;

public class BSCardNotFoundException extends ServiceLoyaltyException {

    private final static String MESSAGE = "Bonus card not found";

    public BSCardNotFoundException() {
        super(MESSAGE);
    }

    /**
     * The given message fully replaces the default one.
     */
    public BSCardNotFoundException(String message) {
        super(message);
    }

    public BSCardNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

}
