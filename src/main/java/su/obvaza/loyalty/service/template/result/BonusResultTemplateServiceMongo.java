/*
 * Stores bonus result templates in the MongoDB collection bonusResultTemplate and answers every
 * query by reading that collection afresh through MongoTemplate. After construction, init seeds an
 * empty collection from the templates of a BonusResultTemplateServiceImpl. A collection that
 * already holds any document is left as it is, so later changes to the seed data never reach it.
 * Methods that return maps load all documents and key them by template id.
 * BonusResultTemplateEngine selects this bean through its default bean name.
 */
package su.obvaza.loyalty.service.template.result;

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

import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.service.ResultTemplateService;
import su.obvaza.loyalty.util.LoyaltyPropertyProfileAware;

/**
 * Сервис для работы с шаблонами результатов для акции
 */
@Service
public class BonusResultTemplateServiceMongo extends LoyaltyPropertyProfileAware implements ResultTemplateService {

  private static final Logger log = LoggerFactory.getLogger(BonusResultTemplateServiceMongo.class);

  private static final String BONUS_RESULT_TEMPLATE_COLLECTION_NAME = "bonusResultTemplate";

  @Autowired
  private MongoTemplate mongoTemplate;

  @PostConstruct
  public void init() {
    // Counting documents first means seeding happens only while the collection is empty. The
    // in-memory service is created and initialised here only to supply the starting set.
    if (mongoTemplate.getCollection(BONUS_RESULT_TEMPLATE_COLLECTION_NAME).count() == 0) {
      log.info("Init bonus result templates");
      BonusResultTemplateServiceImpl templateService = new BonusResultTemplateServiceImpl();
      templateService.init();
      save(templateService.getAllTemplates().values());
    }
  }

  public void resetProfile() {

  }

  @Override
  public Map<String, ResultTemplate> getTemplates() {
    Map<String, ResultTemplate> map = new HashMap<>();
    for (ResultTemplate template : findAll()) {
      if (template.isActive()) {
        map.put(template.getId(), template);
      }
    }
    return map;
  }

  @Override
  public Map<String, ResultTemplate> getAllTemplates() {
    Map<String, ResultTemplate> map = new HashMap<>();
    for (ResultTemplate template : findAll()) {
      map.put(template.getId(), template);
    }
    return map;
  }

  @Override
  public ResultTemplate getTemplate(String id) {
    log.debug("get campaign template with id: {}", id);
    // Looks the template up by _id and yields null when no document matches.
    return findOne(id);
  }

  @Override
  public ResultTemplate save(ResultTemplate template) {
    // MongoTemplate.save inserts a new document or replaces the one with the same _id, so saving
    // an existing template overwrites it.
    mongoTemplate.save(template, BONUS_RESULT_TEMPLATE_COLLECTION_NAME);
    return template;
  }

  @Override
  public void remove(ResultTemplate template) {
    mongoTemplate.remove(template, BONUS_RESULT_TEMPLATE_COLLECTION_NAME);
  }

  public List<ResultTemplate> findAll() {
    return mongoTemplate.findAll(ResultTemplate.class, BONUS_RESULT_TEMPLATE_COLLECTION_NAME);
  }

  public ResultTemplate findOne(String templateId) {
    Query query = new Query(Criteria.where("_id").is(templateId));
    return mongoTemplate.findOne(query, ResultTemplate.class, BONUS_RESULT_TEMPLATE_COLLECTION_NAME);
  }

  /**
   * Saves each element one at a time and returns the same iterable. If a save fails partway, the
   * earlier elements stay stored.
   */
  public <S extends ResultTemplate> Iterable<S> save(Iterable<S> entities) {
    for (ResultTemplate resultTemplate : entities) {
      save(resultTemplate);
    }
    return entities;
  }

  @Override
  public String getMaxId() {
    Query query = new Query();
    // Only _id is fetched, since only the ids are compared.
    query.fields().include("_id");
    List<ResultTemplate> resultTemplates = mongoTemplate.find(query, ResultTemplate.class, BONUS_RESULT_TEMPLATE_COLLECTION_NAME);
    Integer max = 0;
    for (ResultTemplate template : resultTemplates) {
      Integer val = 0;
      try {
        // Ids that are not decimal integers, or that exceed the int range, throw here and are
        // skipped. For ids 7, 30 and x1 the result is 30. With an empty collection, the result is
        // "0".
        val = Integer.valueOf(template.getId());
      } catch (NumberFormatException ex) {
        log.debug("Result template id '{}' is not number", template.getId());
        continue;
      }
      if (val > max) { max = val; }
    }
    return max.toString();
  }

  @Override
  public Map<String, ResultTemplate> getCompositeTemplates() {
    Map<String, ResultTemplate> map = new HashMap<>();
    for (ResultTemplate template : findAll()) {
      // Keeps active templates whose result type is anything other than KIT_OBJECT. A template
      // with a null result type also passes.
      if (template.isActive() && template.getResultType() != CampaignResult.ResultType.KIT_OBJECT) {
        map.put(template.getId(), template);
      }
    }
    return map;
  }
}
