/*
 * Holds the JSON templates for every query condition CampaignFilterRequestGenerator can build.
 * toString returns the raw template, which the generator parses. The quoted strings and sample
 * lists inside are only placeholders, replaced at a fixed path before use, so changing a
 * template's shape means updating the matching path in the generator.
 */
package su.obvaza.loyalty.service.impl.filtering;

public enum CampaignFilterTerm {
    GROUP_ID_EQUALITY_TERM("{groupId : 'groupId holder'}"),
    NAME_EQUALITY_TERM("{name : 'name holder'}"),
    /**
     * The placeholder sits at $or#1#end#$lt; the generator fills it from activeBefore.
     */
    LOWER_ACTIVITY_DATE_TERM("{$or : [{end : {$exists : false}}, {end : {$lt : 'activity date'}}]}"),
    /**
     * The placeholder sits at $or#1#begin#$gte; the generator fills it from activeAfter.
     */
    UPPER_ACTIVITY_DATE_TERM("{$or : [{begin : {$exists : false}}, {begin : {$gte : 'activity date'}}]}"),
    /**
     * Two placeholders, at $and#0#$or#1#begin#$lte and $and#1#$or#1#end#$gt, both set to the same
     * date.
     */
    ACTIVITY_AT_TERM("{$and : [{$or : [{begin : {$exists : false}}, {begin : {$lte : 'activity date'}}]}, {$or : [{end : {$exists : false}}, {end : {$gt : 'activity date'}}]}]}"),
    PARENT_ID_EQUALITY_TERM("{parentId : 'parentId term'}"),
    COMPOSITE_PARENT_ID_EQUALITY_TERM("{compositeParentId : 'compositeParentId term'}"),
    CAMPAIGN_HAS_ONE_OF_CODES_TERM("{code : {$in : ['1', '2', '3']}}"),
    CAMPAIGN_HAS_OBJECT_TYPES("{objectType : {$in : ['campaign', 'object', 'type']}}"),
    CAMPAIGN_HAS_ONE_OF_STATES_TERM("{state : {$in : ['DRAFT', 'ACTIVE']}}"),
    CAMPAIGN_HAS_NOT_STATES_TERM("{state : {$nin : ['DRAFT', 'ACTIVE']}}"),
    RESULT_TEMPLATE_ID_IS_ONE_OF_TERM("{'resultTemplate._id' : {$in : ['100', '112']}}"),
    CONDITION_TEMPLATE_ID_TERM("{'conditions.template._id' : {$in : ['130', '140']}}"),
    RESULT_TEMPLATE_TAGS_INTERSECT_TERM("{'resultTemplate.tags' : {$all : ['campaign', 'result', 'template', 'ids']}}"),
    RESULT_TEMPLATE_TYPE_IS_ONE_OF_TERM("{'resultTemplate.resultType' : {$in : ['campaign', 'result', 'template', 'ids']}}"),
    RESULT_TEMPLATE_OBJECT_TYPE_IS_ONE_OF_TERM("{'resultTemplate.objectType' : {$in : ['campaign', 'result', 'template', 'ids']}}"),
    SHOP_LABELS_CODE_IS_ONE_TERM("{'shopGroupLabels.labels.code' : { $in: ['123']}}");

    private String value;

    CampaignFilterTerm(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
