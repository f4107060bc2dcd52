/*
 * Gives subclasses create, read, update and delete calls for one entity type against a delivery
 * server's REST repository, plus a reachability probe. resetProfile builds every URL template from
 * the host and port properties and the repository name. Until it runs the templates are null, so
 * it has to be called before any request method. Each request expands a template into a URI and
 * passes it to RestTemplateHelper, whose calls throw RestClientException and its subtypes.
 * Subclasses supply the constructor arguments and the list type reference.
 */
package su.obvaza.loyalty.service.impl.delivery;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClientException;
import org.springframework.web.util.UriTemplate;

import su.obvaza.delivery.domain.spec.VOEntity;
import su.obvaza.loyalty.service.IServerAccessibilityChecker;
import su.obvaza.loyalty.service.impl.delivery.exception.DeliveryClientException;
import su.obvaza.loyalty.service.impl.delivery.exception.DeliveryUnknownException;
import su.obvaza.loyalty.util.LoyaltyPropertyProfileAware;
import su.obvaza.loyalty.util.service.PropertyService;

public abstract class RestEntityService<T extends VOEntity> extends LoyaltyPropertyProfileAware
        implements IServerAccessibilityChecker {

    private final static Logger log = LoggerFactory.getLogger(RestEntityService.class);
    private String deliveryUrlTemplate;
    private String repositoryName;
    private UriTemplate byIdTemplate;
    private UriTemplate allTemplate;
    private UriTemplate allTemplateWithSession;
    private UriTemplate isAccess;
    /**
     * Used to deserialise the single-entity response in getEntityById and to label log messages.
     */
    private Class<T> type;


    private final RestTemplateHelper restTemplateHelper;
    private final PropertyService propertyService;

    /**
     * Needed because a Class object cannot describe List<T>; getEntities passes it so the response
     * body is read as a list of T.
     */
    public abstract ParameterizedTypeReference<List<T>> getListParameterizedTypeReference();


    public RestEntityService(Class<T> type, String repositoryName, RestTemplateHelper restTemplateHelper, PropertyService propertyService) {
        this.repositoryName = repositoryName;
        this.restTemplateHelper = restTemplateHelper;
        this.type = type;
        this.propertyService = propertyService;
    }

    @Override
    public boolean isAccessServer() {

        // Only a GET to the isaccess URL that completes without throwing yields true. Any
        // Exception is logged and turned into false, including the NullPointerException from a
        // template that is still null before resetProfile.
        try {
            isAccess();
            return true;
        } catch (DeliveryClientException e) {
            log.warn("Delivery server not available {}", e.getLocalizedMessage());
            return false;
        } catch (DeliveryUnknownException e) {
            log.warn("Delivery unknown error {}", e.getLocalizedMessage());
            return false;
        } catch (Exception e) {
            log.warn("Unknown error {}", e.getMessage());
            return false;
        }

    }

    private void isAccess() throws RestClientException {
        restTemplateHelper.exchange(isAccess.expand(), HttpMethod.GET, null, Void.class);
    }

    public List<T> getEntities() throws RestClientException, DeliveryClientException, DeliveryUnknownException {
        log.debug("Get all {}. url {}", type, allTemplate.expand());

        return getRestTemplateHelper().exchange(allTemplate.expand(), HttpMethod.GET, null, getListParameterizedTypeReference()).getBody();
    }

    public T getEntityById(Long id) throws DeliveryClientException, DeliveryUnknownException {
        // A null id is rejected before the template is expanded, so no request is sent.
        if (id == null) throw new IllegalArgumentException("Entity id can not be null");
        return restTemplateHelper.getForObject(byIdTemplate.expand(id), type);
    }

    public void update(T entity) throws DeliveryClientException, DeliveryUnknownException {
        log.debug("Update {}: {}", type, entity);
        // The PUT goes to the collection URL, not the by-id one, so the entity in the body is all
        // the server receives.
        restTemplateHelper.put(allTemplate.expand(), entity);
    }

    public void save(T entity) throws Exception {
        log.debug("Save entity {}. Url: {} ", entity, allTemplate.expand());
        // The response body is read as a Long and written back onto the caller's entity, so after
        // return that same object carries its new id, or null if the response had no body.
        Long id = restTemplateHelper.exchange(allTemplate.expand(), HttpMethod.POST, new HttpEntity<T>(entity), Long.class).getBody();
        entity.setId(id);
    }

    public void delete(Long id) throws DeliveryClientException, DeliveryUnknownException {
        log.debug("Delete {} by id {}. Url: {} ", type, id, byIdTemplate.expand(id));
        // A null id is rejected here, before the DELETE request is sent.
        if (id == null) throw new IllegalArgumentException("Entity id can not be null");
        restTemplateHelper.delete(byIdTemplate.expand(id));
    }

    public void updateWithSession(T entity, Integer sessId)
            throws DeliveryClientException, DeliveryUnknownException {
        // sessId fills the {sessId} path segment, so 7 gives .../session/7.
        log.debug("Update delivery {} with session {}. url: {}", entity, sessId, allTemplateWithSession.expand(sessId));
        restTemplateHelper.put(allTemplateWithSession.expand(sessId), entity);
    }

    /**
     * Rebuilds the URL templates
     * {@link RestEntityService#byIdTemplate}
     * {@link RestEntityService#allTemplate}
     * {@link RestEntityService#allTemplateWithSession}
     * {@link RestEntityService#isAccess}
     */
    public void resetProfile() {
        byIdTemplate = new UriTemplate(getDeliveryUrlTemplate() + "/id/{id}");

        allTemplate = new UriTemplate(deliveryUrlTemplate);

        allTemplateWithSession = new UriTemplate(deliveryUrlTemplate + "/session/{sessId}");

        isAccess = new UriTemplate(deliveryUrlTemplate + "/isaccess");
    }

    /**
     * Creates a prefix by parameters for resetProfile
     *
     * @param scheme         - URLs scheme
     * @param host           - host
     * @param port           - port
     * @param repositoryName - name of the repository
     * @return url to delivery server
     * @see RestEntityService#resetProfile()
     */
    private static StringBuilder createUrlPrefix(String scheme, String host, String port, String repositoryName) {
        return new StringBuilder().append(scheme).append(host).append(":").append(port)
                .append("/repository/").append(repositoryName);
    }

    protected String getDeliveryUrlTemplate() {
        // The properties are read on every call, so a changed host or port takes effect at the
        // next resetProfile.
        deliveryUrlTemplate = createUrlPrefix("http://",
                propertyService.getProperty("delivery.server.rest.host"),
                propertyService.getProperty("delivery.server.rest.port"),
                repositoryName).toString();
        return deliveryUrlTemplate;
    }

    public UriTemplate getAllTemplate() {
        return allTemplate;
    }

    public RestTemplateHelper getRestTemplateHelper() {
        return restTemplateHelper;
    }
}
