package su.obvaza.loyalty.domain;

import lombok.Data;

/**
 * Интервал времени действия акции в течение дня, время в формате "HH:mm".
 */
@Data
public class CampaignTimeLimit {
    /**
     * Kept as text; zero-padded "HH:mm" strings compare correctly as text, for example "09:30"
     * before "18:00".
     */
    private String dateTimeStart;
    private String dateTimeEnd;
}
