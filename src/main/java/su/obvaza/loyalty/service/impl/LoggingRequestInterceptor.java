/*
 * Logs the response status text and URI of each outgoing REST client request after it has run, and
 * returns the response unchanged.
 */
package su.obvaza.loyalty.service.impl;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class LoggingRequestInterceptor implements ClientHttpRequestInterceptor {

    private static final Logger log = LoggerFactory.getLogger(LoggingRequestInterceptor.class);

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body,
                                        ClientHttpRequestExecution execution) throws IOException {
        // Logging runs only after execution, so a request that fails with IOException here is
        // never logged; body and headers are never logged.
        ClientHttpResponse response = execution.execute(request, body);

        log(request, response);
        return response;
    }

    private void log(HttpRequest request, ClientHttpResponse response) throws IOException {
        log.info("{} {}", response.getStatusText(), request.getURI());
    }
}
