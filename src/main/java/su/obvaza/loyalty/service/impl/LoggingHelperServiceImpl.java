/*
 * Writes each audit entry in its own session: every public method makes a fresh Object as the
 * session key, starts the session, adds one user action record and flushes it. The acting user
 * comes from an optional UserResolver set through setUserResolver. Subclasses supply
 * buildActionMessage, which logAction calls before opening the session.
 */
package su.obvaza.loyalty.service.impl;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.service.AuditService;
import su.obvaza.loyalty.service.ServiceLoyaltyException;

public abstract class LoggingHelperServiceImpl<O> implements LoggingHelperService<O> {

    private static final Logger log = LoggerFactory.getLogger(LoggingHelperServiceImpl.class);

    protected UserResolver userResolver;

    @Autowired
    protected AuditService auditService;

    @Override
    public <T extends O> void logAction(T oldObj, T newObj) throws ServiceLoyaltyException {
        final Object session = new Object();
        final LoyaltyUser loyaltyUser = createLoyaltyUser();
        // The message is built first, so a ServiceLoyaltyException from it leaves no session
        // started.
        final String message = buildActionMessage(oldObj, newObj);

        auditService.startLogSession(session);
        // The record is attached to newObj when present and otherwise to oldObj, so a deletion
        // with newObj null is logged against the old object.
        if (newObj != null) {
            auditService.addUserActionRecord(session, loyaltyUser, newObj, newObj.getClass(), message);
        } else {
            auditService.addUserActionRecord(session, loyaltyUser, oldObj, oldObj.getClass(), message);
        }
        auditService.flushLogSession(session);
    }

    @Override
    public void logSimpleMessage(String message) {
        final Object session = new Object();
        final LoyaltyUser loyaltyUser = createLoyaltyUser();

        auditService.startLogSession(session);
        // No object or class is attached; only the user and the message are recorded.
        auditService.addUserActionRecord(session, loyaltyUser, null, null, message);
        auditService.flushLogSession(session);
    }

    @Override
    public void logSimpleMessage(String message, String description) {
        final Object session = new Object();
        final LoyaltyUser loyaltyUser = createLoyaltyUser();

        auditService.startLogSession(session);
        auditService.addUserActionRecord(session, loyaltyUser, null, null, message);
        // The description goes only to the debug log, not into the audit record.
        log.debug("campaign diff {}", description);
        auditService.flushLogSession(session);
    }

    @Override
    public <T extends O> void logMessageAndObject(String message, T object) {
        final Object session = new Object();
        final LoyaltyUser loyaltyUser = createLoyaltyUser();

        auditService.startLogSession(session);
        auditService.addUserActionRecord(session, loyaltyUser, object, object.getClass(), message);
        auditService.flushLogSession(session);
    }

    protected LoyaltyUser createLoyaltyUser() {
        LoyaltyUser loyaltyUser;
        // Without a resolver, or when it returns null, a placeholder user with uid 0, name unknown
        // user and no roles is used. If the call inside the try throws, a warning is logged and
        // null is returned.
        if (userResolver == null || userResolver.getUserName() == null) {
            loyaltyUser = LoyaltyUser.builder().uid("0").userName("unknown user").roles(new ArrayList<>()).build();
        } else {
            //fill user from user session
            try {
                loyaltyUser = userResolver.getUserName();
            } catch (Exception e) {
                log.warn("Error while getting user from session", e);
                loyaltyUser = null;
            }
        }
        return loyaltyUser;
    }

    public UserResolver getUserResolver() {
        return userResolver;
    }

    public void setUserResolver(UserResolver userResolver) {
        this.userResolver = userResolver;
    }
}
