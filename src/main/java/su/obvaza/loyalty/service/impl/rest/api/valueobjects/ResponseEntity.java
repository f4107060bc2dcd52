/*
 * Base wrapper holding a final body; subclasses decide only whether it counts as an error.
 */
package su.obvaza.loyalty.service.impl.rest.api.valueobjects;

public abstract class ResponseEntity<T> {

    private final T body;

    protected ResponseEntity(T body) {
        this.body = body;
    }

    public abstract boolean isError();

    public T body() {
        return body;
    }
}
