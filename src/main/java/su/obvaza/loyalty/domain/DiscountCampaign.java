/*
 * Campaign kind kept in the discountCampaign collection: the constructor sets the type to
 * DISCOUNT, and the added priority is a plain int that is 0 until set.
 */
package su.obvaza.loyalty.domain;

import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Скидочная акция.
 */
@Document(collection = "discountCampaign")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DiscountCampaign extends Campaign {

    /** Приоритет применения акции (1..10). */
    private int priority;

    public DiscountCampaign() {
        super(CampaignType.DISCOUNT);
    }
}
