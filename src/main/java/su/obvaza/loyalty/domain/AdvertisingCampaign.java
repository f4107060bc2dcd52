/*
 * Advertising campaign stored in the advertisingCampaign collection; equals, hashCode and toString
 * also cover the inherited Campaign fields.
 */
package su.obvaza.loyalty.domain;

import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Рекламная акция.
 */
@Document(collection = "advertisingCampaign")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class AdvertisingCampaign extends Campaign {

    public AdvertisingCampaign() {
        // Fixes the campaign type, which has no setter.
        super(CampaignType.ADVERTISING);
    }

    /** Порядок сортировки рекламных акций в фильтре. */
    public enum Order {
        ASC, DESC
    }
}
