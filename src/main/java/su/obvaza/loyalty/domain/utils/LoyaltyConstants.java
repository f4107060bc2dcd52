package su.obvaza.loyalty.domain.utils;

/**
 * Константы системы лояльности.
 */
public final class LoyaltyConstants {

    /** Названия месяцев в родительном падеже для формата "d MMMM yyyy". */
    public static final String[] RUSSIAN_MONTHS = {
            "января", "февраля", "марта", "апреля", "мая", "июня",
            "июля", "августа", "сентября", "октября", "ноября", "декабря"
    };

    private LoyaltyConstants() {
    }

    /**
     * Режим работы сервера (бонусов, сертификатов, купонов), сравнивается со
     * ServerInfo.serverMode по toString().
     */
    public enum ServerMode {
        /**
         * toString() equals the constant name, e.g. "FULL_MODE", so renaming a constant changes
         * the comparison.
         */
        FULL_MODE,
        LIGHT_MODE
    }

    /**
     * Коллекции акций. Имя константы совпадает с именем коллекции, toString() отдаёт его.
     */
    public enum CollectionName {
        /**
         * Renaming a constant changes the collection name its toString() gives.
         */
        discountCampaign,
        bonusCampaign,
        bonusAutoAccrueCampaign,
        limitCampaign,
        advertisingCampaign,
        couponCampaign
    }
}
