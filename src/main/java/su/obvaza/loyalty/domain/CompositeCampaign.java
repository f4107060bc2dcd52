package su.obvaza.loyalty.domain;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;

/**
 * Составная акция: объединяет акции (через {@link Campaign#getCompositeParentId()}) с заданным
 * типом взаимодействия.
 */
@Document(collection = "compositeCampaign")
@Data
public class CompositeCampaign {
    /**
     * Member campaigns point here through compositeParentId; this record holds no list of them.
     */
    @Id
    private String id;
    private String code;
    private String name;
    private InteractionType interactionType;

    public enum InteractionType {
        /** Максимум по позициям. */
        MAXFORPOS
    }
}
