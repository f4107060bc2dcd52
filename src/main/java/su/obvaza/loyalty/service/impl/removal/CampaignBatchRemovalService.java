/*
 * Finds or deletes campaign documents across chosen MongoDB collections with a query assembled by
 * BatchRemovalFilter, and deletes catalogs by id through the catalog repository. Callers add
 * conditions and collection names to a filter, then pass it to findCampaignsMatchingFilter or
 * removeCampaignsMatchingFilter, which call build to turn the conditions into a single query. A
 * filter with no conditions does nothing, and a filter with no collection names touches no
 * collection.
 */
package su.obvaza.loyalty.service.impl.removal;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.service.impl.removal.VOPartialCampaign;
import su.obvaza.loyalty.service.dao.CatalogMongoRepository;

@Service
public class CampaignBatchRemovalService {
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private CatalogMongoRepository catalogMongoRepository;

    public Long getCampaignsCount(String collection) {
        return mongoTemplate.getCollection(collection).count();
    }

    /**
     * build returns the same filter, so f and filter are one object.
     */
    public void removeCampaignsMatchingFilter(BatchRemovalFilter filter) {
        BatchRemovalFilter f = filter.build();
        // An empty query would match every document, so without this guard the removal would empty
        // each listed collection.
        if (f.getWhereQuery().isEmpty()) {
            return;
        }
        for (String collection : filter.repositoryNames) {
            mongoTemplate.getCollection(collection).remove(f.getWhereQuery());
        }
    }

    /**
     * A null or empty collection is a no-op; each id is removed on its own, with its items, by the
     * repository.
     */
    public void removeCatalogs(Collection<String> catalogIds) {
        if (CollectionUtils.isNotEmpty(catalogIds)) {
            catalogIds.forEach((id) -> catalogMongoRepository.removeCatalogWithItems(id));
        }
    }

    /**
     * Returns campaigns from all listed collections in one list, in collection iteration order.
     */
    public List<VOPartialCampaign> findCampaignsMatchingFilter(BatchRemovalFilter filter) {
        BatchRemovalFilter f = filter.build();
        if (f.getWhereQuery().isEmpty()) {
            return new ArrayList<>();
        }
        List<VOPartialCampaign> campaigns = new ArrayList<>();
        // Only these fields are read back, so other VOPartialCampaign properties stay at their
        // defaults.
        DBObject projection = new BasicDBObject();
        projection.put("_id", 1);
        projection.put("name", 1);
        projection.put("state", 1);
        projection.put("campaignType", 1);
        projection.put("begin", 1);
        projection.put("end", 1);
        projection.put("campaignCatalogs", 1);
        for (String collection : filter.repositoryNames) {
            // Calling build again here only replaces the $and key with an equal list, so the query
            // is the same for every collection.
            DBCursor cursor = mongoTemplate.getCollection(collection).find(filter.build().getWhereQuery(), projection);
            while (cursor.hasNext()) {
                DBObject campObject = cursor.next();
                // The MongoDB converter maps the projected document onto VOPartialCampaign.
                VOPartialCampaign campaign = mongoTemplate.getConverter().read(VOPartialCampaign.class, campObject);
                campaigns.add(campaign);
            }
        }
        return campaigns;
    }

    @Getter
    public static class BatchRemovalFilter {

        @Setter
        private BasicDBObject whereQuery;
        @Setter
        private BasicDBList orStates;
        @Setter
        private BasicDBList orCampaignId;
        @Setter
        private BasicDBList orFinishDates;
        @Setter
        private BasicDBList orCreationDates;
        @Setter
        private Set<String> repositoryNames;

        public BatchRemovalFilter() {
            this.whereQuery = new BasicDBObject();
            this.orStates = new BasicDBList();
            this.orCampaignId = new BasicDBList();
            this.orFinishDates = new BasicDBList();
            this.orCreationDates = new BasicDBList();
            this.repositoryNames = new HashSet<>();
        }


        /**
         * Repeated calls widen the match: states A and B give $or of state A or state B.
         */
        public BatchRemovalFilter removeForStatus(CampaignState state) {
            BasicDBObject s = new BasicDBObject();
            orStates.add(s);
            s.put("state", state.toString());
            return this;
        }

        public BatchRemovalFilter removeIdCampaign(String id) {
            BasicDBObject co = new BasicDBObject();
            orCampaignId.add(co);
            co.put("_id", id);
            return this;
        }

        public BatchRemovalFilter removeForCollectionName(String type) {
            repositoryNames.add(type);
            return this;
        }

        /**
         * Matches documents whose end date is strictly earlier than the given date.
         */
        public BatchRemovalFilter removeFinishDateBefore(Date finishedDate) {
            BasicDBObject orObject = new BasicDBObject();
            orFinishDates.add(orObject);
            orObject.put("end", new BasicDBObject("$lt", finishedDate));
            return this;
        }


        // Each non-empty group of alternatives becomes an $or clause; all clauses are joined with $and.
        public BatchRemovalFilter build() {
            // Example: two states and one finish date give $and of [$or of both states, $or of end
            // before the date].
            BasicDBList and = new BasicDBList();

            if (!orStates.isEmpty()) {
                BasicDBObject or = new BasicDBObject();
                or.put("$or", orStates);
                and.add(or);
            }
            if (!orCampaignId.isEmpty()) {
                BasicDBObject or = new BasicDBObject();
                or.put("$or", orCampaignId);
                and.add(or);
            }
            if (!orFinishDates.isEmpty()) {
                BasicDBObject or = new BasicDBObject();
                or.put("$or", orFinishDates);
                and.add(or);
            }
            // This group is filled only through its setter, since no adder exists for it.
            if (!orCreationDates.isEmpty()) {
                BasicDBObject or = new BasicDBObject();
                or.put("$or", orCreationDates);
                and.add(or);
            }

            // With no conditions whereQuery stays empty, which the service methods treat as
            // nothing to do.
            if (!and.isEmpty()) {
                whereQuery.put("$and", and);
            }
            return this;
        }

    }
}
