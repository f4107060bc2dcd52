package su.obvaza.loyalty.service.impl.rest.api.model;

import su.obvaza.loyalty.domain.JsonPassThrough;

/**
 * Counter of a loyalty program member as the counter server returns it. The service only passes it
 * on, so the properties are kept as they came and written back unchanged.
 */
public class CounterSum extends JsonPassThrough {
}
