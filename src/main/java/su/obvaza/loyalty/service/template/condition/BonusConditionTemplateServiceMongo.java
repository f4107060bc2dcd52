/*
 * Stores condition templates in the MongoDB collection "bonusConditionTemplate" through an
 * injected MongoTemplate. On startup, init seeds an empty collection with every template from
 * BonusConditionTemplateServiceImpl. After that, the collection is the only store. Each read
 * queries Mongo again, with no caching, and builds a new map keyed by template id. getMaxId scans
 * the stored ids to find the largest numeric one.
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
public class BonusConditionTemplateServiceMongo extends LoyaltyPropertyProfileAware implements ConditionTemplateService {

	private static final Logger log = LoggerFactory.getLogger(BonusConditionTemplateServiceMongo.class);

	/**
	 * Every read and write in this class uses this collection name.
	 */
	private static final String BONUS_CONDITION_TEMPLATE_COLLECTION_NAME = "bonusConditionTemplate";

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	@PostConstruct
	public void init() {
		// The collection is seeded only when it holds zero documents, so later changes to the
		// code-defined list never reach a collection that already has data.
		if (mongoTemplate.getCollection(BONUS_CONDITION_TEMPLATE_COLLECTION_NAME).count() == 0) {
			log.info("Init bonus condition templates");
			// It is created with new, not by the container, so its @PostConstruct is not applied
			// and init must be called by hand before reading.
			BonusConditionTemplateServiceImpl templateService = new BonusConditionTemplateServiceImpl();
			templateService.init();
			// Each template is saved one at a time through save(Iterable).
			save(templateService.getAllTemplates().values());
		}
	}

	public void resetProfile() {
	}

	@Override
	public Map<String, ConditionTemplate> getTemplates() {
		Map<String, ConditionTemplate> map = new HashMap<>();
		// Loads the whole collection, then keeps only the templates that are active.
		for (ConditionTemplate template : findAll()) {
			if (template.isActive()) {
				map.put(template.getId(), template);
			}
		}
		return map;
	}

	@Override
	public Map<String, ConditionTemplate> getAllTemplates() {
		Map<String, ConditionTemplate> map = new HashMap<>();
		// If two documents had the same getId, the later one in findAll order would replace the
		// earlier one in the map.
		for (ConditionTemplate template : findAll()) {
			map.put(template.getId(), template);
		}
		return map;
	}

	@Override
	public ConditionTemplate getTemplate(String id) {
		log.debug("get campaign template with id: {}", id);
		// Matches on the document _id, so the id must equal the stored key exactly.
		return findOne(id);
	}

	@Override
	public ConditionTemplate save(ConditionTemplate template) {
		// MongoTemplate.save inserts the document, or replaces the one that has the same id.
		mongoTemplate.save(template, BONUS_CONDITION_TEMPLATE_COLLECTION_NAME);
		return template;
	}

	@Override
	public void remove(ConditionTemplate template) {
		mongoTemplate.remove(template, BONUS_CONDITION_TEMPLATE_COLLECTION_NAME);
	}

	private List<ConditionTemplate> findAll() {
		return mongoTemplate.findAll(ConditionTemplate.class, BONUS_CONDITION_TEMPLATE_COLLECTION_NAME);
	}

	private ConditionTemplate findOne(String templateId) {
		// When no document matches, MongoTemplate.findOne returns null and that null reaches the
		// caller.
		Query query = new Query(Criteria.where("_id").is(templateId));
		return mongoTemplate.findOne(query, ConditionTemplate.class, BONUS_CONDITION_TEMPLATE_COLLECTION_NAME);
	}

	private <S extends ConditionTemplate> Iterable<S> save(Iterable<S> entities) {
		// Delegates to save for each element and returns the same iterable it was given.
		for (ConditionTemplate conditionTemplate : entities) {
			save(conditionTemplate);
		}
		return entities;
	}

	@Override
	public ConditionTemplate findTemplateByName(String name) {
		// Matches the name field exactly; when several documents share a name, only one of them is
		// returned.
		Query query = new Query(Criteria.where("name").is(name));
		return mongoTemplate.findOne(query, ConditionTemplate.class, BONUS_CONDITION_TEMPLATE_COLLECTION_NAME);
	}

	@Override
	public Integer getMaxId() {
		Query query = new Query();
		// Only the _id field is fetched, because that is all the scan reads.
		query.fields().include("_id");
		List<ConditionTemplate> resultTemplates = mongoTemplate.find(query, ConditionTemplate.class,
				BONUS_CONDITION_TEMPLATE_COLLECTION_NAME);
		// Starts at 0, so an empty collection, or one with no numeric ids, returns 0; ids below 0
		// never change the result.
		Integer max = 0;
		for (ConditionTemplate template : resultTemplates) {
			Integer val = 0;
			// An id that is not an integer is skipped; for ids "120", "155" and "abc" the result
			// is 155.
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
