package su.obvaza.loyalty.service.impl.delivery;

import su.obvaza.loyalty.domain.JsonPassThrough;

/**
 * Settings posted to the delivery server. The loyalty side does not interpret them, so they are
 * kept as name/value pairs and sent as the properties of one JSON object.
 */
public class Settings extends JsonPassThrough {
}
