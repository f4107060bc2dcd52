/*
 * Persists discount condition templates in their own MongoDB collection behind the
 * ConditionTemplateService contract. On startup, init checks the document count and, when it is
 * zero, copies in the fixed set from DiscountConditionTemplateServiceImpl. From then on the
 * database is the only source: each read queries it again and builds a new map. Lookups by id and
 * by name run as MongoDB queries, while getMaxId scans every _id.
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
public class DiscountConditionTemplateServiceMongo extends LoyaltyPropertyProfileAware implements ConditionTemplateService {

  private static final Logger log = LoggerFactory.getLogger(DiscountConditionTemplateServiceMongo.class);

  private static final String DISCOUNT_CONDITION_TEMPLATE_COLLECTION_NAME = "discountConditionTemplate";

  @Autowired
  private MongoTemplate mongoTemplate;

  @Override
  @PostConstruct
  public void init() {
    // Checks the document count instead of loading documents. Seeding happens only on an empty
    // collection, so edits made in the database survive restarts.
    if (mongoTemplate.getCollection(DISCOUNT_CONDITION_TEMPLATE_COLLECTION_NAME).count() == 0) {
      log.info("Init discount condition templates");
      DiscountConditionTemplateServiceImpl templateService = new DiscountConditionTemplateServiceImpl();
      // This init has an empty body; the templates come from the class's static initializer.
      templateService.init();
      save(templateService.getAllTemplates().values());
    }
  }

  public void resetProfile() {
  }

  @Override
  public Map<String, ConditionTemplate> getTemplates() {
    final Map<String, ConditionTemplate> map = new HashMap<>();
    // Every call reads the whole collection and keeps only active templates, keyed by id.
    for (ConditionTemplate template : findAll()) {
      if (template.isActive()) {
        map.put(template.getId(), template);
      }
    }
    return map;
  }

  @Override
  public Map<String, ConditionTemplate> getAllTemplates() {
    final Map<String, ConditionTemplate> map = new HashMap<>();
    for (ConditionTemplate template : findAll()) {
      map.put(template.getId(), template);
    }
    return map;
  }

  @Override
  public ConditionTemplate getTemplate(String id) {
    log.debug("get campaign template with id: {}", id);
    // Returns null when no document has this _id.
    return findOne(id);
  }

  @Override
  public ConditionTemplate save(ConditionTemplate template) {
    // Saves by id, replacing any document that has the same id.
    mongoTemplate.save(template, DISCOUNT_CONDITION_TEMPLATE_COLLECTION_NAME);
    return template;
  }

  @Override
  public void remove(ConditionTemplate template) {
    mongoTemplate.remove(template, DISCOUNT_CONDITION_TEMPLATE_COLLECTION_NAME);
  }

  private List<ConditionTemplate> findAll() {
    return mongoTemplate.findAll(ConditionTemplate.class, DISCOUNT_CONDITION_TEMPLATE_COLLECTION_NAME);
  }

  private ConditionTemplate findOne(String templateId) {
    Query query = new Query(Criteria.where("_id").is(templateId));
    return mongoTemplate.findOne(query, ConditionTemplate.class, DISCOUNT_CONDITION_TEMPLATE_COLLECTION_NAME);
  }

  /**
   * Saves each template separately; a failure stops the loop but keeps the templates already
   * written.
   */
  private <S extends ConditionTemplate> Iterable<S> save(final Iterable<S> entities) {
    for (ConditionTemplate conditionTemplate : entities) {
      save(conditionTemplate);
    }
    return entities;
  }

  @Override
  public ConditionTemplate findTemplateByName(String name) {
    // Exact match on the name field. With several matches one of them is returned, and with none
    // the result is null.
    Query query = new Query(Criteria.where("name").is(name));
    return mongoTemplate.findOne(query, ConditionTemplate.class, DISCOUNT_CONDITION_TEMPLATE_COLLECTION_NAME);
  }

  @Override
  public Integer getMaxId() {
    Query query = new Query();
    // Only _id is fetched.
    query.fields().include("_id");
    List<ConditionTemplate> resultTemplates =
        mongoTemplate.find(query, ConditionTemplate.class, DISCOUNT_CONDITION_TEMPLATE_COLLECTION_NAME);
    Integer max = 0;
    for (ConditionTemplate template : resultTemplates) {
      Integer val = 0;
      try {
        // Ids that do not parse are logged and skipped. For example, ids "131", "abc" and "159"
        // give 159; an empty collection, or one with no numeric id, gives 0. Negative ids never
        // raise max above 0.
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
