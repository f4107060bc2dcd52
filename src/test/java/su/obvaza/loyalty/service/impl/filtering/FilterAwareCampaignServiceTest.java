/*
 * Tests the filter-aware campaign service on real Mongo data. Campaigns are written straight
 * through MongoTemplate with ids and names that start with a random tag, so each filter's nameLike
 * and the cleanup after each test touch only that test's documents. Filters always name the
 * discount campaign collection, and results are compared as id sets, so order is not checked.
 * Draft children get a parent id and an id built from the parent id, so they fall under the same
 * cleanup prefix.
 */
package su.obvaza.loyalty.service.impl.filtering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.After;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.ShopGroupLabel;
import su.obvaza.loyalty.domain.ShopLabel;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.domain.utils.LoyaltyConstants;

/**
 * Таблица акций - поиск по фильтру и черновики активных акций.
 */
public class FilterAwareCampaignServiceTest {

    /**
     * One hour in milliseconds, used to place begin and end days around now.
     */
    private static final long HOUR = 3600_000L;

    private final FilterAwareCampaignService service = TestApp.bean(FilterAwareCampaignService.class);
    private final MongoTemplate mongo = TestApp.bean(MongoTemplate.class);
    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own tag.
     */
    private final String tag = "filter-" + UUID.randomUUID();

    @After
    public void removeCampaigns() {
        // The regex is anchored at the start, so it removes both the tagged campaigns and their
        // children, whose ids begin with the parent id.
        mongo.remove(new Query(Criteria.where("_id").regex("^" + tag)), DiscountCampaign.class);
    }

    @Test
    public void pageHoldsMatchingCampaignsAndTheirActiveDrafts() {
        DiscountCampaign parent = save("parent", CampaignState.ACTIVE, null, null);
        DiscountCampaign other = save("other", CampaignState.ACTIVE, null, null);
        // Left out of the page by the ACTIVE state filter.
        save("closed", CampaignState.CLOSE, null, null);
        DiscountCampaign draft = child(parent, CampaignState.DRAFT_ACTIVE);
        DiscountCampaign toConfirm = child(other, CampaignState.TO_CONFIRM_DRAFT_ACTIVE);
        // A plain DRAFT child is expected on neither side; only DRAFT_ACTIVE and
        // TO_CONFIRM_DRAFT_ACTIVE children appear as drafts.
        child(parent, CampaignState.DRAFT);

        CampaignFilter filter = filter();
        filter.setStates(Collections.singleton(CampaignState.ACTIVE));
        Pair<List<Campaign>, List<Campaign>> page = service.getCampaignPage(filter);

        assertEquals(ids(parent, other), ids(page.getLeft()));
        // Child names lack the tag, yet the drafts are returned, so drafts are picked up through
        // their parents rather than by nameLike.
        assertEquals(ids(draft, toConfirm), ids(page.getRight()));
    }

    @Test
    public void activityDatesBoundTheSearch() {
        long now = System.currentTimeMillis();
        // With now as the point: activeAt expects running and open; activeAfter expects open and
        // future, so running, which began before now, is out; activeBefore expects open and past,
        // so running, which ends after now, is out. Null begin and end match all three.
        DiscountCampaign running = save("running", CampaignState.ACTIVE, new Date(now - 48 * HOUR), new Date(now + 48 * HOUR));
        DiscountCampaign open = save("open", CampaignState.ACTIVE, null, null);
        DiscountCampaign future = save("future", CampaignState.ACTIVE, new Date(now + 24 * HOUR), new Date(now + 48 * HOUR));
        DiscountCampaign past = save("past", CampaignState.ACTIVE, new Date(now - 48 * HOUR), new Date(now - 24 * HOUR));

        CampaignFilter at = filter();
        at.setActiveAt(new Date(now));
        assertEquals(ids(running, open), ids(service.findCampaigns(at)));

        CampaignFilter after = filter();
        after.setActiveAfter(new Date(now));
        assertEquals(ids(open, future), ids(service.findCampaigns(after)));

        CampaignFilter before = filter();
        before.setActiveBefore(new Date(now));
        assertEquals(ids(open, past), ids(service.findCampaigns(before)));
    }

    @Test
    public void codesExcludedStatesAndProjection() {
        DiscountCampaign active = save("a", CampaignState.ACTIVE, null, null);
        DiscountCampaign closed = save("b", CampaignState.CLOSE, null, null);
        save("c", CampaignState.ACTIVE, null, null);

        CampaignFilter filter = filter();
        // Codes pick a and b and leave out c; the excluded states then drop b for CLOSE, and the
        // null entry also excludes campaigns with no state, leaving only a.
        filter.setCodes(new HashSet<>(Arrays.asList(active.getCode(), closed.getCode())));
        filter.setStatesExcluded(new HashSet<>(Arrays.asList(null, CampaignState.CLOSE)));
        // Only the name field is projected, so the found copy has a name but a null code.
        filter.setCampaignFields(Collections.singleton("name"));
        List<Campaign> found = service.findCampaigns(filter);

        assertEquals(ids(active), ids(found));
        assertEquals(active.getName(), found.get(0).getName());
        assertNull(found.get(0).getCode());

        // без состояний, но с подсчётом состояний - ничего
        CampaignFilter none = filter();
        // No states are given, but the flag still makes the state condition apply, so nothing
        // matches.
        none.setCountStatesEvenIfStatesSetIsEmpty(true);
        assertTrue(service.findCampaigns(none).isEmpty());
    }

    @Test
    public void nestedFieldTerms() {
        DiscountCampaign labelled = save("labelled", CampaignState.ACTIVE, null, null);
        // Label MSK inside shop group 2; the second save replaces the stored document with the
        // same id, adding the nested labels and template.
        ShopLabel msk = new ShopLabel();
        msk.setCode("MSK");
        ShopGroupLabel group = new ShopGroupLabel();
        group.setId("2");
        group.addLabel(msk);
        labelled.setShopGroupLabels(Collections.singletonList(group));
        ResultTemplate template = new ResultTemplate();
        template.setId("rt-" + tag);
        // The template carries every tag value, so filtering by the same set must match it.
        template.setTags(new HashSet<>(Arrays.asList(ResultTemplate.ResultTemplateTag.values())));
        labelled.setResultTemplate(template);
        mongo.save(labelled);
        save("plain", CampaignState.ACTIVE, null, null);

        CampaignFilter byLabel = filter();
        byLabel.setShopLabels(Collections.singleton(msk));
        assertEquals(ids(labelled), ids(service.findCampaigns(byLabel)));

        CampaignFilter byTemplate = filter();
        byTemplate.setCampaignResultTemplateIds(Collections.singleton(template.getId()));
        byTemplate.setTemplateTags(template.getTags());
        assertEquals(ids(labelled), ids(service.findCampaigns(byTemplate)));
    }

    @Test
    public void draftOfOneCollection() {
        DiscountCampaign parent = save("parent", CampaignState.ACTIVE, null, null);
        DiscountCampaign draft = child(parent, CampaignState.DRAFT_ACTIVE);
        DiscountCampaign lonely = save("lonely", CampaignState.ACTIVE, null, null);

        // No nameLike here, since child names lack the tag; the draft is found only by the parent
        // id and the collection.
        CampaignFilter filter = new CampaignFilter();
        filter.getCollections().add(discount());
        filter.setParentId(parent.getId());
        assertEquals(draft.getId(), service.getDraft(filter).getId());
        assertTrue(service.existDraft(filter));

        // This campaign has no child, so no draft exists for it.
        filter.setParentId(lonely.getId());
        assertFalse(service.existDraft(filter));
    }

    private CampaignFilter filter() {
        CampaignFilter filter = new CampaignFilter();
        filter.setNameLike(tag);
        filter.getCollections().add(discount());
        return filter;
    }

    private static CollectionDescriptor discount() {
        CollectionDescriptor descriptor = new CollectionDescriptor();
        descriptor.setCollectionName(LoyaltyConstants.CollectionName.discountCampaign);
        descriptor.setCollectionItemType(DiscountCampaign.class);
        return descriptor;
    }

    /**
     * The id is tag-name, the code copies the id, and the name is the tag, a space, then the name,
     * so nameLike on the tag matches every campaign made here.
     */
    private DiscountCampaign save(String name, CampaignState state, Date begin, Date end) {
        DiscountCampaign campaign = new DiscountCampaign();
        campaign.setId(tag + "-" + name);
        campaign.setCode(campaign.getId());
        campaign.setName(tag + " " + name);
        campaign.setState(state);
        campaign.setBegin(begin);
        campaign.setEnd(end);
        mongo.save(campaign);
        return campaign;
    }

    /**
     * The id is the parent id plus the state, for example the parent's id followed by
     * -DRAFT_ACTIVE; this keeps one child per parent and state, and no code is set.
     */
    private DiscountCampaign child(DiscountCampaign parent, CampaignState state) {
        DiscountCampaign child = new DiscountCampaign();
        child.setId(parent.getId() + "-" + state);
        child.setName("черновик");
        child.setState(state);
        child.setParentId(parent.getId());
        mongo.save(child);
        return child;
    }

    /**
     * Both overloads collect ids into a set, so duplicates and order do not affect the comparison.
     */
    private static Set<String> ids(Campaign... campaigns) {
        return Arrays.stream(campaigns).map(Campaign::getId).collect(Collectors.toSet());
    }

    private static Set<String> ids(List<Campaign> campaigns) {
        return campaigns.stream().map(Campaign::getId).collect(Collectors.toSet());
    }
}
