/*
 * Client for the delivery service's lock endpoints: it locks a delivery by id and then commits or
 * reverts the resulting lock session by its lock id. resetProfile builds every URL template from
 * the host, port and context-path properties. Until it runs the template fields are null, so lock,
 * commit and revert calls fail. Callers take the lock id returned by a lock call and pass it to
 * commit or revert.
 */
package su.obvaza.loyalty.service.impl.delivery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriTemplate;

import su.obvaza.loyalty.service.impl.delivery.exception.DeliveryClientException;
import su.obvaza.loyalty.service.impl.delivery.exception.DeliveryUnknownException;
import su.obvaza.loyalty.util.LoyaltyPropertyProfileAware;
import su.obvaza.loyalty.util.service.PropertyService;

@Service
public class DeliveryLockService extends LoyaltyPropertyProfileAware {

    private static final Logger log = LoggerFactory.getLogger(DeliveryLockService.class);

    /**
     * Base URL shared by all the templates below and rebuilt by resetProfile.
     */
    private String deliveryLockUrl;
    private UriTemplate deliveryLockUrlTemplate;
    private UriTemplate deliveryCommitUrlTemplate;
    private UriTemplate deliveryRevertUrlTemplate;
    private UriTemplate deliveryGetLockedDeliveryTemplate;

    private final PropertyService propertyService;
    private final RestTemplateHelper restTemplateHelper;

    @Autowired
    public DeliveryLockService(RestTemplateHelper restTemplateHelper, PropertyService propertyService) {
        this.restTemplateHelper = restTemplateHelper;
        this.propertyService = propertyService;
    }

    // The lock repository path is fixed; repositoryName is not used.
    private static StringBuilder createUrlPrefix(String scheme, String host, String port, String contextPath,
                                                 String repositoryName) {
        return new StringBuilder()
                .append(scheme)
                .append(host)
                .append(":")
                .append(port)
                .append(contextPath)
                .append("/repository/lock");
    }

    /**
     * Returns the server's lock id unchanged, including null when no id is returned.
     */
    public Integer lockDelivery(Long deliveryId) throws DeliveryClientException, DeliveryUnknownException {
        log.debug("Lock delivery id {}. url {}", deliveryId, deliveryLockUrlTemplate.expand(deliveryId));
        return restTemplateHelper.postForObject(deliveryLockUrlTemplate.expand(deliveryId), null, Integer.class);
    }

    /**
     * Unlike lockDelivery, this method rejects a null id before any request and treats a null
     * reply as a failed lock by throwing IllegalStateException.
     */
    public Integer lockDeliveryWithExceptionOnFail(Long deliveryId) throws DeliveryClientException, DeliveryUnknownException {
        if (deliveryId == null) {
            throw new IllegalArgumentException("null id argument");
        }
        Integer id = restTemplateHelper.postForObject(deliveryLockUrlTemplate.expand(deliveryId), null, Integer.class);
        if (id == null) {
            throw new IllegalStateException("Unable to lock object");
        }
        return id;
    }

    /**
     * Sends a PUT to the commit URL for the lock id obtained from a lock call.
     */
    public void commit(Integer lockId) throws DeliveryClientException, DeliveryUnknownException {
        log.debug("Commit delivery session {}. url {}", lockId, deliveryCommitUrlTemplate.expand(lockId));
        restTemplateHelper.put(deliveryCommitUrlTemplate.expand(lockId), Void.class);
    }

    /**
     * Sends a PUT to the revert URL for the same lock id.
     */
    public void revert(Integer lockId) throws DeliveryClientException, DeliveryUnknownException {
        log.debug("Revert delivery session {}. url {}", lockId, deliveryRevertUrlTemplate.expand(lockId));
        restTemplateHelper.put(deliveryRevertUrlTemplate.expand(lockId), Void.class);
    }

    /**
     * Reads the properties on every call, so the result follows the active property profile.
     */
    protected String getUrlTemplate() {
        return createUrlPrefix(
                "http://",
                propertyService.getProperty("delivery.server.rest.host"),
                propertyService.getProperty("delivery.server.rest.port"),
                propertyService.getProperty("delivery.server.rest.context-path"),
                "lock").toString();
    }

    /**
     * Rebuilds every template from the current properties, so a profile change takes effect here.
     * For delivery id 42 the lock URL becomes the base plus "/delivery/id/42/lock".
     */
    public void resetProfile() {
        deliveryLockUrl = getUrlTemplate();
        deliveryLockUrlTemplate = new UriTemplate(deliveryLockUrl + "/delivery/id/{id}/lock");
        deliveryCommitUrlTemplate = new UriTemplate(deliveryLockUrl + "/delivery/id/{id}/commit");
        deliveryRevertUrlTemplate = new UriTemplate(deliveryLockUrl + "/delivery/id/{id}/revert");
        deliveryGetLockedDeliveryTemplate = new UriTemplate(deliveryLockUrl + "/id/{id}/delivery");
    }

}
