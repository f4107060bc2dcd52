/*
 * Static factory for delivery-server RestTemplates: each template gets its own error handler,
 * which flags statuses below 100 or from 400 up and throws a delivery exception chosen by status
 * range, with the status line and body in the message.
 */
package su.obvaza.loyalty.service.impl.delivery;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

import su.obvaza.loyalty.service.impl.delivery.exception.DeliveryClientException;
import su.obvaza.loyalty.service.impl.delivery.exception.DeliveryServerException;
import su.obvaza.loyalty.service.impl.delivery.exception.DeliveryUnknownException;

/**
 * Builds the RestTemplates for the delivery server.
 */
public final class DeliveryFactory {

    private DeliveryFactory() {
    }

    /**
     * A new template on every call. Any answer outside 1xx-3xx is an error: 4xx becomes
     * DeliveryClientException, 5xx DeliveryServerException, any other status
     * DeliveryUnknownException; the message holds the status and the response body.
     */
    public static RestTemplate createRestTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setErrorHandler(new DeliveryResponseErrorHandler());
        return restTemplate;
    }

    private static class DeliveryResponseErrorHandler implements ResponseErrorHandler {

        @Override
        public boolean hasError(ClientHttpResponse response) throws IOException {
            int status = response.getRawStatusCode();
            // Statuses under 100 are flagged as well as 400 and above, so they are not read as a
            // normal answer.
            return status < 100 || status >= 400;
        }

        @Override
        public void handleError(ClientHttpResponse response) throws IOException {
            int status = response.getRawStatusCode();
            // The body is always read as UTF-8 whatever the Content-Type says; for example a 404
            // gives "404 Not Found: " followed by the body.
            String message = status + " " + response.getStatusText() + ": "
                    + StreamUtils.copyToString(response.getBody(), StandardCharsets.UTF_8);
            if (status >= 400 && status < 500) {
                throw new DeliveryClientException("Ошибка запроса к серверу рассылок " + message);
            }
            if (status >= 500 && status < 600) {
                throw new DeliveryServerException("Ошибка сервера рассылок " + message);
            }
            // Reached only for statuses below 100 or from 600 up, e.g. 99 or 600.
            throw new DeliveryUnknownException("Неизвестный ответ сервера рассылок " + message);
        }
    }
}
