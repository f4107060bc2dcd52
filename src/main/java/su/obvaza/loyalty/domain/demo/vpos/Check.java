package su.obvaza.loyalty.domain.demo.vpos;

import java.math.BigDecimal;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;
import su.obvaza.loyalty.domain.vpos.Position;

/**
 * Чек демо-VPOS (calculateDiscount, spendBonus): позиции в том же формате, что у чека для
 * отрисовки.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Check {
    private String identifier;
    private BigDecimal sum;
    private List<String> cardNumbers;
    /**
     * Uses the vpos Position class, so any change to Position also changes this demo check's JSON.
     */
    private List<Position> positions;
}
