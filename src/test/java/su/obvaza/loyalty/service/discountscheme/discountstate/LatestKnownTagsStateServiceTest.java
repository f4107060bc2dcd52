/*
 * Checks how saving a snapshot of shop labels reports changes. The shops fetched from
 * ShopsController give an unchanged state. Two snapshots mark the state changed: one listing a
 * shop the server no longer has, and one giving a server shop a label it no longer has. Each
 * queues a CampaignMetaInfo only for the campaign bound to that label. Test campaigns and meta
 * records carry a random tag in their ids so they can be found and removed, and the stored
 * snapshots are put back afterwards.
 */
package su.obvaza.loyalty.service.discountscheme.discountstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.CampaignMetaInfo;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.LatestKnownTags;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.ShopGroupLabel;
import su.obvaza.loyalty.domain.ShopLabel;
import su.obvaza.loyalty.service.dao.LatestKnownTagsRepository;
import su.obvaza.loyalty.service.impl.rest.api.ShopsController;
import su.obvaza.loyalty.service.impl.rest.api.model.ShopInfoDto;

/**
 * Отслеживание меток магазинов КС по последнему сохранённому снимку.
 */
public class LatestKnownTagsStateServiceTest {

    /**
     * The user the shops are fetched under.
     */
    private static final LoyaltyUser API = LoyaltyUser.builder().userName("api").password("api").build();

    @Test
    public void changedShopLabelsQueueTheirCampaigns() throws Exception {
        LatestKnownTagsStateService state = TestApp.bean(LatestKnownTagsStateService.class);
        LatestKnownTagsRepository repository = TestApp.bean(LatestKnownTagsRepository.class);
        MongoTemplate mongo = TestApp.bean(MongoTemplate.class);
        // The stored snapshots are kept to be restored in finally, since the test overwrites them.
        List<LatestKnownTags> before = repository.findAll();
        String tag = "tags-" + UUID.randomUUID();
        // Only "gone" uses the label carried by the fake shop. "unrelated" uses a label no shop
        // has and must never be queued.
        DiscountCampaign gone = campaign(tag + "-gone", "OLD_" + tag);
        DiscountCampaign unrelated = campaign(tag + "-unrelated", "NONE_" + tag);
        mongo.save(gone);
        mongo.save(unrelated);
        try {
            Collection<ShopInfoDto> shops = TestApp.bean(ShopsController.class).getShops(API);
            // The snapshot equals the server's shops, so it must count as unchanged and store one
            // record per shop id.
            state.saveLatestKnownTags(shops);
            assertEquals(shops.stream().map(ShopInfoDto::getId).collect(Collectors.toSet()),
                    repository.findAll().stream().map(LatestKnownTags::getShopId).collect(Collectors.toSet()));
            assertFalse(state.isChanged());

            // снимок с магазином, которого на КС больше нет
            List<ShopInfoDto> known = new ArrayList<>(shops);
            // A shop absent from the server, carrying the label of "gone".
            known.add(ShopInfoDto.builder().id("closed-" + tag).shopLabels(Collections.singletonList(label("OLD_" + tag))).build());
            state.saveLatestKnownTags(known);
            assertTrue(state.isChanged());
            // Exactly the campaign with the vanished label is queued. Matching by id prefix
            // ignores meta records of other campaigns.
            assertEquals(Collections.singleton(gone.getId()), queued(mongo, tag));

            // снимок, где у магазина КС была метка, которой у него больше нет
            mongo.remove(new Query(Criteria.where("_id.campaignId").regex("^" + tag)), CampaignMetaInfo.class);
            // The meta records of the previous step were just removed, so the assertion below sees
            // only what this snapshot queues.
            List<ShopInfoDto> labelled = new ArrayList<>(shops);
            // The first shop is taken out and appended with the extra label. The list is a copy,
            // so shops stays as fetched.
            ShopInfoDto shop = labelled.remove(0);
            List<ShopLabel> labels = new ArrayList<>(shop.getShopLabels());
            labels.add(label("OLD_" + tag));
            labelled.add(shop.toBuilder().shopLabels(labels).build());
            state.saveLatestKnownTags(labelled);
            assertTrue(state.isChanged());
            assertEquals(Collections.singleton(gone.getId()), queued(mongo, tag));
        } finally {
            // Restores the snapshots stored before the test.
            repository.deleteAll();
            repository.save(before);
            // Removes campaigns and meta records whose ids start with the random tag, so nothing
            // else matches.
            mongo.remove(new Query(Criteria.where("_id").regex("^" + tag)), DiscountCampaign.class);
            mongo.remove(new Query(Criteria.where("_id.campaignId").regex("^" + tag)), CampaignMetaInfo.class);
        }
    }

    /**
     * Ids of the campaigns that have a CampaignMetaInfo, found by the tag prefix of the campaignId
     * part of its compound id.
     */
    private static Set<String> queued(MongoTemplate mongo, String tag) {
        return mongo.find(new Query(Criteria.where("_id.campaignId").regex("^" + tag)), CampaignMetaInfo.class)
                .stream().map(m -> m.getId().getCampaignId()).collect(Collectors.toSet());
    }

    /**
     * An active campaign whose single shop group (id "1") holds one label with the given code.
     */
    private static DiscountCampaign campaign(String id, String labelCode) {
        DiscountCampaign campaign = new DiscountCampaign();
        campaign.setId(id);
        campaign.setName(id);
        campaign.setState(CampaignState.ACTIVE);
        ShopGroupLabel group = new ShopGroupLabel();
        group.setId("1");
        group.addLabel(label(labelCode));
        campaign.setShopGroupLabels(Arrays.asList(group));
        return campaign;
    }

    private static ShopLabel label(String code) {
        ShopLabel label = new ShopLabel();
        label.setCode(code);
        return label;
    }
}
