/*
 * Marker interface that adds nothing to the base delete-audit contract.
 */
package su.obvaza.loyalty.service.impl.delivery;

public interface DeliveryLoggingHelperService extends BaseDeliveryLoggingHelperService {
}
