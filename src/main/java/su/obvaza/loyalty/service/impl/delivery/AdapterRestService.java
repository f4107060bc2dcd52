/*
 * Extends the generic REST entity client for adapters in the delivery service's "/gateway-adapter"
 * repository. It adds reads of adapter templates and their variables, a delete-permission check
 * and audit records. Each write wraps the inherited call: it reads the adapter before and/or after
 * the remote change and hands the old and new states to the adapter logging helper. Template and
 * variable lists are fetched with GET from paths appended to the base delivery URL.
 */
package su.obvaza.loyalty.service.impl.delivery;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriTemplate;

import su.obvaza.delivery.domain.spec.VOEntity;
import su.obvaza.delivery.domain.vo.gateway.VOAdapter;
import su.obvaza.delivery.domain.vo.gateway.VOAdapterVariable;
import su.obvaza.delivery.domain.vo.gateway.VOTemplateAdapter;
import su.obvaza.loyalty.service.ServiceLoyaltyException;
import su.obvaza.loyalty.service.impl.delivery.exception.DeliveryClientException;
import su.obvaza.loyalty.service.impl.delivery.exception.DeliveryUnknownException;
import su.obvaza.loyalty.util.service.PropertyService;

@Service
public class AdapterRestService extends RestEntityService<VOAdapter> {

    private static final Logger log = LoggerFactory.getLogger(AdapterRestService.class);
    private static final String REPOSITORY_NAME = "/gateway-adapter";

    private static final String TEMPLATE = "/templates";
    private static final String VARIABLES = "/variables/template";

    /**
     * Built once per instance, after the superclass constructor has run, from the base delivery
     * URL returned at that moment.
     */
    private final UriTemplate CHECK_DELETE_ALLOWED_URL = new UriTemplate(
            getDeliveryUrlTemplate() + "/adapters/{id}/allowedDelete");

    private final AdapterLoggingHelperService adapterLoggingHelperService;

    @Autowired
    public AdapterRestService(
            RestTemplateHelper restTemplateHelper,
            PropertyService propertyService,
            AdapterLoggingHelperService adapterLoggingHelperService) {
        super(VOAdapter.class, REPOSITORY_NAME, restTemplateHelper, propertyService);
        this.adapterLoggingHelperService = adapterLoggingHelperService;
    }


    /**
     * Returns the response body as received, so the result may be null if the server sends no
     * body.
     */
    public List<VOTemplateAdapter> getTemplateAdapterAll() throws DeliveryClientException, DeliveryUnknownException {
        log.debug("Get all {}. url {}", VOTemplateAdapter.class, getAllTemplate().expand());
        final ResponseEntity<List<VOTemplateAdapter>> value = getListResponseEntity(
                TEMPLATE, new ParameterizedTypeReference<List<VOTemplateAdapter>>() {});
        return value.getBody();
    }

    /**
     * For templateAdapterId 12 the request goes to the base delivery URL plus
     * "/variables/template/12".
     */
    public List<VOAdapterVariable> getAdapterVariablesForTemplateAdapter(Long templateAdapterId)
            throws DeliveryClientException, DeliveryUnknownException {
        log.debug("Url find AdapterVariables by typeId {}", templateAdapterId);
        final ResponseEntity<List<VOAdapterVariable>> value = getListResponseEntity(
                VARIABLES + "/" + templateAdapterId, new ParameterizedTypeReference<List<VOAdapterVariable>>() {});
        return value.getBody();
    }

    /**
     * The type reference keeps the list's element type at runtime, so the JSON array is read into
     * the right value class. The request is a GET with no body.
     */
    private <VO extends VOEntity> ResponseEntity<List<VO>> getListResponseEntity(String path, ParameterizedTypeReference<List<VO>> responseType)
            throws DeliveryClientException, DeliveryUnknownException {
        return getRestTemplateHelper().exchange(getDeliveryUrlTemplate().concat(path), HttpMethod.GET, null, responseType);
    }

    /**
     * The adapter is re-read by id after saving so the audit holds the server's stored state.
     * Unlike update, an audit failure here propagates to the caller.
     */
    @Override
    public void save(final VOAdapter entity) throws Exception {
        super.save(entity);

        final VOAdapter savedEntity = getEntityById(entity.getId());

        writeAudit(null, savedEntity);
    }

    /**
     * Reads the adapter before and after the update so the audit compares the two server states.
     * An audit failure is only logged, so the update itself still counts as done.
     */
    @Override
    public void update(final VOAdapter entity) throws DeliveryClientException, DeliveryUnknownException {
        final VOAdapter oldEntity = getEntityById(entity.getId());

        super.update(entity);

        final VOAdapter updatedAdapter = getEntityById(entity.getId());

        try {
            writeAudit(oldEntity, updatedAdapter);
        } catch (ServiceLoyaltyException e) {
            log.error("Failed to save update entity {}", entity, e);
        }
    }

    /**
     * The new side of the audit is the entity passed in, not a re-read copy, so it reflects what
     * the caller sent under this session.
     */
    @Override
    public void updateWithSession(final VOAdapter entity, final Integer sessId)
            throws DeliveryClientException, DeliveryUnknownException {
        final VOAdapter oldEntity = getEntityById(entity.getId());

        super.updateWithSession(entity, sessId);

        try {
            writeAudit(oldEntity, entity);
        } catch (ServiceLoyaltyException e) {
            log.error("Failed to save update entity {}", entity, e);
        }
    }

    /**
     * The adapter must be fetched before deletion, since it can no longer be read afterwards. If
     * the fetch yields null, the logging helper logs an error and skips the audit.
     */
    @Override
    public void delete(final Long id) throws DeliveryClientException, DeliveryUnknownException {
        final VOAdapter entity = getEntityById(id);

        super.delete(id);

        adapterLoggingHelperService.logDeleteAction(entity);
    }

    /**
     * The Boolean reply is unboxed to boolean, so a null reply throws a NullPointerException.
     */
    public boolean isDeleteAllowed(final Long id) {
        return getRestTemplateHelper().getForObject(CHECK_DELETE_ALLOWED_URL.expand(id), Boolean.class);
    }

    /**
     * An anonymous subclass captures List<VOAdapter>, which a plain class literal cannot express.
     */
    @Override
    public ParameterizedTypeReference<List<VOAdapter>> getListParameterizedTypeReference() {
        return new ParameterizedTypeReference<List<VOAdapter>>() {};
    }

    private void writeAudit(final VOAdapter oldEntity, final VOAdapter newEntity) throws ServiceLoyaltyException {
        adapterLoggingHelperService.logAction(oldEntity, newEntity);
    }

}
