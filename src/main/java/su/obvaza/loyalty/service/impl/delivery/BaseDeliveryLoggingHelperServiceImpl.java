/*
 * Writes an audit record when a delivery or an adapter is deleted, using the audit service and
 * user creation inherited from the shared logging helper base. logDeleteAction picks a message
 * builder from the entity's runtime type, then opens, fills and flushes one audit session keyed by
 * a fresh object.
 */
package su.obvaza.loyalty.service.impl.delivery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.delivery.domain.spec.VOEntity;
import su.obvaza.delivery.domain.vo.delivery.VODelivery;
import su.obvaza.delivery.domain.vo.gateway.VOAdapter;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.service.impl.LoggingHelperServiceImpl;

abstract class BaseDeliveryLoggingHelperServiceImpl
        extends LoggingHelperServiceImpl<VOEntity>
        implements BaseDeliveryLoggingHelperService {

    private static final Logger log = LoggerFactory.getLogger(BaseDeliveryLoggingHelperServiceImpl.class);

    private static final String DELIVERY_ACTION = "Рассылка удалена";
    private static final String ADAPTER_ACTION = "Адаптер удален";

    @Override
    public void logDeleteAction(final VOEntity entity) {
        // A null entity is logged and skipped, so no audit session is opened.
        if (entity == null) {
            log.error("Object for audit is null");
            return;
        }

        // A new object per call keys the session, so separate deletions do not share one.
        final Object session = new Object();

        final LoyaltyUser loyaltyUser = createLoyaltyUser();
        // Stays null for entity types other than the two handled below, and the record is still
        // written without a message.
        String actionMessage = null;

        if (entity instanceof VODelivery) {
            actionMessage = buildDeliveryActionMsg(entity);
        } else if (entity instanceof VOAdapter) {
            actionMessage = buildAdapterActionMsg(entity);
        }

        // Start, add and flush run in this order on the same session key.
        auditService.startLogSession(session);
        auditService.addUserActionRecord(session, loyaltyUser, entity, entity.getClass(), actionMessage);
        auditService.flushLogSession(session);
    }

    /**
     * The cast relies on the caller's instanceof VODelivery check. For id 7 the text is the
     * delivery constant, then " . Идентификатор 7. Наименование " and the delivery name.
     */
    private static String buildDeliveryActionMsg(final VOEntity entity) {
        final StringBuilder builder = new StringBuilder();
        builder.append(DELIVERY_ACTION)
                .append(" . Идентификатор ")
                .append(entity.getId())
                .append(". Наименование ")
                .append(((VODelivery) entity).getDeliveryName());

        return builder.toString();
    }

    /**
     * Uses the generic entity name, so no cast is needed for adapters.
     */
    private static String buildAdapterActionMsg(final VOEntity entity) {
        final StringBuilder builder = new StringBuilder();
        builder.append(ADAPTER_ACTION)
                .append(" . Идентификатор ")
                .append(entity.getId())
                .append(". Наименование ")
                .append(entity.getName());

        return builder.toString();
    }

}
