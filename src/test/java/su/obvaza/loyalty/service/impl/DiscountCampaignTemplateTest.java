/*
 * Exercises discount campaign templates in both directions: saving an existing campaign as a
 * template, and building a new campaign from a stored template. Each test builds its data with the
 * DiscountCampaigns helpers. It then reads the results back through the Mongo-backed campaign and
 * catalog services. The checks confirm that ids, catalog numbers and counter ids were replaced
 * while the source stayed intact. The saved template is found by polling the template list by
 * name, not taken from the call's result. Each test deletes what it created at the end.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.CampaignResultImpact;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.service.CampaignChangeOperationsService;

/**
 * Шаблоны скидочных акций: сохранение акции как шаблона и создание акции из шаблона.
 */
public class DiscountCampaignTemplateTest {

    /**
     * Both services come from TestApp, so the tests work on stored data; names from
     * DiscountCampaigns.unique keep one run's records apart from another's.
     */
    private final DiscountCampaignServiceMongo service = TestApp.bean(DiscountCampaignServiceMongo.class);
    private final CatalogServiceMongo catalogs = TestApp.bean(CatalogServiceMongo.class);

    /** Шаблон - черновик без кода, со своими копиями списков под новыми номерами; акция не меняется. */
    @Test
    public void campaignSavedAsTemplateGetsOwnCatalogCopies() throws Exception {
        // Starts in TO_CONFIRM, so the later DRAFT check shows the template's state was reset
        // rather than copied; the campaign gets a fresh two-item catalog and a condition on it.
        DiscountCampaign campaign = DiscountCampaigns.onCatalog(DiscountCampaigns.unique("template"), CampaignState.TO_CONFIRM);
        service.saveCampaign(campaign);
        Catalog source = campaign.getCampaignCatalogs().get(0);
        // Kept before the call so the later checks can prove the source catalog was not
        // renumbered.
        Integer number = source.getCatalogId();

        service.createTemplateCampaign(campaign);

        // Looked up by campaign name, so that name must differ from any other template's.
        DiscountCampaign template = awaitTemplate(campaign.getName());
        assertNotEquals(campaign.getId(), template.getId());
        assertEquals("", template.getCode());
        assertEquals(CampaignState.DRAFT, template.getState());
        Catalog copy = template.getCampaignCatalogs().get(0);
        assertNotEquals(source.getId(), copy.getId());
        // The copy needs its own catalog number, not the source's.
        assertNotEquals(number, copy.getCatalogId());
        assertEquals(2, catalogs.getCatalog(copy.getId()).getCatalogItems().size());
        // The condition text must name the copy's number in the form [u'N']; for a copy numbered
        // 57 it must contain [u'57'].
        assertTrue(template.getConditions().get(0).getExpression().contains("[u'" + copy.getCatalogId() + "']"));
        // The result's productCatalog value is rewritten to the copy's number, stored as a string.
        assertEquals(copy.getCatalogId().toString(),
                ((CampaignResultImpact) template.getResults().get(0)).getValues().get("productCatalog"));
        // These two checks show the source campaign keeps its catalog number and its catalog still
        // holds both items.
        assertEquals(number, campaign.getCampaignCatalogs().get(0).getCatalogId());
        assertEquals(2, catalogs.getCatalog(source.getId()).getCatalogItems().size());
        service.removeCampaignTemplate(template);
        service.removeCampaign(campaign.getId());
    }

    /** Акция из шаблона получает новые идентификаторы счётчиков и копии списков; шаблон удаляется со списками. */
    @Test
    public void campaignCreatedFromTemplateGetsNewCountersAndCatalogs() throws Exception {
        String name = DiscountCampaigns.unique("from-template");
        // EVERY_NTH_CHECK with countBuying 3 yields a result with a counter, which is what this
        // test re-identifies.
        DiscountCampaign template = DiscountCampaigns.byTemplate(name, CampaignState.DRAFT,
                DiscountCampaigns.EVERY_NTH_CHECK, "percentValue", "10", "countBuying", "3");
        // Gives the template's counters their ids before saving, so counterId below is a real
        // value to compare against.
        TestApp.bean(CampaignChangeOperationsService.class).changeIdCounter(template);
        Catalog catalog = DiscountCampaigns.catalog(name, "111", "222");
        DiscountCampaigns.addCatalogCondition(template, catalog);
        service.saveTemplateCampaign(template);
        // Remembered to prove that the created campaign gets a different counter id.
        String counterId = template.getResults().get(0).getCounters().get(0).getId();

        // Builds the campaign from the stored template by id; it is saved separately before
        // getFullCampaign can read it back.
        DiscountCampaign campaign = service.createCampaignOfCampaignTemplate(template.getId());
        service.saveCampaign(campaign);

        DiscountCampaign read = service.getFullCampaign(campaign.getId());
        assertNotEquals(template.getId(), read.getId());
        String newCounterId = read.getResults().get(0).getCounters().get(0).getId();
        assertNotEquals(counterId, newCounterId);
        // The result condition must mention the new counter id, so the expressions follow the
        // renumbering.
        assertTrue(read.getResults().get(0).getConditions().get(0).getExpression().contains(newCounterId));
        Catalog copy = read.getCampaignCatalogs().get(0);
        assertNotEquals(catalog.getId(), copy.getId());
        assertEquals(2, copy.getCatalogItems().size());
        assertTrue(read.getConditions().get(0).getExpression().contains("[u'" + copy.getCatalogId() + "']"));

        // Removing the template deletes the template's own catalog, as the next checks show, but
        // keeps the copy that belongs to the new campaign.
        service.removeCampaignTemplate(service.getTemplateCampaign(template.getId()));
        assertNull(service.getTemplateCampaign(template.getId()));
        assertNull(catalogs.getCatalog(catalog.getId()));
        assertNotNull(catalogs.getCatalog(copy.getId()));
        service.removeCampaign(read.getId());
    }

    /** Шаблон пишется асинхронно. */
    private DiscountCampaign awaitTemplate(String name) throws InterruptedException {
        // Tries up to 100 times with 100 ms pauses, roughly ten seconds, before giving up.
        for (int i = 0; i < 100; i++) {
            for (DiscountCampaign template : service.getTemplateCampaigns()) {
                if (name.equals(template.getName())) {
                    return template;
                }
            }
            Thread.sleep(100);
        }
        // Fails the test with the name that never appeared.
        throw new AssertionError("Шаблон не сохранён: " + name);
    }
}
