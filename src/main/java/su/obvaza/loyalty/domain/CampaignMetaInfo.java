/*
 * Unload-queue record in the campaignMetaInfo collection that carries a campaign's state, catalogs
 * and counters.
 */
package su.obvaza.loyalty.domain;

import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import su.obvaza.loyalty.domain.catalogs.Catalog;

/**
 * Запись очереди выгрузки акции в магазины с меткой targetLabelCode.
 */
@Document(collection = "campaignMetaInfo")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CampaignMetaInfo {
    @Id
    private CampaignMetaInfoId id;
    private CampaignState state;
    private List<Catalog> campaignCatalog;
    private List<CounterToUnload> counters;
}
