/*
 * Campaign kind stored in the limitCampaign collection; it adds no fields, and its only
 * constructor sets the type to LIMIT.
 */
package su.obvaza.loyalty.domain;

import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Акция-ограничение.
 */
@Document(collection = "limitCampaign")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LimitCampaign extends Campaign {

    public LimitCampaign() {
        super(CampaignType.LIMIT);
    }
}
