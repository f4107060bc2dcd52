/*
 * Builds a MongoDB query document and an optional field projection from a CampaignFilter. Each
 * filter field that is set becomes one condition. The matching CampaignFilterTerm JSON template is
 * parsed into a fresh object, its placeholder at a '#'-separated path is overwritten with the
 * filter's value, and the condition is appended to a single top-level $and list. Empty strings and
 * null, empty or null-only sets add nothing, and if no condition is added createRequest returns
 * null. Root objects and lists come from the injected Factory.
 */
package su.obvaza.loyalty.service.impl.filtering;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.CampaignObjectType;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.ShopLabel;
import su.obvaza.loyalty.domain.template.ResultTemplate;

@Service
public class CampaignFilterRequestGenerator {

    /**
     * Supplies the root query object, the $and list and the projection object, so tests can
     * substitute their own instances.
     */
    private final Factory factory;

    @Autowired
    public CampaignFilterRequestGenerator(Factory factory) {
        this.factory = factory;
    }

    private static DBObject parse(CampaignFilterTerm term) {
        // Parses the template text again on every call, so each condition is a separate mutable
        // object and putAtPath never alters the enum's template.
        return (DBObject) JSON.parse(term.toString());
    }

    /**
     * Нужно вложенный объект подновить
     * Указобать путь до примитива в объекте
     * $and#0#groupId
     */
    private static void putAtPath(DBObject object, String path, Object value) {
        // Recurses one segment at a time: it descends into the child stored under the first
        // segment and passes the rest, rejoined with '#'. For "$or#1#begin#$gte" it takes the $or
        // list, then its element "1" (BasicDBList accepts numeric string keys), then begin, and
        // finally puts the value under $gte. Dots stay inside a single key, as in
        // "resultTemplate.tags".
        String[] identifiers = path.split("#");
        if (identifiers.length > 1) {
            putAtPath((DBObject) object.get(identifiers[0]), StringUtils.join(identifiers, "#", 1, identifiers.length), value);
        } else {
            object.put(identifiers[0], value);
        }
    }

    /**
     * This method provides checker both cases with empty set and set with single null value
     */
    private static boolean singleNullValueOrEmptySet(Set set) {
        // Null, empty and {null} all mean "not filtered". A set like {null, A} passes through,
        // which is why the loops below skip null elements.
        if (set == null) {
            return true;
        }
        if (set.isEmpty()) {
            return true;
        }
        if (set.size() == 1 && set.contains(null)) {
            return true;
        }
        return false;
    }

    /**
     * Build the mongodb request according to filter objects set
     */
    @SuppressWarnings("unchecked")
    DBObject createRequest(CampaignFilter filter) {
        // create root
        DBObject dbQuery = factory.getObject();
        // Every condition lands in this one list, so a campaign must satisfy all of the filters
        // that are set.
        BasicDBList globalAndOperand = factory.getArray();
        dbQuery.put("$and", globalAndOperand);

        // ***  Implement filters ***

        // group

        if (StringUtils.isNotEmpty(filter.getCampaignGroupId())) {
            DBObject condition = parse(CampaignFilterTerm.GROUP_ID_EQUALITY_TERM);
            putAtPath(condition, "groupId", filter.getCampaignGroupId());
            globalAndOperand.add(condition);
        }

        // name
        if (StringUtils.isNotEmpty(filter.getName())) {
            DBObject condition = parse(CampaignFilterTerm.NAME_EQUALITY_TERM);
            putAtPath(condition, "name", filter.getName());
            globalAndOperand.add(condition);
        }

        // name like
        if (StringUtils.isNotEmpty(filter.getNameLike())) {
            DBObject condition = new BasicDBObject();
            // Pattern.quote makes the text match literally anywhere in the name, so "a.b" matches
            // only "a.b". Flag 0 keeps the match case-sensitive.
            condition.put("name", Pattern.compile(Pattern.quote(filter.getNameLike()), 0));
            globalAndOperand.add(condition);

        }

        // activeAfter
        if (filter.getActiveAfter() != null) {
            // Keeps campaigns with no begin, or with begin on or after activeAfter. The date
            // replaces the placeholder in the second $or branch.
            DBObject condition = parse(CampaignFilterTerm.UPPER_ACTIVITY_DATE_TERM);
            putAtPath(condition, "$or#1#begin#$gte", filter.getActiveAfter());
            globalAndOperand.add(condition);
        }

        // activeBefore
        if (filter.getActiveBefore() != null) {
            // Keeps campaigns with no end, or with end strictly before activeBefore.
            DBObject condition = parse(CampaignFilterTerm.LOWER_ACTIVITY_DATE_TERM);
            putAtPath(condition, "$or#1#end#$lt", filter.getActiveBefore());
            globalAndOperand.add(condition);
        }

        // activeAt
        if (filter.getActiveAt() != null) {
            // Writes the same date into both halves: begin is missing or <= date, and end is
            // missing or > date. A campaign beginning exactly at the date matches; one ending
            // exactly at it does not.
            DBObject condition = parse(CampaignFilterTerm.ACTIVITY_AT_TERM);
            putAtPath(condition, "$and#0#$or#1#begin#$lte", filter.getActiveAt());
            putAtPath(condition, "$and#1#$or#1#end#$gt", filter.getActiveAt());
            globalAndOperand.add(condition);
        }

        // parentId
        if (StringUtils.isNotEmpty(filter.getParentId())) {
            DBObject condition = parse(CampaignFilterTerm.PARENT_ID_EQUALITY_TERM);
            putAtPath(condition, "parentId", filter.getParentId());
            globalAndOperand.add(condition);
        }

        // compositeParentId
        if (StringUtils.isNotEmpty(filter.getCompositeParentId())) {
            DBObject condition = parse(CampaignFilterTerm.COMPOSITE_PARENT_ID_EQUALITY_TERM);
            putAtPath(condition, "compositeParentId", filter.getCompositeParentId());
            globalAndOperand.add(condition);
        }

        // codes
        if (!singleNullValueOrEmptySet(filter.getCodes())) {
            DBObject condition = parse(CampaignFilterTerm.CAMPAIGN_HAS_ONE_OF_CODES_TERM);
            // The codes are copied into a list because the $in value must be an array.
            putAtPath(condition, "code#$in", new ArrayList<>(filter.getCodes()));
            globalAndOperand.add(condition);
        }

        // objectTypes
        if (!singleNullValueOrEmptySet(filter.getCampaignObjectTypes())) {
            DBObject condition = parse(CampaignFilterTerm.CAMPAIGN_HAS_OBJECT_TYPES);
            // Object types are stored by enum name, so the enum names are matched as strings.
            Set<String> objectTypesAsStrings = new HashSet<>();
            for (CampaignObjectType campaignObjectType : filter.getCampaignObjectTypes()) {
                objectTypesAsStrings.add(campaignObjectType.name());
            }
            putAtPath(condition, "objectType#$in", objectTypesAsStrings);
            globalAndOperand.add(condition);
        }

        // statesExcluded
        // none state value - processes as null at this place
        if (!singleNullValueOrEmptySet(filter.getStatesExcluded())) {
            // Null elements are dropped, so {null, DRAFT} excludes only DRAFT.
            DBObject condition = parse(CampaignFilterTerm.CAMPAIGN_HAS_NOT_STATES_TERM);
            List<String> stateNames = new ArrayList<>();
            for (CampaignState state : filter.getStatesExcluded()) {
                if (state != null) {
                    stateNames.add(state.name());
                }
            }
            putAtPath(condition, "state#$nin", stateNames);
            globalAndOperand.add(condition);
        }

        // states

        // empty set or empty set + single null value means ALL STATES
        if (!singleNullValueOrEmptySet(filter.getStates())) {
            DBObject condition = parse(CampaignFilterTerm.CAMPAIGN_HAS_ONE_OF_STATES_TERM);
            List<String> stateNames = new ArrayList<>();
            for (CampaignState state : filter.getStates()) {
                if (state != null) {
                    stateNames.add(state.name());
                }
            }
            putAtPath(condition, "state#$in", stateNames);
            globalAndOperand.add(condition);
        } else {
            // This branch is reached only when states is null, empty or {null}. With the flag set
            // it still adds "state $in" with an empty set, which in MongoDB matches no document,
            // instead of leaving state unrestricted.
            if (BooleanUtils.isTrue(filter.getCountStatesEvenIfStatesSetIsEmpty())) {

                Set<String> localStates = new HashSet<>();

                if (!singleNullValueOrEmptySet(filter.getStates())) {
                    for (CampaignState state : filter.getStates()) {
                        if (state != null) {
                            localStates.add(state.name());
                        }
                    }
                }

                DBObject condition = parse(CampaignFilterTerm.CAMPAIGN_HAS_ONE_OF_STATES_TERM);
                putAtPath(condition, "state#$in", localStates);
                globalAndOperand.add(condition);

            }
        }


        // resultTemplate tags
        if (!singleNullValueOrEmptySet(filter.getTemplateTags())) {
            // $all requires every listed tag to be present in resultTemplate.tags, not just one of
            // them.
            DBObject condition = parse(CampaignFilterTerm.RESULT_TEMPLATE_TAGS_INTERSECT_TERM);
            List<String> templateTags = new ArrayList<>();
            for (ResultTemplate.ResultTemplateTag tag : filter.getTemplateTags()) {
                templateTags.add(tag.name());
            }
            putAtPath(condition, "resultTemplate.tags#$all", templateTags);
            globalAndOperand.add(condition);
        }

        // types
        if (!singleNullValueOrEmptySet(filter.getResultTypes())) {
            DBObject condition = parse(CampaignFilterTerm.RESULT_TEMPLATE_TYPE_IS_ONE_OF_TERM);
            List<String> resultTypeNames = new ArrayList<>();

            // Null result types are skipped, so a set of only nulls and types still filters by the
            // non-null names.
            for (CampaignResult.ResultType resultType : filter.getResultTypes()) {
                if (resultType != null) {
                    resultTypeNames.add(resultType.name());
                }
            }
            putAtPath(condition, "resultTemplate.resultType#$in", new ArrayList<>(resultTypeNames));
            globalAndOperand.add(condition);
        }

        // templateIds
        if (!singleNullValueOrEmptySet(filter.getCampaignResultTemplateIds())) {
            DBObject condition = parse(CampaignFilterTerm.RESULT_TEMPLATE_ID_IS_ONE_OF_TERM);
            putAtPath(condition, "resultTemplate._id#$in", new ArrayList<>(filter.getCampaignResultTemplateIds()));
            globalAndOperand.add(condition);
        }

        // condtions
        if (!singleNullValueOrEmptySet(filter.getCampaignConditionTemplateIds())) {
            // Dot notation reaches into the conditions array: a campaign matches if any of its
            // conditions has a template _id in the list.
            DBObject condition = parse(CampaignFilterTerm.CONDITION_TEMPLATE_ID_TERM);
            putAtPath(condition, "conditions.template._id#$in", new ArrayList<>(filter.getCampaignConditionTemplateIds()));
            globalAndOperand.add(condition);
        }

        // shop groups
        if (!singleNullValueOrEmptySet(filter.getShopLabels())) {
            DBObject condition = parse(CampaignFilterTerm.SHOP_LABELS_CODE_IS_ONE_TERM);
            List<String> codeLabels = new ArrayList<>();

            // Matches on label codes; null labels are skipped.
            for (ShopLabel shopLabel : filter.getShopLabels()) {
                if (shopLabel != null) {
                    codeLabels.add(shopLabel.getCode());
                }
            }
            putAtPath(condition, "shopGroupLabels.labels.code#$in", codeLabels);
            globalAndOperand.add(condition);
        }


        // if no one filter options added to the globl and condition return null for get all campaign request
        if (globalAndOperand.isEmpty()) {
            return null;
        } else {
            return dbQuery;
        }
    }

    /**
     * Create request for projection configuration according to filter
     */
    DBObject createProjection(CampaignFilter filter) {

        // An empty field list means no projection, so the caller fetches whole documents.
        if (filter.getCampaignFields().isEmpty()) {
            return null;
        }
        DBObject dbProjection = factory.getObject();

        for (String field : filter.getCampaignFields()) {
            // Each listed field is included with 1; MongoDB still returns _id unless it is
            // excluded explicitly.
            dbProjection.put(field, 1);
        }
        return dbProjection;
    }
}
