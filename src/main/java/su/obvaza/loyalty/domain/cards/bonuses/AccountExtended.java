/*
 * Account that also carries a BigDecimal balance and its bonus cards; equals, hashCode and
 * toString take in the inherited number as well as these fields.
 */
package su.obvaza.loyalty.domain.cards.bonuses;

import java.math.BigDecimal;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Счет бонусного сервера с картами и балансом.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountExtended extends Account {
    private BigDecimal balance;
    private List<BonusCard> cards;
}
