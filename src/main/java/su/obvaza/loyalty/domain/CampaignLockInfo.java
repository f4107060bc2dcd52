package su.obvaza.loyalty.domain;

import java.util.Date;

import lombok.Data;

/**
 * Сведения о блокировке акции.
 */
@Data
public class CampaignLockInfo {
    /** Время установки (продления) блокировки. */
    private Date time;
}
