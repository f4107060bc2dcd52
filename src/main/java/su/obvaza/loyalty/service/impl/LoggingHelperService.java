/*
 * Contract for writing audit records about changes to objects of type O: an old/new pair, an
 * object with a message, or a bare message. UserResolver and ExternalHandler are nested
 * Serializable callback types.
 */
package su.obvaza.loyalty.service.impl;

import java.io.Serializable;

import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.service.ServiceLoyaltyException;

public interface LoggingHelperService<O> {

    <T extends O> void logAction(T oldObj, T newObj) throws ServiceLoyaltyException;

    <T extends O> String buildActionMessage(T oldObj, T newObj) throws ServiceLoyaltyException;

    void logSimpleMessage(String message);

    void logSimpleMessage(String message, String description);

    <T extends O> void logMessageAndObject(String message, T object);

    interface UserResolver extends Serializable {
        LoyaltyUser getUserName();
    }

    interface ExternalHandler extends Serializable {
        Object call(Object... args);
    }
}
