/*
 * Keeps coupon-generation condition templates in a MongoDB collection and serves them through the
 * ConditionTemplateService contract. At startup, init seeds the collection from the built-in set
 * of CouponGenerationConditionTemplateServiceImpl, but only when the collection holds no
 * documents. After that every read goes back to the database, so the maps returned here are new
 * snapshots that later saves do not change. All methods share one collection name, and getTemplate
 * looks templates up by _id.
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
public class CouponGenerationConditionTemplateServiceMongo
    extends LoyaltyPropertyProfileAware implements ConditionTemplateService {

  private static final Logger log =
      LoggerFactory.getLogger(CouponGenerationConditionTemplateServiceMongo.class);

  /**
   * Every read and write here uses this collection. Pointing it at a different, empty collection
   * makes the next startup seed that collection.
   */
  private static final String COUPON_CONDITION_TEMPLATE_COLLECTION_NAME =
      "couponGenConditionTemplate";

  @Autowired
  private MongoTemplate mongoTemplate;

  @Override
  @PostConstruct
  public void init() {
    // Runs once after injection. Seeding happens only when the collection is empty, so templates
    // edited or removed in the database are not overwritten on restart; a single surviving
    // document is enough to skip seeding.
    List<ConditionTemplate> conditionTemplates = findAll();
    if (conditionTemplates == null || !conditionTemplates.iterator().hasNext()) {
      log.debug("Init coupon condition templates");
      // The in-memory service must be initialised before its templates are read.
      CouponGenerationConditionTemplateServiceImpl templateService =
          new CouponGenerationConditionTemplateServiceImpl();
      templateService.init();
      save(templateService.getAllTemplates().values());
    }
  }

  public void resetProfile() {

  }

  @Override
  public Map<String, ConditionTemplate> getTemplates() {
    final Map<String, ConditionTemplate> map = new HashMap<>();
    // Loads the whole collection on each call and keeps only active templates; documents that
    // share an id collapse to the last one loaded.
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
    // Returns null when no document has that _id.
    return findOne(id);
  }

  @Override
  public ConditionTemplate save(ConditionTemplate template) {
    // Inserts or replaces by id, so saving a template whose id already exists overwrites the
    // stored one.
    mongoTemplate.save(template, COUPON_CONDITION_TEMPLATE_COLLECTION_NAME);
    return template;
  }

  @Override
  public void remove(ConditionTemplate template) {
    mongoTemplate.remove(template, COUPON_CONDITION_TEMPLATE_COLLECTION_NAME);
  }

  private List<ConditionTemplate> findAll() {
    return mongoTemplate.findAll(ConditionTemplate.class, COUPON_CONDITION_TEMPLATE_COLLECTION_NAME);
  }

  private ConditionTemplate findOne(String templateId) {
    Query query = new Query(Criteria.where("_id").is(templateId));
    return mongoTemplate.findOne(query, ConditionTemplate.class, COUPON_CONDITION_TEMPLATE_COLLECTION_NAME);
  }

  /**
   * Saves one template at a time, so a failure part-way leaves the earlier templates stored.
   */
  private <S extends ConditionTemplate> Iterable<S> save(final Iterable<S> entities) {
    for (ConditionTemplate conditionTemplate : entities) {
      save(conditionTemplate);
    }
    return entities;
  }

  @Override
  public ConditionTemplate findTemplateByName(String name) {
    // Scans the full collection in memory; nullSafeEquals lets a null name match the first
    // template whose name is null. Returns null when nothing matches.
    Collection<ConditionTemplate> conditionTemplates =
        mongoTemplate.findAll(ConditionTemplate.class, COUPON_CONDITION_TEMPLATE_COLLECTION_NAME);
    for (ConditionTemplate conditionTemplate : conditionTemplates) {
      if (ObjectUtils.nullSafeEquals(conditionTemplate.getName(), name)) {
        return conditionTemplate;
      }
    }
    return null;
  }

  @Override
  public Integer getMaxId() {
    Query query = new Query();
    // Fetches only the _id field, since only the ids are read.
    query.fields().include("_id");
    List<ConditionTemplate> resultTemplates =
        mongoTemplate.find(query, ConditionTemplate.class, COUPON_CONDITION_TEMPLATE_COLLECTION_NAME);
    Integer max = 0;
    for (ConditionTemplate template : resultTemplates) {
      // An id that does not parse leaves val at 0, which never raises max because max starts at 0.
      // For example, ids "120", "x" and "159" give 159, and an empty collection gives 0.
      Integer val = 0;
      try {
        val = Integer.valueOf(template.getId());
      } catch (NumberFormatException ex) {
        log.debug("Id '{}' is not number", template.getId());
      }
      if (val > max) {
        max = val;
      }
    }
    return max;
  }

}
