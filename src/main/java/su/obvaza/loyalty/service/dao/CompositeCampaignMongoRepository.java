/*
 * Spring Data MongoDB repository for CompositeCampaign documents with String ids.
 */
package su.obvaza.loyalty.service.dao;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

import su.obvaza.loyalty.domain.CompositeCampaign;

public interface CompositeCampaignMongoRepository extends MongoRepository<CompositeCampaign, String> {

    /**
     * Returns a list because several campaigns may share a code.
     */
    List<CompositeCampaign> findByCode(final String code);
}
