/*
 * Mutable per-run state for an unload: target shop, encoded discount, campaigns, meta-info
 * service, delay and the loyalty systems involved. Lombok generates getters, setters, a builder
 * and both constructors. With the no-argument constructor, the success flag starts false and every
 * reference field starts null.
 */
package su.obvaza.loyalty.service.impl.unload;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import su.obvaza.loyalty.domain.CampaignMetaInfo;
import su.obvaza.loyalty.domain.LoyaltySystem;
import su.obvaza.loyalty.service.CampaignMetaInfoService;
import su.obvaza.loyalty.service.impl.model.EncodedDiscount;
import su.obvaza.loyalty.service.impl.rest.api.model.ShopInfoDto;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UnloadContext {

	private ShopInfoDto shop;
	private EncodedDiscount encodedDiscount;
	private boolean isUnloadSuccessfully;
	private CampaignMetaInfoService campaignMetaInfoService;
	private List<CampaignMetaInfo> campaigns;
	private Integer delayTime;

	private LoyaltySystem discountSystem;
	private LoyaltySystem secondTreeSystem;
	private LoyaltySystem bonusSystem;
	private LoyaltySystem bonusPeriodicSystem;
	private LoyaltySystem limitSystem;
}
