/*
 * Plain MongoDB CRUD repository for UserAction documents keyed by String id; it adds no queries.
 */
package su.obvaza.loyalty.service.dao;

import org.springframework.data.mongodb.repository.MongoRepository;

import su.obvaza.loyalty.domain.UserAction;

public interface UserActionMongoRepository extends MongoRepository<UserAction, String> {
}
