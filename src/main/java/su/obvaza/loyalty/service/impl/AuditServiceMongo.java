/*
 * Buffers audit records per session in memory and writes them to MongoDB only when the session is
 * flushed. A caller starts a session with startLogSession and adds records with
 * addUserActionRecord. It then either calls flushLogSession, which saves the buffered records
 * through UserActionMongoRepository, or revertLogSession, which drops them. Every public method
 * takes the same ReentrantLock, so buffer changes and repository reads are serialised across
 * threads, and the read methods see only stored records, never buffered ones.
 */
package su.obvaza.loyalty.service.impl;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.UserAction;
import su.obvaza.loyalty.service.dao.UserActionMongoRepository;
import su.obvaza.loyalty.service.AuditService;

@Service
public class AuditServiceMongo implements AuditService<Object> {

    private static final Logger log = LoggerFactory.getLogger(AuditServiceMongo.class);

    /**
     * Maps a session id to the records added since startLogSession; it is a plain HashMap, so it
     * is only touched while logLock is held.
     */
    private Map<Object, List<UserAction>> logBuffer;

    private ReentrantLock logLock;

    @Autowired
    private UserActionMongoRepository userActionRepository;

    /**
     * Creates the buffer and the lock after injection, before any public method can use them.
     */
    @PostConstruct
    private void init() {
        logBuffer = new HashMap<Object, List<UserAction>>();
        logLock = new ReentrantLock();
    }

    @Override
    public <T> void addUserActionRecord(Object sessionId, LoyaltyUser user, T object, Class<? extends T> clazz,
                                        String action) {
        final String GET_ID = "getId";
        UserAction ua = new UserAction();
        try {
            logLock.lock();
            ua.setId(null);
            ua.setDate(new Date());
            if (user != null) {
                ua.setUserId(user.getUid());
                ua.setUserName(user.getUserName());
            }
            // The id comes from a public no-argument getId found by reflection on the object's
            // runtime class; clazz is only checked for null, and a null getId result becomes the
            // string "null".
            if (object != null && clazz != null) {
                ua.setCampaignId(String.valueOf(object.getClass().getMethod(GET_ID).invoke(object)));
            }
            ua.setAction(action);
            // A null session id still builds the record but buffers nothing; with a non-null id,
            // startLogSession must have run first so that the list exists.
            if (sessionId != null) {
                List<UserAction> uaList = logBuffer.get(sessionId);
                uaList.add(ua);
                log.debug("save audit log {}", ua);
            }

        } catch (NoSuchMethodException | NullPointerException | SecurityException | IllegalAccessException | InvocationTargetException e) {
            log.debug("Can't get object's ID for class {}", object != null ? object.getClass().getCanonicalName() : null);
            ua.setId("Can't get object's ID for class " + (object != null && object.getClass() != null ? object.getClass().getCanonicalName() : null));
        } catch (Exception ex) {
            log.error("Error saving audit log", ex);
        } finally {
            logLock.unlock();
        }
    }

    @Override
    public List<UserAction> getUserActions() {
        // Stays null if the repository read fails, so callers can get null rather than an empty
        // list.
        List<UserAction> rv = null;
        try {
            log.debug("try to read all audit log");
            logLock.lock();
            rv = userActionRepository.findAll();
            log.debug("read all audit log was successful. items read size: {}", rv.size());
        } catch (Exception ex) {
            log.error("Error read audit log", ex);
        } finally {
            logLock.unlock();
        }
        return rv;
    }

    @Override
    public List<UserAction> getUserActions(LoyaltyUser loyaltyUser) {
        List<UserAction> rv = new ArrayList<>();
        if (loyaltyUser == null) {
            log.warn("can`t read audit log for 'null' user");
            return rv;
        }
        try {
            log.debug("try to read audit log for user: {}", loyaltyUser);
            logLock.lock();
            List<UserAction> lua = userActionRepository.findAll();
            // Filters all stored records in memory; a record with a null user id never matches,
            // and if the read fails the records matched so far are returned.
            for(UserAction ua : lua) {
                if (ua.getUserId() != null && ua.getUserId().equals(loyaltyUser.getUid())) {
                    rv.add(ua);
                }
            }
            log.debug("read audit log was successful. items read size: {}", rv.size());
        } catch (Exception ex) {
            log.error("Error read audit log", ex);
        } finally {
            logLock.unlock();
        }
        return rv;
    }

    @Override
    public void flushLogSession(Object sessionId) {
        try {
            logLock.lock();
            if (sessionId != null) {
                // remove returns the buffered list and ends the session in one step, and the
                // records are saved one by one in the order they were added.
                for (UserAction ua : logBuffer.remove(sessionId)) {
                    userActionRepository.save(ua);
                    log.debug("audit log item saved: {}", ua);
                }
            }

        } catch (Exception ex) {
            log.error("Error saving audit log", ex);
        } finally {
            logLock.unlock();
        }
    }

    @Override
    public void revertLogSession(Object sessionId) {
        try {
            logLock.lock();
            if (sessionId != null) {
                // Discards the buffered records without saving them; nothing from this session has
                // reached the repository yet.
                logBuffer.remove(sessionId);
                log.debug("audit log session reverted: {}", sessionId);
            }
        } catch (Exception ex) {
            log.error("Error reverting audit log", ex);
        } finally {
            logLock.unlock();
        }
    }

    @Override
    public void startLogSession(Object sessionId) {
        try {
            logLock.lock();
            if (sessionId != null) {
                // Restarting a live session only logs a warning and then replaces its list, so any
                // records buffered so far are lost.
                if(logBuffer.containsKey(sessionId)){
                    log.warn("audit log session already started: {}", sessionId);
                }
                logBuffer.put(sessionId, new ArrayList<UserAction>());
                log.debug("new audit log session started: {}", sessionId);
            }
        } catch (Exception ex) {
            log.error("Error start audit log session", ex);
        } finally {
            logLock.unlock();
        }
    }
}
