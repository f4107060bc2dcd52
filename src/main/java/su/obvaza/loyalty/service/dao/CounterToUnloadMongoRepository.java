/*
 * Spring Data MongoDB repository for CounterToUnload documents that offers only the inherited CRUD
 * methods.
 */
package su.obvaza.loyalty.service.dao;

import org.springframework.data.mongodb.repository.MongoRepository;

import su.obvaza.loyalty.domain.CounterToUnload;

public interface CounterToUnloadMongoRepository extends MongoRepository<CounterToUnload, String> {
}
