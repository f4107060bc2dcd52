package su.obvaza.loyalty.service.impl.rest.api.valueobjects;

/**
 * Holds a response body of type T that cannot be reassigned, and leaves it to subclasses to report
 * through isError whether it stands for a failure.
 */
public abstract class ResonseEntity<T> {

    private final T body;

    protected ResonseEntity(T body) {
        this.body = body;
    }

    public abstract boolean isError();

    public T body() {
        return this.body;
    }
}
