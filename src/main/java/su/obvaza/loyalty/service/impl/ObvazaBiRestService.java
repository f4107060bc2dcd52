/*
 * Thin wrapper over ObvazaBiClient: a reachability probe plus two lookups that return the client's
 * results and let ServiceLoyaltyException pass through.
 */
package su.obvaza.loyalty.service.impl;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.service.IServerAccessibilityChecker;
import su.obvaza.loyalty.service.ServiceLoyaltyException;
import su.obvaza.loyalty.service.exeptions.RestMethodCallException;
import su.obvaza.loyalty.service.impl.rest.api.ObvazaBiClient;
import su.obvaza.loyalty.service.impl.rest.api.model.SegmentInfo;

/**
 * Reaches the BI server through ObvazaBiClient and reports whether it is reachable.
 */
@Service
public class ObvazaBiRestService implements IServerAccessibilityChecker {

    @Autowired
    private ObvazaBiClient obvazaBiClient;

    @Override
    public boolean isAccessServer() {
        // Reachable means getServerVersion returned non-null; a null version or either caught
        // exception gives false, and any other exception propagates to the caller.
        try {
            if (obvazaBiClient.getServerVersion() != null) {
                return true;
            }
        } catch (ServiceLoyaltyException | RestMethodCallException e) {
            return false;
        }
        return false;
    }

    public Collection<SegmentInfo> getSegmentInfos() throws ServiceLoyaltyException {
        return obvazaBiClient.getSegmentInfos();
    }

    /**
     * segmentName goes to the client as given, with no null or empty check here.
     */
    public Collection<String> getSectionsBySegment(String segmentName) throws ServiceLoyaltyException {
        return obvazaBiClient.getSectionsBySegment(segmentName);
    }
}
