package su.obvaza.loyalty.domain.lifelimit;

/**
 * Условие окончания срока: не задано, через интервал или в дату.
 */
public enum EndCondition {
    /**
     * Stored by constant name, so renaming a constant breaks saved values.
     */
    NOT_SET,
    THROUGH,
    DATE
}
