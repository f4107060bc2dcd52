package su.obvaza.loyalty.service.dao;

import java.util.List;

import su.obvaza.loyalty.domain.BonusAutoAccrueCampaign;

/**
 * Spring Data derives the query from the method name, so it must match the compositeParentId
 * field.
 */
public interface BonusAutoAccrueCampaignMongoRepository extends CampaignMongoRepository<BonusAutoAccrueCampaign, String> {

    /** Находит все кампании автоначисления с данным идентификатором головной композитной кампании. */
    List<BonusAutoAccrueCampaign> findByCompositeParentId(final String compositeParentId);
}
