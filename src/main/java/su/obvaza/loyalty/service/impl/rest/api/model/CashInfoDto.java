package su.obvaza.loyalty.service.impl.rest.api.model;

import su.obvaza.loyalty.domain.JsonPassThrough;

/**
 * Cash register as the cash server lists it. The service only passes it on, so the properties are
 * kept as they came and written back unchanged.
 */
public class CashInfoDto extends JsonPassThrough {
}
