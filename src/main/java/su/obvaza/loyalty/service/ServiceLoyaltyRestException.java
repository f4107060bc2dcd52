package su.obvaza.loyalty.service;

import org.springframework.web.client.RestClientException;

/**
 * Unchecked REST error of a loyalty server; the message carries the body of the error response.
 */
public class ServiceLoyaltyRestException extends RestClientException {

    /**
     * Unchecked through RestClientException: callers need not declare it, and handlers for
     * RestClientException catch it.
     */
    public ServiceLoyaltyRestException(String message) {
        super(message);
    }

    public ServiceLoyaltyRestException(String message, Throwable cause) {
        super(message, cause);
    }
}
