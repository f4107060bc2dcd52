/*
 * Extends the generic logging helper for delivery entities with an audit call for deletions.
 */
package su.obvaza.loyalty.service.impl.delivery;

import su.obvaza.delivery.domain.spec.VOEntity;
import su.obvaza.loyalty.service.impl.LoggingHelperService;

public interface BaseDeliveryLoggingHelperService extends LoggingHelperService<VOEntity> {

    void logDeleteAction(VOEntity deletedEntity);

}
