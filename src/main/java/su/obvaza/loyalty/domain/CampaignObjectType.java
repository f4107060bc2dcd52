package su.obvaza.loyalty.domain;

/**
 * Объект применения результата акции.
 */
public enum CampaignObjectType {
    /**
     * Stored by name, so renaming constants breaks campaigns that are already saved.
     */
    CHECK,
    POSITION,
    KIT_OBJECT
}
