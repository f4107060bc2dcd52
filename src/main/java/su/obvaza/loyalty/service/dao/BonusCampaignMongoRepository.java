package su.obvaza.loyalty.service.dao;

import java.util.List;

import org.springframework.data.mongodb.repository.Query;

import su.obvaza.loyalty.domain.BonusCampaign;

/**
 * findCampaignByIdCounter returns a count, not campaigns, because its query sets count = true;
 * zero means no campaign uses the counter.
 */
public interface BonusCampaignMongoRepository extends CampaignMongoRepository<BonusCampaign, String> {

    /** Находит все бонусные кампании с данным идентификатором головной композитной кампании. */
    List<BonusCampaign> findByCompositeParentId(final String compositeParentId);

    /**
     * Считает кампании, в результатах которых есть счётчик с заданным идентификатором
     * (поле <b>results.counters._id</b>).
     */
    @Query(value = "{'results.counters._id' : ?0}", count = true)
    Long findCampaignByIdCounter(final String counterId);
}
