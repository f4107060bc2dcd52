package su.obvaza.loyalty.service.impl.rest.api.model;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Discount on a document position; type is the discount kind as text ("percent", "summ", ...).
 */
@Data
@AllArgsConstructor
public class DiscountPositionDto {
    /**
     * Built through the all-arguments constructor; no no-arg constructor is generated.
     */
    private BigDecimal discountRate;
    private BigDecimal discountSum;
    private String type;
}
