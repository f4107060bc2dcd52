/*
 * Applies the shared base campaign repository implementation to DiscountCampaign documents, adding
 * nothing of its own.
 */
package su.obvaza.loyalty.service.dao;

import su.obvaza.loyalty.domain.DiscountCampaign;

public class DiscountCampaignMongoRepositoryImpl extends BaseCampaignRepositoryImpl<DiscountCampaign> {
}
