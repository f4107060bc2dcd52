/*
 * Declares storage of campaign meta info: adding, listing, counting, finding by target label code,
 * and deleting selected or all records.
 */
package su.obvaza.loyalty.service;

import java.util.List;

import su.obvaza.loyalty.domain.CampaignMetaInfo;
import su.obvaza.loyalty.domain.ShopLabel;
import su.obvaza.loyalty.service.exeptions.ClientException;

public interface CampaignMetaInfoService {
    void addCampaignMetaInfo(final CampaignMetaInfo campaignMetaInfo);

    List<CampaignMetaInfo> findCampaignsByTargetLabelCode(String targetLabelCode);

    List<CampaignMetaInfo> getCampaignsMetaInfo();

    Long getCount();

    void deleteCampaignsMetaInfo(List<CampaignMetaInfo> campaignsMetaInfo);

    void deleteAllCampaignsMetaInfo();

    /**
     * Takes shop labels, not meta info records, and is the only method here that may throw
     * ClientException.
     */
    void addCampaignMetaInfosOnShopLabelChange(List<ShopLabel> metaInfos) throws ClientException;
}
