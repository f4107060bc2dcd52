/*
 * Serves bonus auto accrue condition templates from the MongoDB collection
 * "bonusAutoAccrueConditionTemplate". At startup, init seeds the collection from the in-memory
 * BonusAutoAccrueConditionTemplateServiceImpl only when it has no documents. After that, every
 * read and write goes straight to the database. Name lookup is done by a database query, and
 * getMaxId scans an id-only projection for the largest numeric id.
 */
package su.obvaza.loyalty.service.template.condition;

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

import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.service.ConditionTemplateService;
import su.obvaza.loyalty.util.LoyaltyPropertyProfileAware;

@Service
public class BonusAutoAccrueConditionTemplateServiceMongo extends LoyaltyPropertyProfileAware implements ConditionTemplateService {
    private static final Logger log = LoggerFactory.getLogger(BonusAutoAccrueConditionTemplateServiceMongo.class);

    /**
     * Same collection name TemplateIdTools reads for the highest condition id; keep them equal.
     */
    private static final String BONUS_AUTO_ACCRUE_CONDITION_TEMPLATE_COLLECTION_NAME = "bonusAutoAccrueConditionTemplate";

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    @PostConstruct
    public void init() {
        // Counts documents on the collection itself without loading them. Seeding runs only at
        // zero, so stored templates are not overwritten on restart.
        if (mongoTemplate.getCollection(BONUS_AUTO_ACCRUE_CONDITION_TEMPLATE_COLLECTION_NAME).count() == 0) {
            log.info("Init bonus auto accrue condition templates");
            // Created with new, so init is called by hand. A duplicate id there throws and fails
            // this bean's startup.
            BonusAutoAccrueConditionTemplateServiceImpl templateService = new BonusAutoAccrueConditionTemplateServiceImpl();
            templateService.init();
            this.save(templateService.getAllTemplates().values());
        }
    }

    public void resetProfile() {

    }

    /**
     * Loads every document on each call and keeps only active ones, keyed by id.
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
     * MongoTemplate.save inserts, or replaces the document with the same id, and the passed
     * instance is returned.
     */
    @Override
    public ConditionTemplate save(ConditionTemplate template) {
        mongoTemplate.save(template, BONUS_AUTO_ACCRUE_CONDITION_TEMPLATE_COLLECTION_NAME);
        return template;
    }

    @Override
    public void remove(ConditionTemplate template) {
        mongoTemplate.remove(template, BONUS_AUTO_ACCRUE_CONDITION_TEMPLATE_COLLECTION_NAME);
    }

    private List<ConditionTemplate> findAll() {
        return mongoTemplate.findAll(ConditionTemplate.class, BONUS_AUTO_ACCRUE_CONDITION_TEMPLATE_COLLECTION_NAME);
    }

    /**
     * Exact match on _id; findOne returns null when nothing matches.
     */
    private ConditionTemplate findOne(String templateId) {
        Query query = new Query(Criteria.where("_id").is(templateId));

        return mongoTemplate.findOne(query, ConditionTemplate.class, BONUS_AUTO_ACCRUE_CONDITION_TEMPLATE_COLLECTION_NAME);
    }

    /**
     * Saves each template in turn; a failure partway leaves the earlier ones stored.
     */
    private <S extends ConditionTemplate> Iterable<S> save(Iterable<S> entities) {
        for (ConditionTemplate conditionTemplate : entities) {
            save(conditionTemplate);
        }

        return entities;
    }

    /**
     * The name is matched inside the database query rather than by loading the collection, and
     * findOne returns a single document or null.
     */
    @Override
    public ConditionTemplate findTemplateByName(String name) {
        Query query = new Query(Criteria.where("name").is(name));
        return mongoTemplate.findOne(query, ConditionTemplate.class, BONUS_AUTO_ACCRUE_CONDITION_TEMPLATE_COLLECTION_NAME);
    }

    /**
     * Only _id is fetched. The count starts at 0, skips ids that don't parse with a debug log, and
     * keeps the largest. For example, ids "130" and "140" give 140, and an empty collection gives
     * 0.
     */
    @Override
    public Integer getMaxId() {
        Query query = new Query();
        query.fields().include("_id");
        List<ConditionTemplate> resultTemplates = mongoTemplate.find(query, ConditionTemplate.class, BONUS_AUTO_ACCRUE_CONDITION_TEMPLATE_COLLECTION_NAME);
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
