package su.obvaza.loyalty.domain;

/**
 * Статус акции. Хранится и ищется по имени константы.
 */
public enum CampaignState {
    /**
     * Stored and searched by constant name, so renaming breaks queries and saved documents;
     * shortValue may change freely.
     */
    DRAFT("Черновик"),
    TO_CONFIRM("На утверждении"),
    ACTIVE("Активна"),
    /** Черновик изменений активной акции. */
    DRAFT_ACTIVE("Черновик активной"),
    /** Изменения активной акции на утверждении. */
    TO_CONFIRM_DRAFT_ACTIVE("На утверждении (активная)"),
    END_TIME("Завершена"),
    CLOSE("Закрыта");

    private final String shortValue;

    CampaignState(String shortValue) {
        this.shortValue = shortValue;
    }

    public String getShortValue() {
        return shortValue;
    }
}
