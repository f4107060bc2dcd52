package su.obvaza.loyalty.domain;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Накопительная шкала: диапазоны сумм и значение скидки для каждого диапазона.
 */
@Data
public class Accumulation {
    private String id;
    private List<DiscountRange> discountRanges;

    /**
     * Диапазон [from, to); to == null означает "не ограничено".
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DiscountRange {
        /**
         * Example: with ranges [0, 1000) and [1000, null), 999.99 falls in the first range and
         * 1000 in the second.
         */
        private BigDecimal from;
        private BigDecimal to;
        private BigDecimal value;
    }
}
