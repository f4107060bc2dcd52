/*
 * Bonus campaign kept in the bonusCampaign collection, with enums for when accrued bonuses start
 * and end; Lombok equality includes the inherited fields.
 */
package su.obvaza.loyalty.domain;

import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Бонусная акция.
 */
@Document(collection = "bonusCampaign")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class BonusCampaign extends Campaign {

    public BonusCampaign() {
        // Sets the BONUS type once; Campaign has no setter for it.
        super(CampaignType.BONUS);
    }

    /** Условие начала действия начисленных бонусов. */
    public enum BeginCondition {
        NOT_SET, THROUGH, DATE, BEGIN_CURRENT, BEGIN_NEXT
    }

    /** Условие окончания действия начисленных бонусов. */
    public enum EndCondition {
        NOT_SET, THROUGH, DATE
    }
}
