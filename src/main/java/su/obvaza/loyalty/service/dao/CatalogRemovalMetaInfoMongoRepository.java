/*
 * Spring Data MongoDB repository for CatalogRemovalMetaInfo documents keyed by String ids.
 */
package su.obvaza.loyalty.service.dao;

import org.springframework.data.mongodb.repository.MongoRepository;

import su.obvaza.loyalty.domain.CatalogRemovalMetaInfo;

public interface CatalogRemovalMetaInfoMongoRepository extends MongoRepository<CatalogRemovalMetaInfo, String> {

    /**
     * Counts the records of one campaign meta info id.
     */
    long countByCampaignMetaInfoId(final String campaignMetaInfoId);
}
