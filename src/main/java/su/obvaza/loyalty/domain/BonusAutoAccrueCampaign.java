/*
 * Periodic bonus accrual campaign kept in the bonusAutoAccrueCampaign collection; Lombok equality
 * and toString include the inherited fields.
 */
package su.obvaza.loyalty.domain;

import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Акция периодического начисления бонусов.
 */
@Document(collection = "bonusAutoAccrueCampaign")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class BonusAutoAccrueCampaign extends Campaign {

    public BonusAutoAccrueCampaign() {
        // The type is fixed here, because Campaign offers no setter for it.
        super(CampaignType.BONUS_AUTO_ACCRUE);
    }
}
