/*
 * Kinds of template variable, kept in alphabetical order; adding a constant in the middle shifts
 * the ordinal of every later constant.
 */
package su.obvaza.loyalty.domain.template;

/**
 * Тип переменной шаблона.
 */
public enum VariableType {
    ACCUMULATION,
    BARCODE,
    BARCODES,
    BOOL_TEXT,
    CARD,
    CARDS,
    CARD_GROUPS,
    CATALOG,
    CHOOSE,
    CODE,
    CODES,
    COUPON_GENERATION,
    DATE,
    DOUBLE,
    INT,
    LIFE_LIMIT,
    MULTI_DOUBLE,
    MULTI_INT,
    MULTI_STRING,
    MULTI_TEXT,
    PRODUCT_GROUPS,
    PRODUCT_LIST,
    PRODUCT_OPTIONS,
    STATIC_TEXT,
    STRING,
    TEXT,
    TIME,
    TIME_LIMIT,
    VALUT
}
