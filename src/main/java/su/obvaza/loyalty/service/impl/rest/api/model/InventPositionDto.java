/*
 * Lombok generates accessors, equals/hashCode and an all-fields constructor for one inventory
 * position: code, name, the quant, price, sume and posSum amounts, and its discount and bonus
 * lists.
 */
package su.obvaza.loyalty.service.impl.rest.api.model;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class InventPositionDto {
    private String inventCode;
    private String name;
    private BigDecimal quant;
    private BigDecimal price;
    private BigDecimal sume;
    private BigDecimal posSum;
    private List<DiscountPositionDto> discountPositions;
    private List<BonusPositionDto> bonusPositions;

}
