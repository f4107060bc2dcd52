/*
 * Checks DiscountCampaignServiceMongo on discount campaigns built on a catalog by the
 * DiscountCampaigns helper. One test saves a campaign and reads it back with its condition
 * expressions, result rate and catalog items. Another filters by state, one removes a campaign
 * together with its catalog and items, and one queues a closed campaign with unloadDiscountByShops
 * on. Names come from DiscountCampaigns.unique, and the state query is checked by inclusion rather
 * than exact size, so campaigns left by other tests do not break it.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignResultImpact;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.domain.catalogs.CatalogItem;
import su.obvaza.loyalty.util.service.PropertyService;

/**
 * Создание, чтение, выборка по статусам и удаление скидочной акции.
 */
public class DiscountCampaignServiceMongoTest {

    private final DiscountCampaignServiceMongo service = TestApp.bean(DiscountCampaignServiceMongo.class);

    @Test
    public void savedCampaignIsReadBackWithConditionsResultsAndCatalogs() throws Exception {
        DiscountCampaign campaign = DiscountCampaigns.onCatalog(DiscountCampaigns.unique("campaign"), CampaignState.DRAFT);
        // The catalog number is taken before saving, because the expected expressions embed it.
        Integer number = campaign.getCampaignCatalogs().get(0).getCatalogId();

        service.saveCampaign(campaign);

        // saveCampaign assigns the id to the object passed in.
        assertNotNull(campaign.getId());
        DiscountCampaign read = service.getFullCampaign(campaign.getId());
        // After a save, the code read back equals the id.
        assertEquals(campaign.getId(), read.getCode());
        assertEquals(campaign.getName(), read.getName());
        // The number appears inside [u'...'] in the expression. For catalog number 5, the expected
        // text is cf.inventQuantInCheckByCatalog([u'5'],False) > 0.
        assertEquals("cf.inventQuantInCheckByCatalog([u'" + number + "'],False) > 0",
                read.getConditions().get(0).getExpression());
        // The first result built by onCatalog is read as a CampaignResultImpact.
        CampaignResultImpact result = (CampaignResultImpact) read.getResults().get(0);
        assertEquals("float(object['tmc']['extendetoptions'])", result.getRate().getCalculateExpression());
        assertEquals("cf.hasInventCatalogs([u'" + number + "'])", result.getConditions().get(0).getExpression());
        Catalog catalog = read.getCampaignCatalogs().get(0);
        assertEquals(number, catalog.getCatalogId());
        // The helper's catalog holds the codes 111 and 222.
        assertEquals(new HashSet<>(Arrays.asList("111", "222")), codes(catalog));
    }

    @Test
    public void campaignsByStatesHoldOnlyTheAskedStates() throws Exception {
        String name = DiscountCampaigns.unique("states");
        DiscountCampaign draft = saved(name, CampaignState.DRAFT);
        DiscountCampaign toConfirm = saved(name, CampaignState.TO_CONFIRM);
        DiscountCampaign draftActive = saved(name, CampaignState.DRAFT_ACTIVE);

        List<DiscountCampaign> found = service.getCampaignsByStates(
                Arrays.asList(CampaignState.DRAFT, CampaignState.TO_CONFIRM));

        // allMatch runs over every campaign found, including ones from other tests, while the id
        // checks below look only at this test's campaigns.
        assertTrue(found.stream().allMatch(c -> c.getState() == CampaignState.DRAFT || c.getState() == CampaignState.TO_CONFIRM));
        Set<String> ids = found.stream().map(Campaign::getId).collect(Collectors.toSet());
        assertTrue(ids.contains(draft.getId()));
        assertTrue(ids.contains(toConfirm.getId()));
        // DRAFT_ACTIVE was not requested, so that campaign must be missing from the result.
        assertFalse(ids.contains(draftActive.getId()));
    }

    @Test
    public void removeDeletesCampaignWithItsCatalogs() throws Exception {
        DiscountCampaign campaign = saved(DiscountCampaigns.unique("remove"), CampaignState.DRAFT);
        // The catalog id is read before removal, since the campaign can no longer be read
        // afterwards.
        String catalogId = campaign.getCampaignCatalogs().get(0).getId();

        service.removeCampaign(campaign.getId());

        assertNull(service.getCampaign(campaign.getId()));
        // Both the catalog and its items must be gone after the campaign is removed.
        assertNull(TestApp.bean(CatalogServiceMongo.class).getCatalog(catalogId));
        assertTrue(TestApp.bean(CatalogInfoServiceMongo.class).getCatalogItemsByCatalogId(catalogId).isEmpty());
    }

    /** При выгрузке по магазинам закрытая акция без меток ставится в очередь на каждую метку КС. */
    @Test
    public void unloadByShopsQueuesOneMetaInfoPerCashServerLabel() throws Exception {
        PropertyService properties = TestApp.bean(PropertyService.class);
        String byShops = properties.getProperty("unloadDiscountByShops");
        // The property is on only around the save, so the queue rows are written during
        // saveCampaign. The old value is restored before the assertions.
        properties.setProperty("unloadDiscountByShops", "true");
        // Declared outside try so it can still be used after finally.
        DiscountCampaign campaign;
        try {
            campaign = saved(DiscountCampaigns.unique("shops"), CampaignState.CLOSE);
        } finally {
            properties.setProperty("unloadDiscountByShops", byShops);
        }

        Set<String> targets = DiscountCampaigns.metaInfos(campaign.getId()).stream()
                .map(info -> info.getId().getTargetLabelCode()).collect(Collectors.toSet());
        // A campaign without labels is expected to get a row for each of these four label codes.
        assertEquals(new HashSet<>(Arrays.asList("SHOP_1", "SHOP_2", "MSK", "SPB")), targets);
        DiscountCampaigns.dispose(campaign);
    }

    /**
     * Builds a campaign on a catalog with the given state, and saves it.
     */
    private DiscountCampaign saved(String name, CampaignState state) throws Exception {
        DiscountCampaign campaign = DiscountCampaigns.onCatalog(name, state);
        service.saveCampaign(campaign);
        return campaign;
    }

    private static Set<String> codes(Catalog catalog) {
        return catalog.getCatalogItems().stream().map(CatalogItem::getCode).collect(Collectors.toSet());
    }
}
