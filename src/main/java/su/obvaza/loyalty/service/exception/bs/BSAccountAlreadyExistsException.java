/*
 * Service exception signalling that an account already exists; the no-argument constructor uses a
 * fixed default message, and the others pass their arguments to ServiceLoyaltyException.
 */
package su.obvaza.loyalty.service.exception.bs;

import su.obvaza.loyalty.service.ServiceLoyaltyException;

public class BSAccountAlreadyExistsException extends ServiceLoyaltyException {

    private final static String MESSAGE = "Account already exists";

    public BSAccountAlreadyExistsException() {
        super(MESSAGE);
    }

    /**
     * The given message fully replaces the default one.
     */
    public BSAccountAlreadyExistsException(String message) {
        super(message);
    }

    public BSAccountAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }

}
