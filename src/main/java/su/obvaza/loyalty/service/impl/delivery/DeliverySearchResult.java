/*
 * Marks search results whose entries are deliveries (VODelivery) as a distinct result type.
 */
package su.obvaza.loyalty.service.impl.delivery;

import su.obvaza.delivery.domain.vo.delivery.VODelivery;
import su.obvaza.loyalty.domain.cards.EntitySearchResult;

public class DeliverySearchResult extends EntitySearchResult<VODelivery> {

}
