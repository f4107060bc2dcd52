package su.obvaza.loyalty.service.dao;

import java.util.List;

import org.springframework.data.mongodb.repository.Query;

import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.CouponCampaign;

/**
 * Mongo matches 'results.xmlTemplateId' when any element of results carries the id; an empty
 * states list matches nothing.
 */
public interface CouponCampaignMongoRepository extends CampaignMongoRepository<CouponCampaign, String> {

    /**
     * Купонные кампании в заданных состояниях, в результатах которых указан формат купона
     * (поле <b>results.xmlTemplateId</b>).
     */
    @Query("{'state': {$in: ?0}, 'results.xmlTemplateId': ?1}")
    List<CouponCampaign> findByStateInAndResultsContainsTemplateId(final List<CampaignState> states, final String templateId);
}
