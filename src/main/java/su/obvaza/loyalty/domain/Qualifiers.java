package su.obvaza.loyalty.domain;

/**
 * Квалификаторы акции (счётчика).
 */
public enum Qualifiers {
    /** Скидка по валюте. */
    BY_VALUT,
    /** Работает после закрытия чека. */
    AFTER_CLOSE,
    /** Работает в чеке возврата. */
    BACK
}
