/*
 * RestTemplate subclass that adds a basic authorization interceptor at construction, so every
 * request it sends carries the credentials.
 */
package su.obvaza.loyalty.service.impl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.support.BasicAuthorizationInterceptor;
import org.springframework.web.client.RestTemplate;

/**
 * RestTemplate that sends every request with HTTP basic authorization for the given user.
 */
public class BasicAuthRestTemplate extends RestTemplate {

    public BasicAuthRestTemplate(String username, String password) {
        // Copies the existing interceptors into a new list, so the auth interceptor is appended
        // after them instead of replacing them.
        List<ClientHttpRequestInterceptor> interceptors = new ArrayList<>(getInterceptors());
        interceptors.add(new BasicAuthorizationInterceptor(username, password));
        setInterceptors(interceptors);
    }
}
