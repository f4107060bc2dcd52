package su.obvaza.loyalty.domain;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Результат-сообщение (MESSAGECASH, MESSAGECLIENT, MESSAGEDISPLAYCLIENT, MESSAGEREPORT,
 * POSITION_NOTIFICATION): тип задаётся при создании результата.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CampaignResultMessage extends CampaignResult {
    /**
     * Lombok's getter for this field implements the abstract getType(), so the type is null until
     * set.
     */
    private ResultType type;
    /** Текст сообщения. */
    private String message;
}
