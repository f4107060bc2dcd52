/*
 * Service exception with three constructors, taking nothing, a message, or a message and a cause,
 * which are passed to the base class.
 */
package su.obvaza.loyalty.service;

public class ServiceLoyaltyException extends su.obvaza.loyalty.commoncore.exception.CommonLoyaltyException {

    public ServiceLoyaltyException() {
    }

    public ServiceLoyaltyException(String message) {
        super(message);
    }

    public ServiceLoyaltyException(String message, Throwable cause) {
        super(message, cause);
    }
}
