/*
 * RestTemplate error handler: hasError flags statuses 400 to 599, then handleError reads the body
 * in the response charset and throws it as ServiceLoyaltyRestException.
 */
package su.obvaza.loyalty.service.impl;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.ResponseErrorHandler;

import su.obvaza.loyalty.service.ServiceLoyaltyRestException;

/**
 * Turns a 4xx or 5xx answer of the VPos into ServiceLoyaltyRestException whose message is the
 * response body, or the status when the body is empty.
 */
@Component
public class VPosResponseErrorHandler implements ResponseErrorHandler {

    @Override
    public boolean hasError(ClientHttpResponse response) throws IOException {
        int status = response.getRawStatusCode();
        // Statuses 1xx to 3xx, and any status from 600 up, are not treated as errors and pass on
        // to normal response extraction.
        return status >= 400 && status < 600;
    }

    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
        MediaType contentType = response.getHeaders().getContentType();
        // Falls back to UTF-8 when there is no Content-Type or it has no charset parameter, e.g.
        // plain application/json.
        Charset charset = contentType != null && contentType.getCharset() != null
                ? contentType.getCharset() : StandardCharsets.UTF_8;
        String body = StreamUtils.copyToString(response.getBody(), charset);
        // An empty or whitespace-only body becomes e.g. "503 Service Unavailable", so the message
        // is never blank.
        if (!StringUtils.hasText(body)) {
            body = response.getRawStatusCode() + " " + response.getStatusText();
        }
        throw new ServiceLoyaltyRestException(body);
    }
}
