package su.obvaza.loyalty.domain;

/**
 * Разделы приложения, доступ к которым даётся по правам пользователя.
 */
public enum RightsSection {
    /**
     * The order of the constants follows their declaration. Anything relying on ordinal() depends
     * on it.
     */
    DISCOUNT,
    BONUS,
    LIMIT,
    ADVERT,
    COUPON,
    CARD,
    CERTIFICATE,
    BONUS_AUTO_ACCRUE,
    ADMIN,
    TELEGRAM,
    LOYALTY_CHECKER,
    DELIVERY,
    NPS
}
