/*
 * Reports a change whenever the Mongo-backed meta-info service returns any campaign meta info; a
 * null or empty result means no change.
 */
package su.obvaza.loyalty.service.discountscheme.discountstate;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.service.CampaignMetaInfoService;

@Service
public class MetaInfoStateService extends DiscountStateService {
    @Autowired
    @Qualifier("campaignMetaInfoServiceMongo")
    private CampaignMetaInfoService metaInfoService;

    @Override
    protected boolean isChanged() {
        return CollectionUtils.isNotEmpty(metaInfoService.getCampaignsMetaInfo());
    }
}
