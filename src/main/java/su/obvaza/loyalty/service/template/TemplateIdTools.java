/*
 * Finds the highest numeric template id across six named condition template collections and,
 * separately, across five named result template collections in MongoDB. Each public method runs
 * the same id-only query on each collection in turn and gathers the documents into one list. It
 * then hands that list to getMaxId, which parses each id as an integer and keeps the largest. Ids
 * that don't parse are skipped, so a set with no numeric ids gives 0.
 */
package su.obvaza.loyalty.service.template;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.domain.template.Template;

@Service
public class TemplateIdTools {

    /**
     * Collection names read by getMaxConditionTemplateId. "advertisingConditionTemplate" and
     * "bonusAutoAccrueConditionTemplate" are also the collections the per-type Mongo services
     * write to, so a rename must change both places.
     */
    private static final String DISCOUNT_CONDITION_TEMPLATE_COLLECTION_NAME = "discountConditionTemplate";
    private static final String BONUS_CONDITION_TEMPLATE_COLLECTION_NAME = "bonusConditionTemplate";
    private static final String LIMIT_CONDITION_TEMPLATE_COLLECTION_NAME = "limitConditionTemplate";
    private static final String ADVERTISING_CONDITION_TEMPLATE_COLLECTION_NAME = "advertisingConditionTemplate";
    private static final String COUPON_GENERATION_CONDITION_TEMPLATE_COLLECTION_NAME = "couponGenConditionTemplate";
    private static final String BONUS_AUTO_ACCRUE_CONDITION_TEMPLATE_COLLECTION_NAME = "bonusAutoAccrueConditionTemplate";

    /**
     * Collection names read by getMaxResulteTemplateId. This list has no advertising entry, so
     * results span five collections against six for conditions.
     */
    private static final String DISCOUNT_RESULT_TEMPLATE_COLLECTION_NAME = "discountResultTemplate";
    private static final String BONUS_RESULT_TEMPLATE_COLLECTION_NAME = "bonusResultTemplate";
    private static final String LIMIT_RESULT_TEMPLATE_COLLECTION_NAME = "limitResultTemplate";
    private static final String COUPON_GENERATION_RESULT_TEMPLATE_COLLECTION_NAME = "couponGenResultTemplate";
    private static final String BONUS_AUTO_ACCRUE_RESULT_TEMPLATE_COLLECTION_NAME = "bonusAutoAccrueResultTemplate";

    @Autowired
    private MongoTemplate mongoTemplate;

    public Integer getMaxConditionTemplateId() {
        Query query = new Query();
        // The projection keeps only _id, so each mapped template carries just its id and its other
        // fields stay unset.
        query.fields().include("_id");
        List<ConditionTemplate> allTemplates = new ArrayList<>();
        allTemplates.addAll(mongoTemplate.find(query, ConditionTemplate.class, DISCOUNT_CONDITION_TEMPLATE_COLLECTION_NAME));
        allTemplates.addAll(mongoTemplate.find(query, ConditionTemplate.class, BONUS_CONDITION_TEMPLATE_COLLECTION_NAME));
        allTemplates.addAll(mongoTemplate.find(query, ConditionTemplate.class, LIMIT_CONDITION_TEMPLATE_COLLECTION_NAME));
        allTemplates.addAll(mongoTemplate.find(query, ConditionTemplate.class, ADVERTISING_CONDITION_TEMPLATE_COLLECTION_NAME));
        allTemplates.addAll(mongoTemplate.find(query, ConditionTemplate.class, COUPON_GENERATION_CONDITION_TEMPLATE_COLLECTION_NAME));
        allTemplates.addAll(mongoTemplate.find(query, ConditionTemplate.class, BONUS_AUTO_ACCRUE_CONDITION_TEMPLATE_COLLECTION_NAME));
        // One maximum over all six collections together: ids 12 in the discount collection and 159
        // in the advertising collection give 159 for both.
        return getMaxId(allTemplates);
    }

    public Integer getMaxResulteTemplateId() {
        Query query = new Query();
        query.fields().include("_id");
        List<ResultTemplate> allTemplates = new ArrayList<>();
        allTemplates.addAll(mongoTemplate.find(query, ResultTemplate.class, DISCOUNT_RESULT_TEMPLATE_COLLECTION_NAME));
        allTemplates.addAll(mongoTemplate.find(query, ResultTemplate.class, BONUS_RESULT_TEMPLATE_COLLECTION_NAME));
        allTemplates.addAll(mongoTemplate.find(query, ResultTemplate.class, LIMIT_RESULT_TEMPLATE_COLLECTION_NAME));
        allTemplates.addAll(mongoTemplate.find(query, ResultTemplate.class, COUPON_GENERATION_RESULT_TEMPLATE_COLLECTION_NAME));
        allTemplates.addAll(mongoTemplate.find(query, ResultTemplate.class, BONUS_AUTO_ACCRUE_RESULT_TEMPLATE_COLLECTION_NAME));
        return getMaxId(allTemplates);
    }

    /**
     * Starts at 0 and keeps the largest id that Integer.valueOf accepts. For example, ids "12",
     * "abc" and "7" give 12. An empty list gives 0, and so does a list with only non-numeric or
     * negative ids.
     */
    private Integer getMaxId(List<? extends Template> templates) {
        Integer maxId = 0;
        Integer currentId = 0;
        for (Template template : templates) {
            try {
                // Integer.valueOf also throws NumberFormatException for a null id, so documents
                // without an id are skipped like non-numeric ones.
                currentId = Integer.valueOf(template.getId());
            } catch (NumberFormatException ex) {
                continue;
            }
            // The > operator unboxes both Integers, so values are compared, not references.
            if (currentId > maxId) {
                maxId = currentId;
            }
        }

        return maxId;
    }
}
