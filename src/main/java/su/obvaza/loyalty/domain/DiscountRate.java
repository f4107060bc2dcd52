package su.obvaza.loyalty.domain;

import lombok.Data;

/**
 * Размер скидки результата. Вид скидки определяется подклассом ({@link #getType()}).
 * При CALCULATED значение задаётся выражением calculateExpression.
 */
@Data
public abstract class DiscountRate {
    /**
     * The subclass's getType decides how a value is read. calculateExpression matters only when
     * calculationType is CALCULATED.
     */
    private CalculationType calculationType;
    private String calculateExpression;

    public abstract RateType getType();

    public enum RateType {
        PERCENT,
        SUM,
        INDEX,
        PRICE,
        CALCULATED_PERCENT
    }

    public enum CalculationType {
        FIXED,
        CALCULATED
    }
}
