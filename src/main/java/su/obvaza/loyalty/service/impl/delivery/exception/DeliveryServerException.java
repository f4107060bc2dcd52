/*
 * Unchecked RestClientException subtype carrying a message and an optional cause; any handler
 * catching RestClientException also catches it.
 */
package su.obvaza.loyalty.service.impl.delivery.exception;

import org.springframework.web.client.RestClientException;

public class DeliveryServerException extends RestClientException {
    public DeliveryServerException(String message) {
        super(message);
    }

    public DeliveryServerException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
