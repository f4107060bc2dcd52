package su.obvaza.loyalty.domain.vpos;

import java.math.BigDecimal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Скидка на позицию. discountType: 1 - процент, 2 - сумма, 3 - индекс, 4 - цена, 5 - бонусы.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Discount {
    private BigDecimal discountRate;
    private BigDecimal discountSum;
    /**
     * Boxed Integer: null when absent from the JSON, so unboxing it throws.
     */
    private Integer discountType;
}
