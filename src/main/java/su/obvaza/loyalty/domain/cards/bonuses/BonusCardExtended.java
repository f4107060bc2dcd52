/*
 * Bonus card data with its balance added; equality and toString include the inherited BonusCard
 * fields, and JSON fields the class does not declare are ignored on read.
 */
package su.obvaza.loyalty.domain.cards.bonuses;

import java.math.BigDecimal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Бонусная карта с балансом.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BonusCardExtended extends BonusCard {
    private BigDecimal balance;
}
