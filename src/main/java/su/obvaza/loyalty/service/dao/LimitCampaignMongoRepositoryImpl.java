/*
 * Applies the shared base campaign repository implementation to LimitCampaign documents, adding
 * nothing of its own.
 */
package su.obvaza.loyalty.service.dao;

import su.obvaza.loyalty.domain.LimitCampaign;

public class LimitCampaignMongoRepositoryImpl extends BaseCampaignRepositoryImpl<LimitCampaign> {
}
