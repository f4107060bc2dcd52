/*
 * Searches campaigns for a CampaignFilter across the collections it names. Queries and projections
 * come from CampaignFilterRequestGenerator. findCampaigns streams each matching document,
 * converted to the descriptor's item type, to a handler, and the list-returning methods collect
 * results through it. getCampaignPage also loads active drafts whose parentId is one of the found
 * ids. getDraft and existDraft first overwrite the filter's states with the draft states and
 * reject more than one collection.
 */
package su.obvaza.loyalty.service.impl.filtering;

import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignState;

@Service
public class FilterAwareCampaignService {
    private final static Logger log = LoggerFactory.getLogger(FilterAwareCampaignService.class);

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private CampaignFilterRequestGenerator campaignFilterRequestGenerator;

    /**
     * Written into the caller's filter by getDraft and existDraft, so the query becomes "state
     * $in" these three names.
     */
    private final Set<CampaignState> draftSates = SetUtils.unmodifiableSet(CampaignState.DRAFT, CampaignState.DRAFT_ACTIVE, CampaignState.TO_CONFIRM_DRAFT_ACTIVE);

    /**
     * Find campaigns according to filter
     */
    void findCampaigns(CampaignFilter filter, CampaignHandler handler) {
        log.debug("Find campaign with filter {}", filter);

        DBObject query = campaignFilterRequestGenerator.createRequest(filter);
        DBObject projection = campaignFilterRequestGenerator.createProjection(filter);

        // The same query and projection run against each collection, so results arrive grouped in
        // collection order. The query may be null when the filter sets no condition.
        for (CollectionDescriptor collection : filter.getCollections()) {
            DBCursor cursor;

            if (projection == null) {
                cursor = mongoTemplate.getCollection(collection.getCollectionName().toString()).find(query);
            } else {
                cursor = mongoTemplate.getCollection(collection.getCollectionName().toString()).find(query, projection);
            }

            while (cursor.hasNext()) {
                // The converter maps the raw document onto the Campaign subtype named by the
                // descriptor.
                Campaign campaign = mongoTemplate.getConverter().read(collection.getCollectionItemType(), cursor.next());
                handler.handleCampaign(campaign);
            }
            cursor.close();
        }
    }

    /**
     * @return Returns campaigns according to filter term and the active drafts whose parent is one of them
     */

    @SuppressWarnings("unchecked")
    public Pair<List<Campaign>, List<Campaign>> getCampaignPage(CampaignFilter filter) {

        List<Campaign> campaigns = new ArrayList<>();

        this.findCampaigns(filter, campaigns::add);

        List<Campaign> drafts = new ArrayList<>();
        // Ids are gathered across all collections, so a draft in one collection can match a parent
        // found in another.
        Collection<String> ids = campaigns.stream().map(Campaign::getId).collect(Collectors.toList());

        for (CollectionDescriptor collection : filter.getCollections()) {
            Query query = new Query();

            // Two criteria on different keys combine as AND: the state must be an active-draft
            // state and parentId one of the found ids.
            query.addCriteria(Criteria.where("state").in(Arrays.asList(CampaignState.DRAFT_ACTIVE, CampaignState.TO_CONFIRM_DRAFT_ACTIVE)));
            query.addCriteria(Criteria.where("parentId").in(ids));

            drafts.addAll(mongoTemplate.find(query, collection.getCollectionItemType()));
        }
        return Pair.of(campaigns, drafts);
    }

    /**
     * Search campaigns according to filter term
     */
    public List<Campaign> findCampaigns(CampaignFilter filter) {
        List<Campaign> campaigns = new ArrayList<>();
        this.findCampaigns(filter, campaigns::add);
        return campaigns;
    }

    /**
     * Returns null or draft
     */
    @SuppressWarnings({"WeakerAccess", "unchecked"})
    public Campaign getDraft(CampaignFilter filter) {
        log.debug("Get draft campaign {}", filter);

        // Mutates the caller's filter, so any states it held are lost after this call.
        filter.setStates(draftSates);

        DBObject query = campaignFilterRequestGenerator.createRequest(filter);
        DBObject projection = campaignFilterRequestGenerator.createProjection(filter);

        // The query is built before the check. An empty collection set passes it and then fails at
        // iterator().next() with NoSuchElementException.
        if (filter.getCollections().size() > 1) {
            throw new IllegalArgumentException("The collection should be one");
        }

        CollectionDescriptor collection = filter.getCollections().iterator().next();

        // findOne returns the first matching document, limited to the projection's fields when one
        // is set.
        return mongoTemplate.getConverter().read(collection.getCollectionItemType(),
                mongoTemplate.getCollection(collection.getCollectionName().toString())
                        .findOne(query, projection));
    }

    /**
     * Returns true if draft campaign exists according with filter
     */
    @SuppressWarnings("WeakerAccess")
    public Boolean existDraft(CampaignFilter filter) {
        log.debug("Exist draft campaign {}", filter);
        filter.setStates(draftSates);

        DBObject query = campaignFilterRequestGenerator.createRequest(filter);

        if (filter.getCollections().size() > 1) {
            throw new IllegalArgumentException("The collection should be one");
        }

        CollectionDescriptor collection = filter.getCollections().iterator().next();

        // Counts matching documents in the single collection; any count above zero means a draft
        // exists.
        long count = mongoTemplate.getCollection(collection.getCollectionName().toString()).count(query);

        return count > 0;
    }
}
