/*
 * Static helpers that build Spring Data MongoDB Criteria for campaign queries by state, code,
 * name, creation date, excluded ids and date range. The single-field builders return null when
 * their input is null (or, for lists, empty), leaving the caller to skip that filter. The two
 * date-range builders always return a Criteria, which is empty when no bounds are added. Field
 * names are the stored document keys state, code, name, create, _id, begin and end.
 */
package su.obvaza.loyalty.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.mongodb.core.query.Criteria;

import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.utils.CampaignUtils;

//Класс утилита
public abstract class CampaignServiceStatic {
    /**
     * Instantiation is refused with an IllegalStateException; all members are static.
     */
    private CampaignServiceStatic() {
        throw new IllegalStateException("Utility class");
    }
    /**
     * States are matched by their toString form; a null list gives null, while an empty list
     * yields an $in with no values, which matches no documents.
     */
    public static Criteria getCriteriaCampaignState(List<CampaignState> states) {
        if (states != null) {
            List<String> list = states.stream().map(campaignState -> campaignState.toString()).collect(Collectors.toList());
            return Criteria.where("state").in(list);
        }
        return null;
    }

    /**
     * Overlap test: a campaign matches if it ends after the start day's 00:00:00.000 and begins
     * before the end day's 23:59:59.999, with a missing end or begin counting as open-ended.
     * Because the comparisons are strict, a campaign ending exactly at midnight of startDate is
     * excluded.
     */
    public static Criteria getCriteriaCampaignDateIncludeBounds(Date startDate, Date endDate) {
        List<Criteria> filterCriteria = new ArrayList<>();
        if (startDate != null) {
            Date start = CampaignUtils.convertFromDateTimeFormatWithTime(startDate, 0, 0, 0, 0);
            Criteria criteriaStart = new Criteria().orOperator(Criteria.where("end").exists(false),
                    Criteria.where("end").gt(start));
            filterCriteria.add(criteriaStart);
        }
        if (endDate != null) {
            Date end = CampaignUtils.convertFromDateTimeFormatWithTime(endDate, 23, 59, 59, 999);
            Criteria criteriaEnd = new Criteria().orOperator(Criteria.where("begin").exists(false),
                    Criteria.where("begin").lt(end));
            filterCriteria.add(criteriaEnd);
        }
        // With neither bound given the empty Criteria applies no filter at all.
        Criteria resultCriteria = new Criteria();
        if (!filterCriteria.isEmpty()) {
            Criteria[] criteriasArray = filterCriteria.stream().toArray(Criteria[]::new);
            resultCriteria.andOperator(criteriasArray);
        }
        return resultCriteria;
    }

    /**
     * Builds alternatives joined by OR: begin inside the day range (or absent), end inside it (or
     * absent), or both inside, with inclusive bounds. For a range of days 1–10, a campaign
     * beginning on day 5 and ending on day 20 matches through the begin clause alone.
     */
    public static Criteria getCriteriaCampaignDate(Date startDate, Date endDate) {
        List<Criteria> filtersCriteria = new ArrayList<>();
        Date start = CampaignUtils.convertFromDateTimeFormatWithTime(startDate, 0, 0, 0, 0);
        Date end = CampaignUtils.convertFromDateTimeFormatWithTime(endDate, 23, 59, 59, 999);

        if (start != null) {
            Criteria gteBegin = Criteria.where("begin").gte(start);
            Criteria ltBegin = Criteria.where("begin").lte(end);
            // Without an end bound only the lower limit on begin is applied.
            Criteria and = end != null ? new Criteria().andOperator(gteBegin, ltBegin) : gteBegin;
            Criteria nullBegin = Criteria.where("begin").exists(false);
            filtersCriteria.add(new Criteria().orOperator(and, nullBegin));
        }
        if (end != null) {
            // When only endDate is given, only the upper bound on end is applied.
            Criteria gteEnd = Criteria.where("end").gte(start);
            Criteria lteEnd = Criteria.where("end").lte(end);
            Criteria and = start != null ? new Criteria().andOperator(gteEnd, lteEnd) : lteEnd;
            Criteria nullEnd = Criteria.where("end").exists(false);
            filtersCriteria.add(new Criteria().orOperator(and, nullEnd));
        }
        if (start != null && end != null) {
            Criteria gteBegin = Criteria.where("begin").gte(start);
            Criteria lteEnd = Criteria.where("end").lte(end);
            filtersCriteria.add(new Criteria().andOperator(gteBegin, lteEnd));
        }
        // Alternatives are combined with orOperator, so any one of them is enough for a match.
        Criteria resultCriteria = new Criteria();
        if (!filtersCriteria.isEmpty()) {
            Criteria[] criteriasArray = filtersCriteria.stream().toArray(Criteria[]::new);
            resultCriteria.orOperator(criteriasArray);
        }
        return resultCriteria;
    }

    /**
     * A null or empty code list yields null, so no code filter is applied.
     */
    public static Criteria getCriteriaCampaignCode(List<String> codes) {
        if (CollectionUtils.isNotEmpty(codes)) {
            return Criteria.where("code").in(codes);
        }
        return null;
    }

    public static Criteria getCriteriaCampaignName(String name) {
        if (name != null) {
            // An $in with one value matches documents whose name equals it exactly.
            return Criteria.where("name").in(name);


        }
        return null;
    }

    public static Criteria getCriteriaCampaignCreateDate(Date createDate) {
        if (createDate != null) {
            // Inclusive lower bound on the creation time, used as given without the day-boundary
            // adjustment applied in the range builders.
            return Criteria.where("create").gte(createDate);
        }
        return null;
    }

    /**
     * Listed ids are excluded with $nin; a null or empty list yields null, so nothing is excluded.
     */
    public static Criteria getCriteriaExcludeCampaignIds(List<String> ids) {
        if (CollectionUtils.isNotEmpty(ids)) {
            return Criteria.where("_id").nin(ids);
        }
        return null;
    }
}
