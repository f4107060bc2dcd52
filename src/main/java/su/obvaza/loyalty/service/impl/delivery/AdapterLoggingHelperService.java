/*
 * Type for the adapter audit-message builder; it declares nothing beyond
 * BaseDeliveryLoggingHelperService.
 */
package su.obvaza.loyalty.service.impl.delivery;

public interface AdapterLoggingHelperService extends BaseDeliveryLoggingHelperService {
}
