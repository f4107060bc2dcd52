/*
 * Acts as the REST client for deliveries and their reference data: it builds endpoint URIs, calls
 * the remote delivery server through RestTemplateHelper and returns the deserialized bodies. It
 * extends the generic RestEntityService for VODelivery, adding endpoints for delivery types,
 * content types and variables, settings, adapters, condition templates, parent/child lookup and
 * filtered search. Saves, updates and deletes are wrapped so that each one also writes an audit
 * record through DeliveryLoggingHelperService. The endpoint templates are fields that resetProfile
 * rebuilds from the configured base URL, so lookups depend on that reset having run.
 */
package su.obvaza.loyalty.service.impl.delivery;

import java.net.URI;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriTemplate;

import su.obvaza.delivery.domain.persistence.delivery.DeliveryState;
import su.obvaza.delivery.domain.persistence.delivery.DeliveryTypeEnum;
import su.obvaza.delivery.domain.vo.condition.VOConditionTemplate;
import su.obvaza.delivery.domain.vo.content.VOContentType;
import su.obvaza.delivery.domain.vo.content.VOContentVariable;
import su.obvaza.delivery.domain.vo.delivery.VODelivery;
import su.obvaza.delivery.domain.vo.delivery.VODeliveryType;
import su.obvaza.delivery.domain.vo.delivery.VODeliveryVariable;
import su.obvaza.delivery.domain.vo.gateway.VOAdapter;
import su.obvaza.loyalty.service.impl.delivery.DeliverySearchResult;
import su.obvaza.loyalty.service.ServiceLoyaltyException;
import su.obvaza.loyalty.service.impl.delivery.exception.DeliveryClientException;
import su.obvaza.loyalty.service.impl.delivery.exception.DeliveryUnknownException;
import su.obvaza.loyalty.util.service.PropertyService;

/**
 * Сервис взаимодействия с сервером компаний.
 */
@Service
public class DeliveryRestService extends RestEntityService<VODelivery> {
    private static final Logger log = LoggerFactory.getLogger(DeliveryRestService.class);

    /**
     * Passed together with the entity class to the RestEntityService constructor.
     */
    private final static String REPOSITORY_NAME = "delivery";
    /**
     * Receives an audit record after each save, update and delete; its checked failures are logged
     * here rather than passed to callers.
     */
    private final DeliveryLoggingHelperService deliveryLoggingHelperService;

    /**
     * These templates stay null until resetProfile builds them from getDeliveryUrlTemplate(), so
     * each lookup method that expands one depends on that call having happened first.
     */
    private UriTemplate variableForTypeUri;
    private UriTemplate deliveryTypeByNameTemplate;
    private UriTemplate deliveryTypeByIdTemplate;
    private UriTemplate deliveryCountByState;
    private UriTemplate contentTypeByDeliveryTypeId;
    private UriTemplate variableWithContentTypeIdTemplate;
    private UriTemplate deliverySettingsTemplate;
    private UriTemplate deliveryWithParentId;
    private UriTemplate deliveryIdUrl;
    private UriTemplate allAdapterUrl;
    private UriTemplate allDeliveryTypeUrl;
    private UriTemplate allDeliveryConditionByDeliveryType;
    /**
     * Kept as a plain string ending in a slash because getDelivery uses it as the base for
     * UriComponentsBuilder and appends query parameters instead of expanding a template.
     */
    private String deliveryUrl;

    /**
     * The entity type and repository name are fixed for VODelivery; the helper and property
     * service go to the base class.
     */
    @Autowired
    public DeliveryRestService(RestTemplateHelper restTemplateHelper, PropertyService propertyService,
                               DeliveryLoggingHelperService deliveryLoggingHelperService) {
        super(VODelivery.class, REPOSITORY_NAME, restTemplateHelper, propertyService);
        this.deliveryLoggingHelperService = deliveryLoggingHelperService;
    }

    /**
     * Audits a creation: after the base save, the stored record is read back by the entity's id
     * and logged against a null old value, so the audit shows what the server kept rather than the
     * caller's object.
     */
    @Override
    public void save(VODelivery entity) throws Exception {
        super.save(entity);
        VODelivery savedEntity = getEntityById(entity.getId());
        writeAudit(null, savedEntity);
    }

    /**
     * Reads a before-image by id, runs the base update, then reads the after-image, which costs
     * two extra round trips; the audit runs only if all three calls succeed, because their
     * exceptions propagate.
     */
    @Override
    public void update(VODelivery entity) throws DeliveryClientException, DeliveryUnknownException {
        VODelivery oldEntity = getEntityById(entity.getId());
        super.update(entity);
        VODelivery updatedDelivery = getEntityById(entity.getId());
        writeAudit(oldEntity, updatedDelivery);
    }

    /**
     * Unlike update, the after-image given to the audit is the caller's entity as sent, not a
     * fresh read, so values the server changes during the update are not in the audit record.
     */
    @Override
    public void updateWithSession(VODelivery entity, Integer sessId) throws DeliveryClientException, DeliveryUnknownException {
        VODelivery oldEntity = getEntityById(entity.getId());
        super.updateWithSession(entity, sessId);
        writeAudit(oldEntity, entity);
    }

    /**
     * The record is fetched before deletion because it cannot be read for the audit afterwards;
     * any exception from logDeleteAction is logged with the id, or null if the lookup returned
     * null, and swallowed, so a delete that succeeded on the server is not reported as failed.
     */
    @Override
    public void delete(Long id) throws DeliveryClientException, DeliveryUnknownException {
        VODelivery entity = getEntityById(id);
        super.delete(id);
        try {
            deliveryLoggingHelperService.logDeleteAction(entity);
        } catch (Exception e) {
            log.error("Audit record error for {} by id {}", VODelivery.class.getSimpleName(), entity != null ? entity.getId() : null);
        }

    }

    /**
     * Rebuilds every endpoint after the base reset so that a changed base URL takes effect; for a
     * base B, deliveryIdUrl becomes B/{id} and deliveryUrl becomes B/.
     */
    @Override
    public void resetProfile() {
        super.resetProfile();
        variableForTypeUri = new UriTemplate(this.getDeliveryUrlTemplate() + "/delivery-type/id/{typeId}/variable");
        deliveryTypeByNameTemplate = new UriTemplate(this.getDeliveryUrlTemplate() + "/delivery-type/type/{type}");
        deliveryTypeByIdTemplate = new UriTemplate(this.getDeliveryUrlTemplate() + "/delivery-type/id/{id}");
        deliveryCountByState = new UriTemplate(this.getDeliveryUrlTemplate() + "/state/{state}/count");
        contentTypeByDeliveryTypeId = new UriTemplate(this.getDeliveryUrlTemplate() + "/content-type/deliverytype/{deliveryTypeId}");
        variableWithContentTypeIdTemplate = new UriTemplate(this.getDeliveryUrlTemplate() + "/content-type/id/{id}/content-variable");
        deliverySettingsTemplate = new UriTemplate(this.getDeliveryUrlTemplate() + "/setting");
        deliveryWithParentId = new UriTemplate(this.getDeliveryUrlTemplate() + "/parentid/{parentid}");
        deliveryUrl = this.getDeliveryUrlTemplate() + "/";
        deliveryIdUrl = new UriTemplate(this.getDeliveryUrlTemplate() + "/{id}");
        allAdapterUrl = new UriTemplate(this.getDeliveryUrlTemplate() + "/adapters");
        allDeliveryTypeUrl = new UriTemplate(this.getDeliveryUrlTemplate() + "/deliverytypes");
        allDeliveryConditionByDeliveryType = new UriTemplate(this.getDeliveryUrlTemplate() + "/conditiontemplate/{deliverytypeid}");

    }

    /**
     * The anonymous subclass keeps the List<VODelivery> element type at runtime so the base class
     * can deserialize JSON arrays, which erasure would otherwise lose.
     */
    @Override
    public ParameterizedTypeReference<List<VODelivery>> getListParameterizedTypeReference() {
        return new ParameterizedTypeReference<List<VODelivery>>() {
        };
    }

    /**
     * Sends a GET to the variable endpoint of the given type and returns the body as received;
     * there is no explicit null check, so a null deliveryType fails at getId().
     */
    public List<VODeliveryVariable> getDeliveryVariablesForType(VODeliveryType deliveryType) throws DeliveryClientException, DeliveryUnknownException {
        log.debug("Url find DeliveryVariables by typeId {}",variableForTypeUri.expand(deliveryType.getId()));
        ResponseEntity<List<VODeliveryVariable>> objects = getRestTemplateHelper().exchange(
                variableForTypeUri.expand(deliveryType.getId()), HttpMethod.GET, null, new ParameterizedTypeReference<List<VODeliveryVariable>>() {
                });
        return objects.getBody();
    }

    /**
     * Поиск типа рассылки по имени.
     *
     * @param typeName тип искомой сущности
     * @return возвращает найденую сущность
     * @throws DeliveryClientException ошибка запроса к дельвери серверу
     */
    public VODeliveryType getDeliveryTypeByName(DeliveryTypeEnum typeName) throws DeliveryClientException, DeliveryUnknownException {
        // Rejects null before the template is expanded, so no URI is ever built without the type
        // segment.
        if (typeName == null) {
            throw new IllegalArgumentException("Entity type name can't be empty");
        }

        // The enum constant is expanded through its string form, so a constant X yields the path
        // ending in /delivery-type/type/X.
        URI uri = deliveryTypeByNameTemplate.expand(typeName);
        log.debug("Url find DeliveryType by type name {}", uri);
        return  getDeliveryTypeByUrl(uri);
    }

    /**
     * Поиск типа рассылки по ID.
     *
     * @param id идентификатор искомого типа рассылки.
     * @return найденый тип рассылки.
     * @throws DeliveryClientException возникает если ошибка запроса или при десериализации ответа.
     */
    public VODeliveryType getDeliveryTypeById(Long id) throws DeliveryClientException, DeliveryUnknownException {
        if (id == null) {
            throw new IllegalArgumentException("Entity id can not be null");
        }
        URI uri = deliveryTypeByIdTemplate.expand(id);
        log.debug("Url find DeliveryType by id {}", uri);
        return getDeliveryTypeByUrl(uri);
    }

    /**
     * Получение типов контента для выбраного типа рассылки.
     *
     * @param deliveryTypeId идентификатор типа рассылки.
     * @return список найденых типов контента.
     * @throws DeliveryClientException возникает при неверных параметрах запроса или возникновении ошибок
     * при десериализации ответа.
     */
    public List<VOContentType> getContentTypesByDeliveryTypeId(Long deliveryTypeId) throws DeliveryClientException, DeliveryUnknownException {
        if (deliveryTypeId == null) {
            throw new IllegalArgumentException("Entity id can not be null");
        }

        // The list body is returned straight from the response, with no filtering and no
        // replacement of an empty or missing body.
        URI uri = contentTypeByDeliveryTypeId.expand(deliveryTypeId);
        log.debug("Url find DeliveryType by deliveryTypeID {}", uri);
        ParameterizedTypeReference<List<VOContentType>> parameterizedTypeReference = new ParameterizedTypeReference<List<VOContentType>>() {
        };
        return getRestTemplateHelper().exchange(uri, HttpMethod.GET, null, parameterizedTypeReference).getBody();
    }

    /**
     * Получение списка ContentVariable для выбранного ContentType.
     *
     * @param id идентификатор типа контента
     * @return список ContentVariable для переднного contentType
     * @throws DeliveryClientException ошибка при неправильных параметрах запроса или ошибки десериализации
     */
    public List<VOContentVariable> getVariablesWithContentTypeId(Long id) throws DeliveryClientException, DeliveryUnknownException {
        if (id == null) {
            throw new IllegalArgumentException("Entity id can not be null");
        }

        URI uri = variableWithContentTypeIdTemplate.expand(id);
        log.debug("Url find contentVariable with contentTypeId {}", uri);
        return getRestTemplateHelper().exchange(uri, HttpMethod.GET, null,
                new ParameterizedTypeReference<List<VOContentVariable>>() {
                }).getBody();
    }

    /**
     * Sends the settings as a POST body and reads the response only as a String, which is
     * discarded.
     */
    public void postDeliverySetting(Settings settings) throws RestClientException, DeliveryClientException, DeliveryUnknownException {
        log.debug("Post delivery settings {}", settings);
        if (settings == null) {
            throw new IllegalArgumentException("Settings can not be null");
        }
        // The settings template has no variables, so expand() with no arguments gives the fixed
        // URI.
        URI uri = deliverySettingsTemplate.expand();
        log.debug("Url {}", uri);
        // RestTemplate raises ResourceAccessException for I/O failures such as a refused
        // connection; this maps it to DeliveryClientException with a no-connection message, while
        // other RestClientException subtypes pass through as declared.
        try{
        getRestTemplateHelper().exchange(uri, HttpMethod.POST, new HttpEntity<>(settings), String.class);
        }catch (ResourceAccessException ex){
            throw new DeliveryClientException("Отсутствует связь с сервисом");

        }

    }

    /**
     * Поиск рассылки с указанным ParentId.
     *
     * @param parentId искомого ParentId
     * @return искомая рассылка
     * @throws DeliveryClientException ошибка при неправильных параметрах запроса или ошибки десериализации
     */
    public VODelivery getDeliveryWithParentId(Long parentId) throws DeliveryClientException, DeliveryUnknownException {

        log.debug("Get delivery with parentId {}", parentId);
        // Returns the single child, or null both when there is none and when there is more than
        // one; for example, a parent with two drafts gives a count of 2, a warning and null.
        List<VODelivery> deliveries = getAllDeliveryWithParentId(parentId);

        if (deliveries.isEmpty()) {
            log.warn("Delivery with parentId {} null", parentId);
            return null;
        }
        // The atomics serve as mutable holders because the lambda may capture only effectively
        // final locals; the reference keeps the last element seen, which is the answer only when
        // the count is 1.
        AtomicReference<VODelivery> atomicReference = new AtomicReference<>();
        AtomicInteger atomicInteger = new AtomicInteger(0);
        deliveries.forEach(voDelivery -> {atomicInteger.addAndGet(1); atomicReference.set(voDelivery);});

        if(atomicInteger.get() > 1){
            log.warn("Active delivery with id {} more 1", parentId);
            return null;
        }
        return atomicReference.get();
    }

    /**
     *Найти все рассылки по задасному parentId
     * @param parentId рассылки
     * @return список рассылок
     * @throws DeliveryClientException ошибка при неправильных параметрах запроса или ошибки десериализации
     */
    public List<VODelivery> getAllDeliveryWithParentId(Long parentId)throws DeliveryClientException, DeliveryUnknownException{
        log.debug("Get deliveries with parentId {}", parentId);

        // A null parentId is rejected before the URI is built, so getDeliveryWithParentId and the
        // state-change flows that call this fail at once for a delivery with no id.
        if (parentId == null) {
            throw new IllegalArgumentException("Entity id can not be null");
        }

        URI uri = deliveryWithParentId.expand(parentId);
        log.debug("Url {}", uri);
        ParameterizedTypeReference<List<VODelivery>> parameterizedTypeReference = new ParameterizedTypeReference<List<VODelivery>>() {
        };
        return getRestTemplateHelper().exchange(uri, HttpMethod.GET, null, parameterizedTypeReference).getBody();
    }

    /**
     *Поиск рассылок по заданным параметрам
     * @param limit маскимальная длина списка
     * @param offset начальная позиция списка
     * @param deliveryName поиск по названию
     * @param orderName поиск по номеру заказа
     * @param beginDate дата опроса первой генерации
     * @param endDate дата опроса последней генерации
     * @param typeId  поиск по типу рассылки
     * @param adapterId поиск по коду адаптера
     * @param deliveryStates поиск по статусу рассылки
     * @return список рассылок
     * @throws DeliveryClientException ошибка при неправильных параметрах запроса или ошибки десериализации
     */

    public DeliverySearchResult getDelivery (Integer limit, Integer offset,  String deliveryName,
                                             String orderName,  LocalDate beginDate,  LocalDate endDate,
                                              Long typeId, Long adapterId,  Set<DeliveryState> deliveryStates)
            throws DeliveryClientException, DeliveryUnknownException {
        log.debug("Get deliveries by limit {}, offset {}", limit, offset);


        // Limit and offset are always added, and each filter is appended only when present, so an
        // empty name string counts the same as null; for example, limit 10, offset 0 and typeId 5
        // alone give deliveryUrl followed by ?limit=10&offset=0&typeid=5.
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(deliveryUrl).
                queryParam("limit", limit).queryParam("offset",offset);
        if (StringUtils.isNotEmpty(deliveryName)){
            uriComponentsBuilder.queryParam("deliveryname", deliveryName);
        }
         if(StringUtils.isNotEmpty(orderName)){
             uriComponentsBuilder.queryParam("ordername",orderName);
         }
         if(beginDate != null){
             uriComponentsBuilder.queryParam("begindate", beginDate);
         }
         if(endDate != null){
             uriComponentsBuilder.queryParam("enddate",endDate);
         }

         if (typeId != null){
             uriComponentsBuilder.queryParam("typeid",typeId);
         }
         if(adapterId != null){
             uriComponentsBuilder.queryParam("adapterid",adapterId);
         }

         // encode() runs on the built components so that names with spaces or Cyrillic letters are
         // percent-encoded in the final URI.
         URI uri = uriComponentsBuilder.build().encode().toUri();
         // The state filter goes in the POST body rather than the query, so the search uses POST
         // even though it only reads.
         HttpEntity<Set<DeliveryState>> httpEntity = new HttpEntity<>(deliveryStates);

         ParameterizedTypeReference<DeliverySearchResult> parameterizedTypeReference =
                 new ParameterizedTypeReference<DeliverySearchResult>() {};
         log.debug("Url: {}", uri);
         ResponseEntity<DeliverySearchResult> responseEntity= getRestTemplateHelper().exchange(uri,
                 HttpMethod.POST, httpEntity, parameterizedTypeReference );
         DeliverySearchResult deliverySearchResult = responseEntity.getBody();

         return  deliverySearchResult;

    }

    /**
     * Поиск рассылки по id
     * @param deliveryId id
     * @return объект рассылки
     * @throws DeliveryClientException Ошибка при неправильных параметрах запроса или ошибки десериализации
     */
    public VODelivery getDeliveryById(Long deliveryId) throws DeliveryClientException, DeliveryUnknownException {
        log.debug("Get delivery by id {}", deliveryId);

        // Unlike the other id lookups, a null id is not rejected here before expansion.
        URI uri = deliveryIdUrl.expand(deliveryId);
        log.debug("Url: {}", uri);
        return getRestTemplateHelper().getForEntity(uri, VODelivery.class).getBody();
    }

    /**
     * Поиск всех адаптеров
     * @return Список всех адаптеров
     * @throws DeliveryClientException ошибка при неправильных параметрах запроса или ошибки десериализации
     */
    public List<VOAdapter> getAllAdapters() throws DeliveryClientException, DeliveryUnknownException {
        log.debug("Get all adapters");
        // Fetches the whole adapter list in one GET, with no paging parameters.
        ResponseEntity<List<VOAdapter>> responseEntity = getRestTemplateHelper().exchange(allAdapterUrl.expand(),
                HttpMethod.GET, null, new ParameterizedTypeReference<List<VOAdapter>>() {});

        return responseEntity.getBody();
    }

    /**
     * Поиск всех типов рассылок
     * @return список всех типов рассылок
     * @throws DeliveryClientException ошибка при неправильных параметрах запроса или ошибки десериализации
     */

    public List<VODeliveryType> getAllDeliveryTypes() throws DeliveryClientException, DeliveryUnknownException {
        log.debug("Get all delivery type");

        // Like getAllAdapters, this returns the full list in a single unpaged GET.
        ResponseEntity<List<VODeliveryType>> responseEntity = getRestTemplateHelper().exchange(allDeliveryTypeUrl.expand(),
                HttpMethod.GET, null, new ParameterizedTypeReference<List<VODeliveryType>>() {});

        return responseEntity.getBody();

    }

    /**
     * Поиск доступных условий рассылок по типу рассылки
     * @param deliveryTypeId id типа рассылки
     * @return список условий по типу рассылки
     * @throws DeliveryClientException ошибка при неправильных параметрах запроса или ошибки десериализации
     */
    public List<VOConditionTemplate> getAllConditionTemplateByTypeDeliveryType(Long deliveryTypeId) throws DeliveryClientException, DeliveryUnknownException {
        log.debug("Get all condition template by deliveryTypeId {}", deliveryTypeId);
        // deliveryTypeId is not null-checked before it is expanded into the path.
        URI uri = allDeliveryConditionByDeliveryType.expand(deliveryTypeId);
        ResponseEntity<List<VOConditionTemplate>> responseEntity = getRestTemplateHelper().exchange(uri,HttpMethod.GET,
                null, new ParameterizedTypeReference<List<VOConditionTemplate>>() {});
        return responseEntity.getBody();
    }

    /**
     * Shared by save, update and updateWithSession; only ServiceLoyaltyException is caught and
     * logged with both images, so an audit failure never undoes a change already made on the
     * server.
     */
    private void writeAudit(VODelivery oldEntity, VODelivery newEntity) {
        try {
            deliveryLoggingHelperService.logAction(oldEntity, newEntity);
        } catch (ServiceLoyaltyException e) {
            log.error("Audit record error for type {}. Old entity: {}. New entity: {}",
                    VODelivery.class.getSimpleName(), oldEntity, newEntity);
        }
    }

    /**
     * Common GET for both type lookups; getForObject returns the deserialized body directly, with
     * no ResponseEntity wrapper to inspect.
     */
    private VODeliveryType getDeliveryTypeByUrl(URI uri) throws DeliveryClientException, DeliveryUnknownException {
        VODeliveryType deliveryType = getRestTemplateHelper().getForObject(uri, VODeliveryType.class);
        return deliveryType;
    }
}
