package su.obvaza.loyalty.service.impl;

import java.util.Date;
import java.util.List;

import lombok.Builder;
import lombok.Data;
import su.obvaza.loyalty.domain.CampaignState;

/**
 * Criteria for BaseCampaignServiceMongo.getCampaignsByFilter; null fields do not narrow the
 * selection, the set ones are combined with AND.
 */
@Builder
@Data
public class CampaignFilter {

    private List<CampaignState> states;
    /**
     * Campaign codes, any of them matches.
     */
    private List<String> code;
    private String name;
    /**
     * Ids of campaigns to exclude.
     */
    private List<String> ids;
    /**
     * How startDate and endDate are applied; null applies no date condition.
     */
    private DateTypeFilter dateType;
    /**
     * Read only with DATE_INCLUDE_BOUNDS or DATE; END and a null dateType ignore both bounds.
     */
    private Date startDate;
    private Date endDate;
    private Date createDate;
    /**
     * When true, the catalogs of the found campaigns are loaded with their items.
     */
    private Boolean includeCatalogItems;

    public enum DateTypeFilter {
        /**
         * Campaigns overlapping the period, whole days of both dates included.
         */
        DATE_INCLUDE_BOUNDS,
        /**
         * Campaigns that ended more than a day ago; the filter's dates are ignored.
         */
        END,
        /**
         * Campaigns whose begin or end falls within the period.
         */
        DATE
    }
}
