/*
 * Serves advertising condition templates from the MongoDB collection
 * "advertisingConditionTemplate". At startup, init seeds an empty collection from the in-memory
 * AdvertisingConditionTemplateServiceImpl. After that, every read goes to the database with
 * nothing cached. getTemplates and getAllTemplates load the whole collection and key it by id, and
 * getTemplate queries by _id. getMaxId scans an id-only projection for the largest numeric id.
 */
package su.obvaza.loyalty.service.template.condition;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.service.ConditionTemplateService;
import su.obvaza.loyalty.util.LoyaltyPropertyProfileAware;

@Service
public class AdvertisingConditionTemplateServiceMongo extends LoyaltyPropertyProfileAware implements ConditionTemplateService {

    private static final Logger log = LoggerFactory.getLogger(AdvertisingConditionTemplateServiceMongo.class);

    /**
     * Same collection name TemplateIdTools reads when computing the highest condition id, so the
     * two must stay equal.
     */
    private static final String ADVERTISING_CONDITION_TEMPLATE_COLLECTION_NAME = "advertisingConditionTemplate";

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    @PostConstruct
    public void init() {
        // MongoTemplate.findAll returns a list, empty when there are no documents, so seeding
        // happens only for an empty collection. Templates already stored, including edited ones,
        // are not overwritten on restart.
        if (this.findAll() == null || !this.findAll().iterator().hasNext()) {
            log.debug("Init advertising condition templates");
            // Created with new, so its @PostConstruct does not fire and init is called by hand. A
            // duplicate id in its list throws and fails this bean's startup.
            AdvertisingConditionTemplateServiceImpl templateService = new AdvertisingConditionTemplateServiceImpl();
            templateService.init();
            this.save(templateService.getAllTemplates().values());
        }
    }

    public void resetProfile() {

    }

    /**
     * Loads every document on each call and keeps only the active ones, keyed by id.
     */
    @Override
    public Map<String, ConditionTemplate> getTemplates() {
        Map<String, ConditionTemplate> map = new HashMap<>();
        for (ConditionTemplate template : this.findAll()) {
            if (template.isActive()) {
                map.put(template.getId(), template);
            }
        }
        return map;
    }

    @Override
    public Map<String, ConditionTemplate> getAllTemplates() {
        Map<String, ConditionTemplate> map = new HashMap<>();
        for (ConditionTemplate template : this.findAll()) {
            map.put(template.getId(), template);
        }
        return map;
    }

    @Override
    public ConditionTemplate getTemplate(String id) {
        log.debug("get campaign template with id: {}", id);
        return this.findOne(id);
    }

    /**
     * MongoTemplate.save inserts, or replaces the document with the same id, so saving an existing
     * id overwrites it. The same instance that was passed in is returned.
     */
    @Override
    public ConditionTemplate save(ConditionTemplate template) {
        mongoTemplate.save(template, ADVERTISING_CONDITION_TEMPLATE_COLLECTION_NAME);
        return template;
    }

    @Override
    public void remove(ConditionTemplate template) {
        mongoTemplate.remove(template, ADVERTISING_CONDITION_TEMPLATE_COLLECTION_NAME);
    }

    private List<ConditionTemplate> findAll() {
        return mongoTemplate.findAll(ConditionTemplate.class, ADVERTISING_CONDITION_TEMPLATE_COLLECTION_NAME);
    }

    /**
     * Matches _id exactly against the given string; findOne returns null when nothing matches.
     */
    private ConditionTemplate findOne(String templateId) {
        Query query = new Query(Criteria.where("_id").is(templateId));

        return mongoTemplate.findOne(query, ConditionTemplate.class, ADVERTISING_CONDITION_TEMPLATE_COLLECTION_NAME);
    }

    /**
     * Used by init: saves each template one at a time through save(ConditionTemplate). A failure
     * partway leaves the earlier ones stored.
     */
    private <S extends ConditionTemplate> Iterable<S> save(Iterable<S> entities) {
        for (ConditionTemplate conditionTemplate : entities) {
            save(conditionTemplate);
        }

        return entities;
    }

    /**
     * Reads the whole collection and compares names in Java with nullSafeEquals, so a null name
     * matches a template with a null name. The first match in the returned order wins, and null is
     * returned if none match.
     */
    @Override
    public ConditionTemplate findTemplateByName(String name) {
        Collection<ConditionTemplate> conditionTemplates = mongoTemplate.findAll(ConditionTemplate.class, ADVERTISING_CONDITION_TEMPLATE_COLLECTION_NAME);
        for (ConditionTemplate conditionTemplate : conditionTemplates) {
            if (ObjectUtils.nullSafeEquals(conditionTemplate.getName(), name)) {
                return conditionTemplate;
            }
        }
        return null;
    }

    /**
     * Only _id is fetched. The count starts at 0, skips ids that don't parse (null included) with
     * a debug log, and keeps the largest. For example, ids "120", "abc" and "159" give 159, and an
     * empty collection gives 0.
     */
    @Override
    public Integer getMaxId() {
        Query query = new Query();
        query.fields().include("_id");
        List<ConditionTemplate> resultTemplates = mongoTemplate.find(query, ConditionTemplate.class, ADVERTISING_CONDITION_TEMPLATE_COLLECTION_NAME);
        Integer max = 0;
        for (ConditionTemplate template : resultTemplates) {
            Integer val = 0;
            try {
                val = Integer.valueOf(template.getId());
            } catch (NumberFormatException ex) {
                log.debug("Id '{}' is not number", template.getId());
                continue;
            }
            if (val > max) {
                max = val;
            }
        }

        return max;
    }
}
