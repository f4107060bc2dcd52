package su.obvaza.loyalty.service.misc;

/**
 * Приоритет кампаний
 */
public enum CampaignPriority {
    /** Минимальный приоритет (со значением 1) */
    MIX_PRIORITY(1),
    /** Максимальный приоритет (со значением 10) */
    MAX_PRIORITY(10);

    /** Значение */
    private Integer value;

    /**
     * Each constant carries a fixed Integer, so 1 and 10 are the bounds other code compares
     * against; MAX_PRIORITY + 1 is used to rank counters above every campaign.
     */
    CampaignPriority(Integer value) {
        this.value = value;
    }
    /** Возвращает значение приоритета */
    public Integer getValue() {
        return value;
    }
}
