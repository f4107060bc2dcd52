package su.obvaza.loyalty.domain;

/**
 * Метки условия акции.
 */
public enum ConditionTags {
    /** Позиционное условие. */
    POSITION
}
