/*
 * Checks how CampaignMetaInfoService queues campaigns for unloading when shop labels change. Each
 * test saves campaigns directly into Mongo with ids prefixed by a per-instance random tag, then
 * calls addCampaignMetaInfosOnShopLabelChange. It reads the queue filtered to that tag, because
 * the collections and the queue are shared with other tests. The @After hook deletes the tagged
 * campaigns and queue rows. The second test switches unloadDiscountByShops on and restores it in
 * finally; with it on, one queue row per target label code is expected instead of a single "All"
 * row.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignMetaInfo;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.LimitCampaign;
import su.obvaza.loyalty.domain.ShopGroupLabel;
import su.obvaza.loyalty.domain.ShopLabel;
import su.obvaza.loyalty.service.CampaignMetaInfoService;
import su.obvaza.loyalty.util.service.PropertyService;

/**
 * Очередь выгрузки - акции, затронутые сменой меток магазинов.
 */
public class CampaignMetaInfoServiceMongoTest {

    private final CampaignMetaInfoService service = TestApp.bean(CampaignMetaInfoService.class);
    private final MongoTemplate mongo = TestApp.bean(MongoTemplate.class);
    /**
     * JUnit makes a new instance for each test, so each test gets its own UUID prefix. Both the
     * regex cleanup and the mine filter depend on this prefix.
     */
    private final String tag = "labels-" + UUID.randomUUID();

    @After
    public void removeCampaigns() {
        // The pattern is anchored with ^, so only ids that start with this instance's tag are
        // removed.
        Query mine = new Query(Criteria.where("_id").regex("^" + tag));
        mongo.remove(mine, DiscountCampaign.class);
        mongo.remove(mine, LimitCampaign.class);
        // Queue rows have a composite id, and the campaign id is nested under _id, so the query
        // uses a different path here.
        mongo.remove(new Query(Criteria.where("_id.campaignId").regex("^" + tag)), CampaignMetaInfo.class);
    }

    @Test
    public void labelChangeQueuesActiveCampaignsOfTheLabel() throws Exception {
        // Four campaigns are set up. msk is ACTIVE on MSK, everywhere is ACTIVE with no labels,
        // spb is ACTIVE only on SPB, and closed is CLOSE on MSK. For a change to MSK, only msk and
        // everywhere are expected in the queue: spb is on another label and closed is not active.
        DiscountCampaign msk = save(new DiscountCampaign(), "msk", CampaignState.ACTIVE, "MSK");
        LimitCampaign everywhere = save(new LimitCampaign(), "all", CampaignState.ACTIVE);
        save(new DiscountCampaign(), "spb", CampaignState.ACTIVE, "SPB");
        save(new DiscountCampaign(), "closed", CampaignState.CLOSE, "MSK");

        service.addCampaignMetaInfosOnShopLabelChange(Collections.singletonList(label("MSK")));

        // With unloadDiscountByShops off, the rows are looked up under the "All" target code.
        List<CampaignMetaInfo> queued = mine(service.findCampaignsByTargetLabelCode("All"));
        assertEquals(ids(msk, everywhere), queued.stream().map(m -> m.getId().getCampaignId()).collect(Collectors.toSet()));
        assertTrue(queued.stream().allMatch(m -> m.getState() == CampaignState.ACTIVE));

        // Deleting exactly the rows just read must leave no tagged rows in the queue.
        service.deleteCampaignsMetaInfo(queued);
        assertTrue(mine(service.getCampaignsMetaInfo()).isEmpty());
    }

    @Test
    public void byShopsQueuesOneRowPerLabel() throws Exception {
        PropertyService properties = TestApp.bean(PropertyService.class);
        String byShops = properties.getProperty("unloadDiscountByShops");
        // The old value is read first so that finally can put it back, even when it was unset.
        properties.setProperty("unloadDiscountByShops", "true");
        try {
            DiscountCampaign msk = save(new DiscountCampaign(), "msk", CampaignState.ACTIVE, "MSK", "SHOP_1");
            LimitCampaign everywhere = save(new LimitCampaign(), "all", CampaignState.ACTIVE);

            service.addCampaignMetaInfosOnShopLabelChange(Collections.singletonList(label("MSK")));

            // msk is on MSK and SHOP_1, and it gets a row for each of its own label codes, not
            // just for the MSK label that changed.
            assertEquals(new HashSet<>(Arrays.asList("MSK", "SHOP_1")), labels(msk));
            // акция без меток - во все метки КС
            assertEquals(new HashSet<>(Arrays.asList("SHOP_1", "SHOP_2", "MSK", "SPB")), labels(everywhere));
        } finally {
            properties.setProperty("unloadDiscountByShops", byShops);
        }
    }

    /**
     * Collects the target label codes of every queue row for the campaign. A Set is used, so
     * duplicate rows for the same code would not show up as extra entries.
     */
    private Set<String> labels(Campaign campaign) {
        return service.getCampaignsMetaInfo().stream()
                .filter(m -> campaign.getId().equals(m.getId().getCampaignId()))
                .map(m -> m.getId().getTargetLabelCode())
                .collect(Collectors.toSet());
    }

    /**
     * Rows without a campaign id are skipped so startsWith cannot fail. Only rows carrying this
     * instance's tag are kept.
     */
    private List<CampaignMetaInfo> mine(List<CampaignMetaInfo> all) {
        return all.stream().filter(m -> m.getId().getCampaignId() != null && m.getId().getCampaignId().startsWith(tag))
                .collect(Collectors.toList());
    }

    /**
     * Id and name both carry the tag. With no codes, no shop group is set, so the campaign has no
     * labels. Otherwise all codes go into one group with id "1".
     */
    private <T extends Campaign> T save(T campaign, String name, CampaignState state, String... labelCodes) {
        campaign.setId(tag + "-" + name);
        campaign.setName(tag + " " + name);
        campaign.setState(state);
        if (labelCodes.length > 0) {
            ShopGroupLabel group = new ShopGroupLabel();
            group.setId("1");
            Arrays.stream(labelCodes).forEach(code -> group.addLabel(label(code)));
            campaign.setShopGroupLabels(Collections.singletonList(group));
        }
        mongo.save(campaign);
        return campaign;
    }

    private static ShopLabel label(String code) {
        ShopLabel label = new ShopLabel();
        label.setCode(code);
        return label;
    }

    private static Set<String> ids(Campaign... campaigns) {
        return Arrays.stream(campaigns).map(Campaign::getId).collect(Collectors.toSet());
    }
}
