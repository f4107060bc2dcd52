/*
 * Variant of ResonseEntity whose isError always reports true for the wrapped body.
 */
package su.obvaza.loyalty.service.impl.rest.api.valueobjects;

public class ErrorResposeEntity<T> extends ResonseEntity<T>{
    public ErrorResposeEntity(T body) {
        super(body);
    }

    @Override
    public boolean isError() {
        return true;
    }
}
