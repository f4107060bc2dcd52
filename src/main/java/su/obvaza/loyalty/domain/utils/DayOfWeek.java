package su.obvaza.loyalty.domain.utils;

/**
 * День недели (фильтр акций по дням работы).
 */
public enum DayOfWeek {
    /**
     * Separate from java.time.DayOfWeek; the two are not interchangeable.
     */
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY
}
