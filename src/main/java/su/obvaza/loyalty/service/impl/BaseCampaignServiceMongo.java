/*
 * Stores, queries, copies and activates campaigns of one concrete type `T`, plus their catalogs,
 * which live as separate documents. The subclass repository serves id-based reads, saves and
 * deletes, while `mongoTemplate` serves filtered queries and the separate template collection.
 * Writes go through `saveCampaign`, which assigns missing ids and codes, logs the old and new
 * document, and writes per-shop or all-shop meta info for ACTIVE, END_TIME and CLOSE states.
 * Copying a campaign or template clones each catalog and its items under fresh ObjectIds, so the
 * stored originals stay as they are.
 */
package su.obvaza.loyalty.service.impl;

import com.rits.cloning.Cloner;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignMetaInfo;
import su.obvaza.loyalty.domain.CampaignMetaInfoId;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.Counter;
import su.obvaza.loyalty.domain.CounterToUnload;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.ShopLabel;
import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.domain.catalogs.CatalogItem;
import su.obvaza.loyalty.service.dao.CampaignMongoRepository;
import su.obvaza.loyalty.service.dao.CampaignMongoRepositoryCustom;
import su.obvaza.loyalty.service.dao.CatalogItemMongoRepositoryImpl;
import su.obvaza.loyalty.service.dao.CatalogMongoRepository;
import su.obvaza.loyalty.service.dao.ObjectConverterType;
import su.obvaza.loyalty.service.CampaignChangeOperationsService;
import su.obvaza.loyalty.service.CampaignMetaInfoService;
import su.obvaza.loyalty.service.CampaignService;
import su.obvaza.loyalty.service.ServiceLoyaltyException;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.util.LoyaltyPropertyProfileAware;
import su.obvaza.loyalty.util.service.PropertyService;

/**
 *
 * Base class for managing campaigns
 */
@SuppressWarnings("unused, unchecked")
@Slf4j
public abstract class BaseCampaignServiceMongo<T extends Campaign> extends LoyaltyPropertyProfileAware implements CampaignService<T> {

    /**
     * States for which `saveCampaign` writes campaign meta info after the save; other states, such
     * as DRAFT or DRAFT_ACTIVE, are saved without it.
     */
    private static final Set<CampaignState> YAML_STATES = EnumSet.of(CampaignState.ACTIVE, CampaignState.END_TIME, CampaignState.CLOSE);

    /**
     * Base campaign class
     */
    private final Class<T> entityClass;

    /**
     * The class passed here drives every `mongoTemplate` query and `createCampaign`, so it must be
     * the concrete stored type and have an accessible no-arg constructor.
     */
    protected BaseCampaignServiceMongo(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    /**
     * Each subclass supplies the repository for its campaign type; `getCampaign`, `save`, `delete`
     * and `exists` all go through it.
     */
    public abstract CampaignMongoRepository<T, String> getCampaignMongoRepository();

    /**
     * Template that encapsulates basic interactions with the Mongo document-oriented database.
     */
    @Autowired
    protected MongoTemplate mongoTemplate;

    /**
     * Supplies new campaign ids from the "SEQUENCE_CAMPAIGN" sequence when a campaign is saved
     * without one.
     */
    @Autowired
    private LoyaltyGenerateIdService loyaltyGenerateIdService;

    /**
     * Receives an (old, new) pair per save or delete, with null standing for the missing side,
     * plus failure messages.
     */
    @Autowired
    private CampaignLoggingHelperService campaignLoggingHelperService;

    @Autowired
    private CampaignMetaInfoService campaignMetaInfoService;

    @Autowired
    private CatalogItemMongoRepositoryImpl catalogItemMongoRepository;

    /**
     * Reassigns catalog and counter ids when campaigns are copied, templated or activated.
     */
    @Autowired
    private CampaignChangeOperationsService catalogChangeIdService;

    /**
     * Read for the "unloadDiscountByShops" switch and the api credentials used to fetch shop
     * groups.
     */
    @Autowired
    private PropertyService propertyService;

    /**
     * Queried for shop groups with tags when a campaign reaching a meta-info state has none of its
     * own.
     */
    @Autowired
    private RestCampaignDataService campaignServiceData;

    @Autowired
    private CatalogMongoRepository catalogMongoRepository;

    public void resetProfile() {
    }

    @Override
    public Class<? extends Campaign> getType() {
        return entityClass;
    }

    @Override
    public List<T> getCampaignsActiveAndEnd() {
        log.debug("Get {} active and end", entityClass);
        // The result is ACTIVE campaigns whose end is at least one DAY_TIME in the past.
        return new ArrayList<>(getCampaignsByFilter(CampaignFilter.builder()
                .states(Collections.singletonList(CampaignState.ACTIVE))
                .dateType(CampaignFilter.DateTypeFilter.END)
                .endDate(new Date(System.currentTimeMillis() - DAY_TIME))
                .build()));
    }

    @Deprecated
    @Override
    public List<T> getCampaigns() {
        log.debug("get all campaigns");
        return getCampaignMongoRepository().findAll();
    }

    @Override
    public T getCampaign(final String campaignId) {
        // Returns null when no document has this id; callers such as `saveCampaign` rely on that
        // to tell a new campaign from an update.
        return getCampaignMongoRepository().findOne(campaignId);
    }

    @Override
    public T getFullCampaign(final String campaignId) {
        log.debug("Get full campaign with id {}", campaignId);
        T campaign = getCampaign(campaignId);
        if(campaign == null) {
            return null;
        }
        // Stored catalogs are references; each list entry is replaced in place with a catalog
        // loaded together with its items, so list order is kept.
        if(CollectionUtils.isNotEmpty(campaign.getCampaignCatalogs())) {
            ListIterator<Catalog> iterator = campaign.getCampaignCatalogs().listIterator();
            while(iterator.hasNext()) {
                Catalog catalog = iterator.next();
                iterator.set(catalogMongoRepository.findCatalogWithCatalogItems(catalog.getId()));
            }
        }
        return campaign;
    }

    @Override
    public List<T> getCampaignsByParentId(final String parentId) {
        return getCampaignMongoRepository().findByParentId(parentId);
    }

    @Override
    public List<T> getCampaignsByCode(final String code) {
        return getCampaignMongoRepository().findByCode(code);
    }

    public List<T> getCampaignsByIdsByPage(Set<String> ids, Integer firstObjNum, Integer pageSize, Sort sort, ObjectConverterType converterType) {
        // A repository without the custom paging interface yields an empty page instead of failing
        // on the cast below.
        if( getCampaignMongoRepository() != null && !CampaignMongoRepositoryCustom.class.isAssignableFrom(getCampaignMongoRepository().getClass())) {
            return new ArrayList<>();
        }
        return ((CampaignMongoRepositoryCustom) getCampaignMongoRepository()).findByIdsByPage(ids, firstObjNum, pageSize, sort, converterType);

    }

    @Override
    public void removeCampaign(String campaignId) {
        log.info("Remove campaign with id {}", campaignId);
        Campaign removeCampaign =  getCampaign(campaignId);
        // Catalogs and their items are removed before the campaign document; if the campaign
        // delete then fails, the catalogs are already gone and the failure is logged and rethrown.
        if(!ObjectUtils.isEmpty(removeCampaign) && !ObjectUtils.isEmpty(removeCampaign.getCampaignCatalogs()) && CollectionUtils.isNotEmpty(removeCampaign.getCampaignCatalogs())) {
            removeCampaign.getCampaignCatalogs().forEach(catalog -> {
                if(!ObjectUtils.isEmpty(catalog) && !StringUtils.isEmpty(catalog.getId())) {
                    catalogMongoRepository.removeCatalogWithItems(catalog.getId());
                }
            });
        }
        // Read again just before the delete so the logged "old" side reflects the campaign as it
        // stands when removed.
        Campaign oldCampaign = getCampaign(campaignId);
        try {
            // A delete failure is logged with the campaign and rethrown as
            // `IllegalStateException`, while the catalogs removed above stay removed.
            getCampaignMongoRepository().delete(campaignId);
            campaignLoggingHelperService.logAction(oldCampaign, null);
        } catch (Exception e) {
            campaignLoggingHelperService.logMessageAndObject("Не удалось удалить акцию", oldCampaign);
            throw new IllegalStateException("Не удалось удалить акцию", e);
        }
    }

    @Override
    public void removeCampaigns(List<T> campaigns) {
        log.info("Remove campaigns with ids {}", campaigns.stream().map(Campaign::getId).collect(Collectors.joining(", ")));
        // Catalogs of all given campaigns are removed in one call; campaigns with a null catalog
        // list contribute nothing, and no action log is written here.
        catalogMongoRepository.removeCatalogWithItemsIn(campaigns.stream()
                .filter(campaign -> campaign.getCampaignCatalogs() != null)
                .flatMap(campaign -> campaign.getCampaignCatalogs().stream())
                .collect(Collectors.toList()));
        getCampaignMongoRepository().delete(campaigns);
    }

    public List<T> getActiveCampaigns() {
        log.debug("get all campaigns with active");
        return getCampaignsByFilter(CampaignFilter.builder().states(Collections.singletonList(CampaignState.ACTIVE)).build());
    }

    protected List<T> getCampaignsForDemoVpos() {
        log.debug("get campaigns for demo vpos");

        // The result lists TO_CONFIRM campaigns first, then TO_CONFIRM_DRAFT_ACTIVE ones, then
        // ACTIVE ones, in that order.
        List<T> toConfirm = getCampaignsByFilter(CampaignFilter.builder().states(Collections.singletonList(CampaignState.TO_CONFIRM)).build());

        List<T> toConfirmDraftActive = getCampaignsByFilter(
                CampaignFilter.builder().states(Collections.singletonList(CampaignState.TO_CONFIRM_DRAFT_ACTIVE)).build()
        );

        // Each draft-active campaign points at the active campaign it replaces through its parent
        // id.
        List<String> idsForExcludeActive = toConfirmDraftActive.stream()
                .map(Campaign::getParentId)
                .collect(Collectors.toList());

        CampaignFilter.CampaignFilterBuilder filter = CampaignFilter.builder();
        filter.states(Collections.singletonList(CampaignState.ACTIVE));

        // The ids filter is only set when there are parent ids; in `getCampaignsByFilter` it feeds
        // `getCriteriaExcludeCampaignIds`.
        if(CollectionUtils.isNotEmpty(idsForExcludeActive)) {
            filter.ids(idsForExcludeActive);
        }

        List<T> active = getCampaignsByFilter(filter.build());

        toConfirm.addAll(toConfirmDraftActive);

        toConfirm.addAll(active);

        return toConfirm;
    }

    @Override
    public void saveCampaignWithCatalogs(T campaign) throws ServiceLoyaltyException, ClientException {
        //сохранение каталогов запускаем в отделном потоке
        log.info("Save campaign with catalog {}", campaign);
        // The catalog save runs on the common pool and is awaited before the campaign is saved, so
        // its catalogs and items exist first; a failure inside the task reaches the caller.
        CompletableFuture.runAsync(() -> {
            List<Catalog> catalogs = campaign.getCampaignCatalogs();
            if (catalogs != null) {
                // Catalogs are saved concurrently on the common pool, each with its own items, so
                // no catalog save may depend on another's.
                catalogs.parallelStream().forEach(catalog -> catalogMongoRepository.saveCatalogWithCatalogItems(catalog));
            }
        }).join();
        saveCampaign(campaign);
    }


    @Override
    public void saveCampaign(final T campaign) throws ServiceLoyaltyException, ClientException {
        log.debug("Save campaign {} with id value {}", entityClass, campaign.getId());
        // Only a null id gets a generated one; an empty string is kept as the id.
        if (campaign.getId() == null) {
            String id = loyaltyGenerateIdService.generateId("SEQUENCE_CAMPAIGN").toString();
            campaign.setId(id);
        }

        // A null or empty code falls back to the id, e.g. a new campaign given id "42" gets code
        // "42".
        if (StringUtils.isEmpty(campaign.getCode())) {
            campaign.setCode(campaign.getId());
        }

        Campaign oldCampaign;
        try {
            // The previous version is read before the write so the action log can compare old and
            // new; for a new campaign it is null.
            oldCampaign = getCampaign(campaign.getId());
            getCampaignMongoRepository().save(campaign);
        } catch (Exception ex) {
            campaignLoggingHelperService.logSimpleMessage("Не удалось сохранить акцию", ExceptionUtils.getStackTrace(ex));
            throw new ServiceLoyaltyException("Не удалось сохранить акцию", ex);
        }
        try {
            // A logging failure raises `ServiceLoyaltyException` although the campaign document is
            // already written, and meta info is then not written.
            campaignLoggingHelperService.logAction(oldCampaign, campaign);
        } catch (Exception ex) {
            campaignLoggingHelperService.logSimpleMessage("Не удалось зажурналировать сохранение акции", ExceptionUtils.getStackTrace(ex));
            throw new ServiceLoyaltyException("Не удалось зажурналировать сохранение акции", ex);
        }

        // Meta info follows the logged save, so a failed save or log leaves it untouched.
        if (YAML_STATES.contains(campaign.getState())) {
            saveLsToYaml(campaign);
            log.debug("loyalty schema has been stored to Yaml Discount System");
        }
    }

    private void saveLsToYaml(T campaign) throws ClientException {
        List<CounterToUnload> countersToUnload = new ArrayList<>();

        // Counters are collected only for ACTIVE campaigns; for END_TIME and CLOSE the meta info
        // gets an empty counter list.
        if (campaign.getState() == CampaignState.ACTIVE) {
            for (CampaignResult campaignResult : campaign.getResults()) {
                if (!CollectionUtils.isEmpty(campaignResult.getCounters())) {
                    for (Counter counter : campaignResult.getCounters()) {
                        // A counter without a name gets campaign name, underscore and counter id,
                        // e.g. campaign "Spring" with counter "7" gives "Spring_7". The campaign
                        // document was written before this call, so the name reaches the meta info
                        // here.
                        if (StringUtils.isEmpty(counter.getName())) {
                            counter.setName(campaign.getName() + "_" + counter.getId());
                        }

                        countersToUnload.add(CounterToUnload.builder().id(counter.getId()).counterName(counter.getName()).build());
                    }
                }
            }
        }

        // `BooleanUtils.toBoolean` treats a missing property as false, so the single "All" record
        // below is written unless the switch is set.
        if (BooleanUtils.toBoolean(propertyService.getProperty("unloadDiscountByShops"))) { //выгрузка на конкретные магазины
            final String userName = propertyService.getProperty("api.username");
            final String password = propertyService.getProperty("api.password");
            final LoyaltyUser loyaltyUser = LoyaltyUser.builder().userName(userName).password(password).build();
            // When the campaign has no shop groups, they are fetched with the configured api user
            // and stored on the campaign object.
            if (campaign.getShopGroupLabels().isEmpty()) { //если нет с фронта, вытащим магазины
                campaign.setShopGroupLabels(campaignServiceData.getDiscountGroupsWithTags(loyaltyUser));
            }
            // Labels from all groups are flattened, so a campaign with two groups of three labels
            // each produces six meta-info records.
            for (ShopLabel label : campaign.getShopGroupLabels().stream().flatMap(e -> e.getLabels().stream()).collect(Collectors.toList())) {
                // Each record is keyed by campaign id plus target label code and carries the
                // current state, the catalogs and the collected counters.
                campaignMetaInfoService.addCampaignMetaInfo(CampaignMetaInfo.builder()
                        .id(CampaignMetaInfoId.builder().campaignId(campaign.getId()).targetLabelCode(label.getCode()).build())
                        .state(campaign.getState())
                        .campaignCatalog(campaign.getCampaignCatalogs())
                        .counters(countersToUnload)
                        .build()
                );
            }
        } else { //на все магазины
            // Without per-shop unloading, one record with the label code "All" stands for every
            // shop.
            campaignMetaInfoService.addCampaignMetaInfo(CampaignMetaInfo.builder()
                    .id(CampaignMetaInfoId.builder().campaignId(campaign.getId()).targetLabelCode("All").build())
                    .state(campaign.getState())
                    .campaignCatalog(campaign.getCampaignCatalogs())
                    .counters(countersToUnload)
                    .build()
            );
        }
    }


    @Override
    public void saveTemplateCampaign(final Campaign templateCampaign) {
        // Templates live in their own collection, apart from the campaign collection used by the
        // repository.
        mongoTemplate.save(templateCampaign, getCampaignTemplateCollectionName());
    }

    @Override
    public void createTemplateCampaign(@NotNull Campaign campaign) {
        // The caller's campaign is deep-cloned so resetting its id, code, state and parents leaves
        // the original untouched. Catalog copying and the template save run in a future that is
        // not kept, so this method returns before the template is stored and sees no exception
        // from that task.
        Campaign originalCampaign = new Cloner().deepClone(campaign);
        log.info("Create template with campaign id {}", originalCampaign.getId());
        originalCampaign.setId(null);
        originalCampaign.setCode("");
        originalCampaign.setState(CampaignState.DRAFT);
        originalCampaign.setParentId(null);
        originalCampaign.setCompositeParentId(null);

        //Сначала поменяем ид каталогов
        Campaign changedCampaign = catalogChangeIdService.changeCatalogIdRandom(originalCampaign);

        //Массовую операцию по сохранению каталогов вынесем в асинхрон
        CompletableFuture.runAsync(() -> changeCatalogIds(changedCampaign));
    }

    /**
     * Each catalog's items must be loaded under its current id before that id is replaced;
     * afterwards the catalog and every item get new ObjectIds, and each item is pointed at its
     * catalog's new id.
     */
    private void changeCatalogIds(Campaign originalCampaign) {
        List<Catalog> catalogs = originalCampaign.getCampaignCatalogs();
        catalogs.forEach(catalog -> {
            List<CatalogItem> items = catalogItemMongoRepository.findCatalogItemsByCatalogId(catalog.getId());
            catalog.setId(ObjectId.get().toString());
            log.debug("Create new catalog {}", catalog.getId());
            catalog.setCatalogItems(
                    items.parallelStream().peek(catalogItem -> {
                        catalogItem.setId(ObjectId.get().toString());
                        catalogItem.setCatalogId(catalog.getId());
                    }).collect(Collectors.toList())
            );
            catalogMongoRepository.saveCatalogWithCatalogItems(catalog);
        });
        // The template document is saved only after all of its catalogs, so it never refers to a
        // catalog that has not been written.
        saveTemplateCampaign(originalCampaign);
    }


    @Override
    public List<T> getTemplateCampaigns() {
        // Results come from the template collection but map to the same entity class as live
        // campaigns.
        return new ArrayList<>(mongoTemplate.findAll(entityClass, getCampaignTemplateCollectionName()));
    }

    @Override
    public T getTemplateCampaign(String id) {
        log.info("Get campaign template with id: {}", id);
        Query query = new Query(Criteria.where("_id").is(id));
        return mongoTemplate.findOne(query, entityClass, getCampaignTemplateCollectionName());
    }

    @Override
    public void removeCampaignTemplate(Campaign template) {
        log.info("Remove campaign template {}", template);
        // Each non-null catalog with a non-empty id is removed with its items before the template
        // document is removed.
        if(!ObjectUtils.isEmpty(template) && !ObjectUtils.isEmpty(template.getCampaignCatalogs()) && !CollectionUtils.isEmpty(template.getCampaignCatalogs())) {
            template.getCampaignCatalogs().forEach(catalog -> {
                if(!ObjectUtils.isEmpty(catalog) && !StringUtils.isEmpty(catalog.getId())) {
                    catalogMongoRepository.removeCatalogWithItems(catalog.getId());
                }
            });
        }
        mongoTemplate.remove(template, getCampaignTemplateCollectionName());
    }

    @Override
    public List<T> getCampaignsByFilter(CampaignFilter campaignFilter) {
        log.debug("Get campaigns with filter {}", campaignFilter);
        // A null filter returns an empty list instead of every campaign.
        if (ObjectUtils.isEmpty(campaignFilter)) {
            return Collections.emptyList();
        }

        // Each non-null partial criterion is collected here and they are combined with `$and`, so
        // every given condition must hold.
        List<Criteria> filtersCriteria = new ArrayList<>();

        Criteria criteriaState = CampaignServiceStatic.getCriteriaCampaignState(campaignFilter.getStates());
        if (criteriaState != null) {
            filtersCriteria.add(criteriaState);
        }

        Criteria criteriaCode = CampaignServiceStatic.getCriteriaCampaignCode(campaignFilter.getCode());
        if (criteriaCode != null) {
            filtersCriteria.add(criteriaCode);
        }

        Criteria criteriaName = CampaignServiceStatic.getCriteriaCampaignName(campaignFilter.getName());
        if (criteriaName != null) {
            filtersCriteria.add(criteriaName);
        }

        // The filter's ids feed an exclusion criterion rather than an id match.
        Criteria criteriaids = CampaignServiceStatic.getCriteriaExcludeCampaignIds(campaignFilter.getIds());
        if (criteriaids != null) {
            filtersCriteria.add(criteriaids);
        }

        // With no date type, no date criterion is added; unknown types fall through the default
        // and add nothing.
        if (!ObjectUtils.isEmpty(campaignFilter.getDateType())) {
            switch (campaignFilter.getDateType()) {
                case DATE_INCLUDE_BOUNDS:
                    Criteria dateIncludeBounds = CampaignServiceStatic.getCriteriaCampaignDateIncludeBounds(
                            campaignFilter.getStartDate(),
                            campaignFilter.getEndDate()
                    );
                    filtersCriteria.add(dateIncludeBounds);
                    break;
                case END:
                    // Without the filter's end date the cutoff is one DAY_TIME before now.
                    Criteria end = Criteria.where("end").lte(campaignFilter.getEndDate() != null
                            ? campaignFilter.getEndDate() : new Date(System.currentTimeMillis() - DAY_TIME));
                    filtersCriteria.add(end);
                    break;
                case DATE:
                    // The DATE case and the DATE_INCLUDE_BOUNDS case both pass start and end
                    // through, but to different criteria builders.
                    Criteria date = CampaignServiceStatic.getCriteriaCampaignDate(campaignFilter.getStartDate(), campaignFilter.getEndDate());
                    filtersCriteria.add(date);
                    break;
                default:
                    break;
            }
        }

        Criteria createCriteria = CampaignServiceStatic.getCriteriaCampaignCreateDate(campaignFilter.getCreateDate());
        if(createCriteria != null) {
            filtersCriteria.add(createCriteria);
        }

        // With no conditions collected, this empty criteria matches every document in the entity's
        // collection.
        Criteria resultCriteria = new Criteria();

        if(!filtersCriteria.isEmpty()) {
            Criteria[] array = filtersCriteria.toArray(new Criteria[0]);
            resultCriteria.andOperator(array);
        }

        Query query = new Query(resultCriteria);
        // The collection is derived from `entityClass` here, unlike template queries, which name
        // their collection explicitly.
        List<T> campaigns = mongoTemplate.find(query, entityClass);

        // A null flag counts as false, so catalogs stay as stored references unless items are
        // asked for.
        if (campaignFilter.getIncludeCatalogItems() != null && campaignFilter.getIncludeCatalogItems()) {
            campaigns.forEach(campaign -> {
                log.debug("Get all catalogs for campaign {}", campaign.getId());
                if (!CollectionUtils.isEmpty(campaign.getCampaignCatalogs())) {
                    ListIterator<Catalog> iterator = campaign.getCampaignCatalogs().listIterator();
                    while (iterator.hasNext()) {
                        Catalog catalog = iterator.next();
                        iterator.set(catalogMongoRepository.findCatalogWithCatalogItems(catalog.getId()));
                    }
                }
            });
        }
        return campaigns;
    }

    @Override
    public List<T> getCampaignsByStates(List<CampaignState> states) {
        log.debug("Get campaign by states {}", states);
        // The copy gives callers a list separate from the one `getCampaignsByFilter` returned.
        return new ArrayList<>(getCampaignsByFilter(CampaignFilter.builder().states(states).build()));
    }

    @Override
    public T createCampaignOfCampaignTemplate(String templateId) {
        log.info("Create campaign of campaign templateId {}", templateId);

        // The template becomes the new campaign object; with its id cleared, a later
        // `saveCampaign` generates a new id.
        T campaign = getTemplateCampaign(templateId);
        campaign.setId(null);

        //меняем ид счетчиков
        try {
            // A failed counter-id change is only logged, and the copy continues with the counters
            // as they were.
            catalogChangeIdService.changeIdCounter(campaign);
        } catch (ClientException e) {
            log.error("Failed change id counter {}", campaign);
        }
        // Catalogs are saved by the copy step, but the campaign itself is returned unsaved for the
        // caller to store.
        return copyCatalogForCampaign(campaign);
    }

    @Override
    public void createDraftActiveCampaign(String campaignId) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, ServiceLoyaltyException, ClientException {
        // Reflection errors from `createCampaign` are logged and leave this null, which the check
        // below turns into a `RuntimeException`.
        T draftActiveCampaign = null;
        try {
            draftActiveCampaign = createCampaign();
        } catch (IllegalAccessException | InstantiationException e) {
            log.error("Error create campaign", e);
        }
        T campaignBD = getCampaign(campaignId);
        if (ObjectUtils.isEmpty(draftActiveCampaign)) {
            throw new RuntimeException("Error create campaign");
        }
        // `PropertyUtils.copyProperties` copies property values, so nested objects such as results
        // and catalogs are shared with `campaignBD` at this point.
        PropertyUtils.copyProperties(
                draftActiveCampaign,
                campaignBD
        );
        // Id, state and creation date are overwritten after the copy; the stored campaign becomes
        // the parent, and `saveCampaign` will assign a new id.
        draftActiveCampaign.setCreate(new Date());
        draftActiveCampaign.setId(null);
        draftActiveCampaign.setState(CampaignState.DRAFT_ACTIVE);
        draftActiveCampaign.setParentId(campaignBD.getId());

        // Catalogs get fresh ids and copied items so edits to the draft do not touch the active
        // campaign's catalogs.
        copyCatalogForCampaign(draftActiveCampaign);

        // Counter names are looked up by counter id in one stored result's counters; each pass
        // renames every counter in all draft results, and an id missing from that map gets a null
        // name.
        for (CampaignResult result : campaignBD.getResults()) {
            if (CollectionUtils.isNotEmpty(result.getCounters())) {
                Map<String, String> countersNameMap = new HashMap<>();
                for (Counter counter : result.getCounters()) {
                    countersNameMap.put(counter.getId(), counter.getName());
                }
                draftActiveCampaign.getResults().stream()
                        .filter(campaignResult -> Objects.nonNull(campaignResult.getCounters()))
                        .flatMap(campaignResult -> campaignResult.getCounters().stream())
                        .forEach(counter1 -> counter1.setName(countersNameMap.get(counter1.getId())));
            }
        }
        // DRAFT_ACTIVE is not in `YAML_STATES`, so this save writes no meta info.
        saveCampaign(draftActiveCampaign);
    }

    @Override
    public T createCampaign() throws IllegalAccessException, InstantiationException {
        // `Class.newInstance` needs an accessible no-arg constructor on the entity class and
        // rethrows anything that constructor throws.
        return entityClass.newInstance();
    }

    @Override
    public boolean isExist(String id) {
        // Checks only the repository's collection, not the template collection.
        return getCampaignMongoRepository().exists(id);
    }

    //TODO: сделать через Шаблонный метод с CatalogItemMongoRepositoryCustom подклассом CatalogItemMongoRepositoryImpl
    private T copyCatalogForCampaign(T campaign) {
        // Catalog ids are first changed by `changeCatalogIdRandom`, then each catalog's items are
        // loaded under that id and saved again under new ObjectIds, so the campaign ends up
        // pointing at its own copies.
        log.info("Copy catalog for campaign {}", campaign);
        //создаем новый каталог для нового шаблона
        catalogChangeIdService.changeCatalogIdRandom(campaign);
        List<Catalog> catalogs = campaign.getCampaignCatalogs();
        catalogs.forEach(catalog -> {
            // Items must be read before `setId` below, because the lookup uses the catalog's
            // current id.
            List<CatalogItem> items = catalogItemMongoRepository.findCatalogItemsByCatalogId(catalog.getId());
            catalog.setId(ObjectId.get().toString());
            catalog.setCatalogItems(
                    items.stream().peek(catalogItem -> {
                        catalogItem.setId(ObjectId.get().toString());
                        catalogItem.setCatalogId(catalog.getId());
                    }).collect(Collectors.toList())
            );
            catalogMongoRepository.saveCatalogWithCatalogItems(catalog);
        });
        return campaign;
    }


    @Override
    public void activateCampaign(T campaign, LoyaltyUser user) throws ServiceLoyaltyException, ClientException {
        log.info("Activate Campaign {}", campaign);
        // With catalogs present, the returned campaign carries catalogs moved to server ids, and
        // those catalogs are saved before any state change.
        if(campaign.getCampaignCatalogs() != null) {
            //Каталог для активированная акция переодим на ид сервера и сохраняем
            campaign = (T) catalogChangeIdService.changeCatalogIdServer(campaign, user);
            catalogMongoRepository.save(campaign.getCampaignCatalogs());
        }

        // Activating a confirmed draft of an active campaign first closes the parent, so the two
        // are not left ACTIVE together by this method.
        if (campaign.getState() == CampaignState.TO_CONFIRM_DRAFT_ACTIVE) {
            T currentActive = getCampaign(campaign.getParentId());
            if (currentActive != null) {
                currentActive.setState(CampaignState.CLOSE);
                // CLOSE is in `YAML_STATES`, so the closed parent also gets its meta info written.
                saveCampaign(currentActive);
            }
            log.debug("active campaign {} id dead, long live the active campaign: {}", campaign.getParentId(), campaign);
        }
        // Whatever state the campaign had, it is saved as ACTIVE, which writes meta info with its
        // counters.
        campaign.setState(CampaignState.ACTIVE);
        saveCampaign(campaign);
    }

    @Override
    public List<T> getCampaignsByResultTemplateId(String templateId) {
        return getCampaignMongoRepository().findByResultTemplateId(templateId);
    }

    @Override
    public List<T> getCampaignTemplatesMinPriceIgnored() {
        // Only templates whose flag is stored as true match; a missing or false field is excluded.
        Query query = new Query(Criteria.where("minPriceIgnored").is(true));
        return mongoTemplate.find(query, entityClass, getCampaignTemplateCollectionName());
    }

    @Override
    public List<T> getTemplatesByResultTemplateId(String templateId) {
        // The dotted path matches on the `_id` of the embedded result template.
        Query query = new Query(Criteria.where("resultTemplate._id").is(templateId));
        return mongoTemplate.find(query, entityClass, getCampaignTemplateCollectionName());
    }

    @Override
    public List<T> getCampaignsByConditionTemplateId(String templateId) {
        return getCampaignMongoRepository().findByConditionTemplateId(templateId);
    }

    @Override
    public List<T> getTemplatesByConditionTemplateId(String templateId) {
        // Through dot notation, a template matches when any of its conditions uses the given
        // template id.
        Query query = new Query(Criteria.where("conditions.template._id").is(templateId));
        return mongoTemplate.find(query, entityClass, getCampaignTemplateCollectionName());
    }

    @Override
    public List<T> getActiveByShopLabelCodes(List<ShopLabel> labelCodes) {
        // Only label codes are compared, so two labels with the same code act as one match.
        List<String> codes = labelCodes.stream().map(ShopLabel::getCode).collect(Collectors.toList());
        // A campaign with an empty `shopGroupLabels` array counts as applying to all shops and
        // matches any codes; e.g. codes ["S1"] match a campaign labelled "S1" and one with no
        // groups.
        Criteria criteria = new Criteria().orOperator(
                Criteria.where("shopGroupLabels.labels.code").in(codes),
                Criteria.where("shopGroupLabels").size(0)
        );
        // The state is matched against the literal "ACTIVE", and both the state and the label
        // conditions must hold.
        Query query = new Query(new Criteria().andOperator(Criteria.where("state").is("ACTIVE"), criteria));
        return mongoTemplate.find(query, entityClass, getCampaignsCollectionName());
    }

}
