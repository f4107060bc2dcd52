package su.obvaza.loyalty.service.impl.delivery;

import java.net.URI;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;

import su.obvaza.loyalty.service.impl.delivery.exception.DeliveryClientException;
import su.obvaza.loyalty.service.impl.delivery.exception.DeliveryUnknownException;

/**
 * Every call builds a new RestTemplate through DeliveryFactory, so no client state is shared
 * between requests.
 */
@Service
public class RestTemplateHelper {


    /**
     * Creates new RestTemplate and run {@link RestTemplate#exchange(URI, HttpMethod, HttpEntity, ParameterizedTypeReference)}
     */
    public <T> ResponseEntity<T> exchange(URI url, HttpMethod method, HttpEntity<?> requestEntity, ParameterizedTypeReference<T> responseType) throws DeliveryClientException, DeliveryUnknownException {
        // The declared delivery exceptions are subclasses of RestClientException, so callers can
        // catch them together with other REST errors.
        return DeliveryFactory.createRestTemplate().exchange(url, method, requestEntity, responseType);
    }

    /**
     * Creates new RestTemplate and run {@link RestTemplate#exchange(URI, HttpMethod, HttpEntity, Class)}
     */
    public <T> ResponseEntity<T> exchange(URI url, HttpMethod method, HttpEntity<?> requestEntity, Class<T> responseType) throws RestClientException {
        return DeliveryFactory.createRestTemplate().exchange(url, method, requestEntity, responseType);
    }

    /**
     * Creates new RestTemplate and run {@link RestTemplate#getForObject(URI, Class)}
     */
    public <T> T getForObject(URI url, Class<T> responseType) throws RestClientException {
        // The returned object is whatever the factory's template deserialises; a missing body
        // gives null.
        return DeliveryFactory.createRestTemplate().getForObject(url, responseType);
    }

    /**
     * Creates new RestTemplate and run {@link RestTemplate#put(URI, Object)}
     */
    public void put(URI url, Object request) throws RestClientException {
        // PUT returns no body, so the caller gets no confirmation beyond the absence of an
        // exception.
        DeliveryFactory.createRestTemplate().put(url, request);
    }

    /**
     * Creates new RestTemplate and run {@link RestTemplate#delete(URI)}
     */
    public void delete(URI url) throws RestClientException {
        // Deletion is reported only by an exception on failure.
        DeliveryFactory.createRestTemplate().delete(url);
    }

    /**
     * Creates new RestTemplate and run {@link RestTemplate#getForEntity(URI, Class)}
     */
    public <T> ResponseEntity<T> getForEntity(URI url, Class<T> responseType)
            throws RestClientException {
        return DeliveryFactory.createRestTemplate().getForEntity(url, responseType);
    }
    /**
     * Creates new RestTemplate and run {@link RestTemplate#postForObject(URI, Object, Class)}
     */
    public   <T> T postForObject(URI url, Object request, Class<T> responseType) throws RestClientException {
        return DeliveryFactory.createRestTemplate().postForObject(url, request, responseType);
    }
    /**
     * Creates new RestTemplate and run {@link RestTemplate#exchange(String, HttpMethod, HttpEntity, ParameterizedTypeReference, Object...)}
     */
    public <T> ResponseEntity<T> exchange(String url, HttpMethod method, HttpEntity<?> requestEntity,
                                 ParameterizedTypeReference<T>  responseType, Object... uriVariables)
            throws RestClientException{
        // Unlike the URI overloads, the string URL is expanded here with uriVariables in order.
        return DeliveryFactory.createRestTemplate().exchange(url, method, requestEntity, responseType, uriVariables);
    }

}
