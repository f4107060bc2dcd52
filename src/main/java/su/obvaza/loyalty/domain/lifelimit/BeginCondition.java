package su.obvaza.loyalty.domain.lifelimit;

/**
 * Условие начала срока: не задано, через интервал, с даты, с начала текущего или следующего
 * периода.
 */
public enum BeginCondition {
    /**
     * Stored by constant name, so renaming a constant breaks saved values.
     */
    NOT_SET,
    THROUGH,
    DATE,
    BEGIN_CURRENT,
    BEGIN_NEXT
}
