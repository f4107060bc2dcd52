/*
 * Service exception signalling that a bonus card already exists; the no-argument constructor uses
 * a fixed default message, and the others forward their arguments.
 */
package su.obvaza.loyalty.service.exception.bs;

import su.obvaza.loyalty.service.ServiceLoyaltyException;

public class BSCardAlreadyExistsException extends ServiceLoyaltyException {

    private final static String MESSAGE = "Bonus card already exists";

    public BSCardAlreadyExistsException() {
        super(MESSAGE);
    }

    /**
     * The given message fully replaces the default one.
     */
    public BSCardAlreadyExistsException(String message) {
        super(message);
    }

    public BSCardAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }

}
