/*
 * Response wrapper whose isError always reports false, marking its body as a normal result.
 */
package su.obvaza.loyalty.service.impl.rest.api.valueobjects;

public class SuccessResponseEntity<T> extends ResponseEntity<T> {
    public SuccessResponseEntity(T body) {
        super(body);
    }

    @Override
    public boolean isError() {
        return false;
    }

}
