/*
 * Unchecked RestClientException subtype with message and cause constructors; isAccessServer
 * catches it separately to log an unknown delivery error.
 */
package su.obvaza.loyalty.service.impl.delivery.exception;

import org.springframework.web.client.RestClientException;

public class DeliveryUnknownException extends RestClientException {
    
    public DeliveryUnknownException(String message) {
        super(message);
    }
    public DeliveryUnknownException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
