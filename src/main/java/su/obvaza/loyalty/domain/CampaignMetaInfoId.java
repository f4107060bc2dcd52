package su.obvaza.loyalty.domain;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Составной идентификатор {@link CampaignMetaInfo}: акция и код метки (магазина или "All").
 * campaignId == null - служебная запись-флаг.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CampaignMetaInfoId implements Serializable {
    private static final long serialVersionUID = 1L;

    private String campaignId;
    private String targetLabelCode;
}
