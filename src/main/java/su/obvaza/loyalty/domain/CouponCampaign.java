/*
 * Campaign kind stored in the couponCampaign collection; it adds no fields of its own, and its
 * only constructor sets the type to COUPON.
 */
package su.obvaza.loyalty.domain;

import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Купонная акция.
 */
@Document(collection = "couponCampaign")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CouponCampaign extends Campaign {

    public CouponCampaign() {
        super(CampaignType.COUPON);
    }
}
