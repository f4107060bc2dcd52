/*
 * Keeps coupon result templates in the MongoDB collection couponGenResultTemplate and serves them
 * through ResultTemplateService. At startup it seeds an empty collection with the templates built
 * by CouponGenResultTemplateServiceImpl. Later calls query the collection each time with no cache,
 * so reads reflect the current documents.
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

import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.service.ResultTemplateService;
import su.obvaza.loyalty.util.LoyaltyPropertyProfileAware;

@Service
public class CouponGenResultTemplateServiceMongo extends LoyaltyPropertyProfileAware implements ResultTemplateService {
    private static final Logger log = LoggerFactory.getLogger(CouponGenResultTemplateServiceMongo.class);

    private static final String COUPON_GEN_RESULT_TEMPLATE_COLLECTION_NAME = "couponGenResultTemplate";

    @Autowired
    private MongoTemplate mongoTemplate;

    @PostConstruct
    public void init() {
        // Seeding runs only when the collection has no documents, so templates added to
        // CouponGenResultTemplateServiceImpl later are not written into a collection that already
        // holds any.
        if (mongoTemplate.getCollection(COUPON_GEN_RESULT_TEMPLATE_COLLECTION_NAME).count() == 0) {
            log.info("Init coupon generation result templates");
            // The instance is created with new, so its init must be called by hand; its map stays
            // null until then.
            CouponGenResultTemplateServiceImpl templateService = new CouponGenResultTemplateServiceImpl();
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
        return findOne(id);
    }

    @Override
    public ResultTemplate save(ResultTemplate template) {
        // MongoTemplate.save inserts or replaces by id, so saving an existing id overwrites that
        // document; the passed object is returned.
        mongoTemplate.save(template, COUPON_GEN_RESULT_TEMPLATE_COLLECTION_NAME);
        return template;
    }

    @Override
    public void remove(ResultTemplate template) {
        mongoTemplate.remove(template, COUPON_GEN_RESULT_TEMPLATE_COLLECTION_NAME);
    }

    public List<ResultTemplate> findAll() {
        return mongoTemplate.findAll(ResultTemplate.class, COUPON_GEN_RESULT_TEMPLATE_COLLECTION_NAME);
    }

    public ResultTemplate findOne(String templateId) {
        // Matches on _id, so a template id is looked up as the document id; returns null when
        // nothing matches.
        Query query = new Query(Criteria.where("_id").is(templateId));

        return mongoTemplate.findOne(query, ResultTemplate.class, COUPON_GEN_RESULT_TEMPLATE_COLLECTION_NAME);
    }

    public <S extends ResultTemplate> Iterable<S> save(Iterable<S> entities) {
        for (ResultTemplate resultTemplate : entities) {
            save(resultTemplate);
        }
        return entities;
    }

    @Override
    public String getMaxId() {
        Query query = new Query();
        // Only _id is fetched, since the loop below reads nothing but ids.
        query.fields().include("_id");

        List<ResultTemplate> resultTemplates = mongoTemplate
                .find(query, ResultTemplate.class, COUPON_GEN_RESULT_TEMPLATE_COLLECTION_NAME);

        // Starting at 0 makes an empty collection give "0"; ids are compared as numbers, so with
        // the seeded ids 139 to 142 the result is "142". Integer.valueOf throws
        // NumberFormatException on a non-numeric id.
        Integer max = 0;
        for (ResultTemplate template : resultTemplates) {
            Integer val = Integer.valueOf(template.getId());
            if (val > max) {
                max = val;
            }
        }

        return max.toString();
    }

    @Override
    public Map<String, ResultTemplate> getCompositeTemplates() {
        return new HashMap<>();
    }
}
