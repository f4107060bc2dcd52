/*
 * Response wrapper whose isError always reports true, so callers treat its body as an error
 * payload.
 */
package su.obvaza.loyalty.service.impl.rest.api.valueobjects;

public class ErrorResponseEntity<T> extends ResponseEntity<T> {

    public ErrorResponseEntity(T body) {
        super(body);
    }

    @Override
    public boolean isError() {
        return true;
    }
}
