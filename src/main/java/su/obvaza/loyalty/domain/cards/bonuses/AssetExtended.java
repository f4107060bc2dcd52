/*
 * Bonus operation with the time it was carried out added as a java.util.Date; equality and
 * toString also cover the inherited card number, amount and session id.
 */
package su.obvaza.loyalty.domain.cards.bonuses;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Операция с бонусами со временем проведения.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AssetExtended extends Asset {
    private Date time;
}
