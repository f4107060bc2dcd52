/*
 * Combines the generic campaign repository and its custom extension for LimitCampaign documents
 * with String ids.
 */
package su.obvaza.loyalty.service.dao;

import su.obvaza.loyalty.domain.LimitCampaign;

public interface LimitCampaignMongoRepository extends CampaignMongoRepository<LimitCampaign, String>,
        CampaignMongoRepositoryCustom<LimitCampaign> {
}
