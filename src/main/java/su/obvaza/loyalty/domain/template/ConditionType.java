package su.obvaza.loyalty.domain.template;

/**
 * Тип условия: общее, по карте или по купону.
 */
public enum ConditionType {
    /**
     * Stored by constant name, so renaming a constant breaks saved condition templates.
     */
    COMMON,
    CARD,
    COUPON
}
