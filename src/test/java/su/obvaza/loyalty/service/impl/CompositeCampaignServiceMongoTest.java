/*
 * Checks that a composite campaign saved through CompositeCampaignService can be found by code and
 * by id, together with its interaction type. It also checks that a discount campaign pointing to
 * it through compositeParentId is listed by getCampaignsByCompositeParentId. The composite must be
 * saved first, because its id is copied into the member before the member is saved. Both records
 * are removed at the end, and the composite's removal is checked by reading it back as null.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.CompositeCampaign;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.service.CompositeCampaignService;

/**
 * Составные акции: хранение и связь входящих в них акций.
 */
public class CompositeCampaignServiceMongoTest {

    private final CompositeCampaignService composites = TestApp.bean(CompositeCampaignService.class);
    private final DiscountCampaignServiceMongo discounts = TestApp.bean(DiscountCampaignServiceMongo.class);

    @Test
    public void compositeIsFoundByCodeAndHoldsItsCampaigns() throws Exception {
        CompositeCampaign composite = new CompositeCampaign();
        // The code is unique, so the lookup by code must return exactly this one composite.
        composite.setCode(DiscountCampaigns.unique("composite"));
        composite.setName("Максимум по позициям");
        composite.setInteractionType(CompositeCampaign.InteractionType.MAXFORPOS);
        composites.addCompositeCampaign(composite);
        DiscountCampaign member = DiscountCampaigns.onCatalog(DiscountCampaigns.unique("member"), CampaignState.DRAFT);
        // The composite's id is read after addCompositeCampaign, so that call is what gives it an
        // id.
        member.setCompositeParentId(composite.getId());
        discounts.saveCampaign(member);

        assertEquals(Collections.singletonList(composite.getId()), composites.getCompositeCampaignsByCode(composite.getCode())
                .stream().map(CompositeCampaign::getId).collect(Collectors.toList()));
        assertEquals(CompositeCampaign.InteractionType.MAXFORPOS,
                composites.getCompositeCampaignById(composite.getId()).getInteractionType());
        assertEquals(Collections.singletonList(member.getId()), discounts.getCampaignsByCompositeParentId(composite.getId())
                .stream().map(Campaign::getId).collect(Collectors.toList()));

        composites.removeCompositeCampaign(composite.getId());
        assertNull(composites.getCompositeCampaignById(composite.getId()));
        // The member is removed on its own; the test does not expect removing the composite to
        // delete it.
        discounts.removeCampaign(member.getId());
    }
}
