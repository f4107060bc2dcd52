/*
 * Checks status changes of discount campaigns through DiscountCampaignStateChanger.changeStatus,
 * which returns null when the change is made and a message when it is refused. Campaigns are built
 * with the DiscountCampaigns helper and saved through DiscountCampaignServiceMongo, and each
 * result is checked by reading the campaign back from the service. The tests cover activation with
 * a counter and an already unloaded catalog number, refusals that must leave state and queue
 * untouched, cloning one draft from an active campaign and dropping it on close, and an approved
 * draft closing its parent. Every call is made as the same manager user.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.CampaignMetaInfo;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.Counter;
import su.obvaza.loyalty.domain.CounterToUnload;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.service.CampaignChangeOperationsService;
import su.obvaza.loyalty.service.impl.rest.api.CatalogsController;

/**
 * Смена статуса скидочной акции через DiscountCampaignStateChanger.
 */
public class DiscountCampaignStateChangerTest {

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used to place dates a few days in
     * the past.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final DiscountCampaignStateChanger changer = TestApp.bean(DiscountCampaignStateChanger.class);
    private final DiscountCampaignServiceMongo service = TestApp.bean(DiscountCampaignServiceMongo.class);
    private final LoyaltyUser manager = LoyaltyUser.builder().userName("manager").password("manager").build();

    /**
     * Утверждённая акция со счётчиком и списком, номер которого уже занят на КС: список получает
     * свободный номер, акция - статус ACTIVE, в очередь выгрузки попадает счётчик с именем по акции.
     */
    @Test
    public void activationMovesCatalogAndQueuesMetaInfoWithCounters() throws Exception {
        String name = DiscountCampaigns.unique("active");
        DiscountCampaign campaign = DiscountCampaigns.byTemplate(name, CampaignState.TO_CONFIRM,
                DiscountCampaigns.EVERY_NTH_CHECK, "percentValue", "10", "countBuying", "3");
        // Run before the save, so the campaign is saved with the counter id that the later
        // assertions read.
        TestApp.bean(CampaignChangeOperationsService.class).changeIdCounter(campaign);
        Catalog catalog = DiscountCampaigns.catalog(name, "111");
        DiscountCampaigns.addCatalogCondition(campaign, catalog);
        // The catalog's number is noted before unloading, since unloading it through
        // CatalogsController makes that number taken.
        Integer taken = catalog.getCatalogId();
        TestApp.bean(CatalogsController.class).unloadCatalogs(
                Collections.singletonList(catalog), Collections.emptyList(), manager);
        service.saveCampaign(campaign);
        // The counter id is read after the save; activation must keep this same id.
        String counterId = campaign.getResults().get(0).getCounters().get(0).getId();

        // The campaign passed in is reloaded from the service, so the change works on stored
        // state.
        assertNull(changer.changeStatus(service.getCampaign(campaign.getId()), CampaignState.ACTIVE, manager));

        DiscountCampaign active = service.getCampaign(campaign.getId());
        assertEquals(CampaignState.ACTIVE, active.getState());
        Integer moved = active.getCampaignCatalogs().get(0).getCatalogId();
        // Because the old number is taken, activation must give the catalog a different number and
        // rewrite the condition expression to use it.
        assertNotEquals(taken, moved);
        assertTrue(active.getConditions().get(0).getExpression().contains("[u'" + moved + "']"));
        Counter counter = active.getResults().get(0).getCounters().get(0);
        assertEquals(counterId, counter.getId());
        // The counter keeps its id, and the result's condition expression must still refer to it.
        assertTrue(active.getResults().get(0).getConditions().get(0).getExpression().contains(counterId));
        List<CampaignMetaInfo> queued = DiscountCampaigns.metaInfos(campaign.getId());
        assertEquals(1, queued.size());
        assertEquals("All", queued.get(0).getId().getTargetLabelCode());
        assertEquals(CampaignState.ACTIVE, queued.get(0).getState());
        CounterToUnload unload = queued.get(0).getCounters().get(0);
        assertEquals(counterId, unload.getId());
        // The counter name is the campaign name, then "_", then the counter id. For name "X" and
        // id "7", this gives "X_7".
        assertEquals(name + "_" + counterId, unload.getCounterName());
        DiscountCampaigns.dispose(active);
    }

    @Test
    public void refusedChangesLeaveCampaignUnchanged() throws Exception {
        DiscountCampaign noResult = saved(DiscountCampaigns.unique("noresult"), CampaignState.DRAFT);
        // Results are cleared only on the in-memory object. The stored campaign is untouched,
        // which is why its stored state is read afterwards.
        noResult.getResults().clear();
        // The message puts the target state's title in quotes, then a space and a newline, then
        // the reason and a final newline.
        assertEquals("Акция не может быть переведена в статус \"На утверждении\" \nВ акции отсутствует результат.\n",
                changer.changeStatus(noResult, CampaignState.TO_CONFIRM, manager));
        assertEquals(CampaignState.DRAFT, service.getCampaign(noResult.getId()).getState());

        DiscountCampaign expired = DiscountCampaigns.onCatalog(DiscountCampaigns.unique("expired"), CampaignState.DRAFT);
        // Begin is three days back and end is two days back, so the end date is already past.
        expired.setBegin(new Date(System.currentTimeMillis() - 3 * DAY));
        expired.setEnd(new Date(System.currentTimeMillis() - 2 * DAY));
        service.saveCampaign(expired);
        assertEquals("Акция не может быть переведена в статус \"На утверждении\" \nДата окончания акции раньше текущей.\n",
                changer.changeStatus(service.getCampaign(expired.getId()), CampaignState.TO_CONFIRM, manager));
        assertEquals(CampaignState.DRAFT, service.getCampaign(expired.getId()).getState());

        // The same past end date also blocks ACTIVE. The state stays DRAFT, and no queue row may
        // be written.
        assertEquals("Акция не может быть переведена в статус \"Активна\" \nДата окончания акции раньше текущей.\n",
                changer.changeStatus(service.getCampaign(expired.getId()), CampaignState.ACTIVE, manager));
        assertEquals(CampaignState.DRAFT, service.getCampaign(expired.getId()).getState());
        assertTrue(DiscountCampaigns.metaInfos(expired.getId()).isEmpty());
    }

    /** Из активной акции делается один черновик с копией списков; закрытие акции удаляет черновик. */
    @Test
    public void draftOfActiveIsClonedOnceAndRemovedOnClose() throws Exception {
        DiscountCampaign active = saved(DiscountCampaigns.unique("draft"), CampaignState.ACTIVE);
        Catalog catalog = active.getCampaignCatalogs().get(0);

        // Asking an active campaign for DRAFT_ACTIVE creates a separate campaign that is found by
        // parent id.
        assertNull(changer.changeStatus(service.getCampaign(active.getId()), CampaignState.DRAFT_ACTIVE, manager));
        List<DiscountCampaign> drafts = service.getCampaignsByParentId(active.getId());
        assertEquals(1, drafts.size());
        DiscountCampaign draft = service.getFullCampaign(drafts.get(0).getId());
        assertEquals(CampaignState.DRAFT_ACTIVE, draft.getState());
        Catalog copy = draft.getCampaignCatalogs().get(0);
        // The copy has its own catalog document and catalog number, with both items copied; the
        // draft's condition uses the new number.
        assertNotEquals(catalog.getId(), copy.getId());
        assertNotEquals(catalog.getCatalogId(), copy.getCatalogId());
        assertEquals(2, copy.getCatalogItems().size());
        assertTrue(draft.getConditions().get(0).getExpression().contains("[u'" + copy.getCatalogId() + "']"));

        // A second draft request is refused while a draft already exists.
        assertEquals("Акция не может быть переведена в статус \"Черновик активной\" \nЧерновик данной акции уже создан!\n",
                changer.changeStatus(service.getCampaign(active.getId()), CampaignState.DRAFT_ACTIVE, manager));

        // Closing the parent must delete the draft. The parent's own catalog must keep its two
        // items, so the draft's removal does not touch the original list.
        assertNull(changer.changeStatus(service.getCampaign(active.getId()), CampaignState.CLOSE, manager));
        assertEquals(CampaignState.CLOSE, service.getCampaign(active.getId()).getState());
        assertNull(service.getCampaign(draft.getId()));
        assertEquals(2, TestApp.bean(CatalogServiceMongo.class).getCatalog(catalog.getId()).getCatalogItems().size());
        DiscountCampaigns.dispose(active);
    }

    /** Утверждение черновика активной акции закрывает исходную акцию. */
    @Test
    public void approvedDraftReplacesItsParent() throws Exception {
        DiscountCampaign parent = saved(DiscountCampaigns.unique("replace"), CampaignState.ACTIVE);
        // Setup only; the DRAFT_ACTIVE result is checked in the previous test.
        changer.changeStatus(service.getCampaign(parent.getId()), CampaignState.DRAFT_ACTIVE, manager);
        DiscountCampaign draft = service.getCampaignsByParentId(parent.getId()).get(0);

        // The draft is approved in two steps: TO_CONFIRM_DRAFT_ACTIVE first, then ACTIVE.
        assertNull(changer.changeStatus(draft, CampaignState.TO_CONFIRM_DRAFT_ACTIVE, manager));
        assertNull(changer.changeStatus(service.getCampaign(draft.getId()), CampaignState.ACTIVE, manager));

        assertEquals(CampaignState.ACTIVE, service.getCampaign(draft.getId()).getState());
        assertEquals(CampaignState.CLOSE, service.getCampaign(parent.getId()).getState());
        // Both campaigns remain stored, so both are disposed.
        DiscountCampaigns.dispose(draft);
        DiscountCampaigns.dispose(parent);
    }

    /**
     * Builds a campaign on a catalog with the given state, and saves it.
     */
    private DiscountCampaign saved(String name, CampaignState state) throws Exception {
        DiscountCampaign campaign = DiscountCampaigns.onCatalog(name, state);
        service.saveCampaign(campaign);
        return campaign;
    }
}
