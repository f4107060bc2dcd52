/*
 * Spring Data repository for advertising campaigns that inherits every shared campaign query
 * unchanged.
 */
package su.obvaza.loyalty.service.dao;

import su.obvaza.loyalty.domain.AdvertisingCampaign;

public interface AdvertisingCampaignMongoRepository extends CampaignMongoRepository<AdvertisingCampaign, String> {
}
