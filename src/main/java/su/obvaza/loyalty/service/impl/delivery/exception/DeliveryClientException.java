/*
 * Unchecked RestClientException subtype with message and message-plus-cause constructors;
 * isAccessServer catches it to log the server as unavailable.
 */
package su.obvaza.loyalty.service.impl.delivery.exception;

import org.springframework.web.client.RestClientException;

public class DeliveryClientException extends RestClientException {
    public DeliveryClientException(String message) {
        super(message);
    }

    public DeliveryClientException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
