/*
 * Stores condition templates in the MongoDB collection "messageConditionTemplate" through the
 * injected MongoTemplate, and every read and write names that collection explicitly. After
 * injection, init seeds an empty collection once from the in-memory set that
 * BonusConditionTemplateServiceImpl builds; later starts leave existing documents untouched. Reads
 * either load the whole collection and index it by id in a fresh HashMap, or query one document by
 * _id or by name. getMaxId scans only the ids and returns the largest numeric one.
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

@Service
public class MessageConditionTemplateServiceMongo implements ConditionTemplateService {
    private static final Logger log = LoggerFactory.getLogger(MessageConditionTemplateServiceMongo.class);
    private static final String MESSAGE_CONDITION_TEMPLATE_COLLECTION_NAME = "messageConditionTemplate";

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Spring runs this once after the MongoTemplate field is injected, so mongoTemplate is set
     * here.
     */
    @PostConstruct
    @Override
    public void init() {
        // Seeding happens only when the collection holds zero documents; with even one document
        // present nothing is written, so templates added to the in-memory set later never reach an
        // existing database.
        if (mongoTemplate.getCollection(MESSAGE_CONDITION_TEMPLATE_COLLECTION_NAME).count() == 0) {
            log.info("Init bonus condition templates");
            BonusConditionTemplateServiceImpl templateService = new BonusConditionTemplateServiceImpl();
            templateService.init();
            // The map's values go to the private Iterable overload, which saves them one at a
            // time; a failure midway leaves the earlier ones stored.
            this.save(templateService.getAllTemplates().values());
        }
    }

    @Override
    public Map<String, ConditionTemplate> getTemplates() {
        Map<String, ConditionTemplate> map = new HashMap<>();
        for(ConditionTemplate template: this.findAll()) {
            // Inactive templates are left out; getAllTemplates below builds the same map without
            // this filter.
            if (template.isActive()) {
                map.put(template.getId(), template);
            }
        }

        return map;
    }

    @Override
    public Map<String, ConditionTemplate> getAllTemplates() {
        Map<String, ConditionTemplate> map = new HashMap<>();
        for(ConditionTemplate template: this.findAll()) {
            map.put(template.getId(), template);
        }
        return map;
    }

    @Override
    public ConditionTemplate getTemplate(String id) {
        log.debug("get campaign template with id: {}", id);
        // Returns null when no document has this _id, as MongoTemplate.findOne does when nothing
        // matches.
        return this.findOne(id);
    }

    @Override
    public ConditionTemplate save(ConditionTemplate template) {
        // MongoTemplate.save inserts or replaces by _id, so saving a template whose id is already
        // stored overwrites that document.
        mongoTemplate.save(template, MESSAGE_CONDITION_TEMPLATE_COLLECTION_NAME);
        return template;
    }

    @Override
    public void remove(ConditionTemplate template) {
        // The document is matched by the template's id, so the other field values of the passed
        // object play no part.
        this.mongoTemplate.remove(template, MESSAGE_CONDITION_TEMPLATE_COLLECTION_NAME);
    }

    private List<ConditionTemplate> findAll() {
        return this.mongoTemplate.findAll(ConditionTemplate.class, MESSAGE_CONDITION_TEMPLATE_COLLECTION_NAME);
    }

    private ConditionTemplate findOne(String templateId) {
        Query query = new Query(Criteria.where("_id").is(templateId));
        return this.mongoTemplate.findOne(query, ConditionTemplate.class, MESSAGE_CONDITION_TEMPLATE_COLLECTION_NAME);
    }

    private <S extends ConditionTemplate> Iterable<S> save(Iterable<S> entities) {
        for(ConditionTemplate conditionTemplate: entities) {
            this.save(conditionTemplate);
        }
        return entities;
    }

    @Override
    public ConditionTemplate findTemplateByName(String name) {
        Query query = new Query(Criteria.where("name").is(name));
        // Returns the first document whose name equals the argument, or null if there is none;
        // names are not checked for uniqueness here.
        return this.mongoTemplate.findOne(query, ConditionTemplate.class, MESSAGE_CONDITION_TEMPLATE_COLLECTION_NAME);
    }

    @Override
    public Integer getMaxId() {
        Query query = new Query();
        // Only _id is fetched, so the returned templates carry just their ids.
        query.fields().include("_id");
        List<ConditionTemplate> resultTemplates = this.mongoTemplate.find(query, ConditionTemplate.class,
                MESSAGE_CONDITION_TEMPLATE_COLLECTION_NAME);
        Integer max = 0;
        for(ConditionTemplate template: resultTemplates) {
            Integer val = 0;
            try {
                // Ids that don't parse as an Integer are skipped. For example, ids "1000", "abc"
                // and "1043" give 1043. An empty collection gives 0, and so does one with no
                // positive numeric id, since max starts at 0.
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
