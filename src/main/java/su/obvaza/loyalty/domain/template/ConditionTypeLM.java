package su.obvaza.loyalty.domain.template;

/**
 * Объекты, к которым обращается выражение условия.
 */
public enum ConditionTypeLM {
    /**
     * Separate from ConditionType: it adds POSITION and CHECK and has no COMMON.
     */
    CARD,
    COUPON,
    POSITION,
    CHECK
}
