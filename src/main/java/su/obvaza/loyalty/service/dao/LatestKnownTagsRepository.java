/*
 * Plain MongoDB CRUD repository for LatestKnownTags documents keyed by String id; it adds no
 * queries.
 */
package su.obvaza.loyalty.service.dao;

import org.springframework.data.mongodb.repository.MongoRepository;

import su.obvaza.loyalty.domain.LatestKnownTags;

public interface LatestKnownTagsRepository extends MongoRepository<LatestKnownTags, String> {

}
