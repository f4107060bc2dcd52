/*
 * MongoDB repository for LoyaltyUserRole documents, with a lookup by role name.
 */
package su.obvaza.loyalty.service.dao;

import org.springframework.data.mongodb.repository.MongoRepository;

import su.obvaza.loyalty.domain.LoyaltyUserRole;

public interface LoyaltyUserRoleMongoRepository extends MongoRepository<LoyaltyUserRole,String>{

    /**
     * Derived query on the name field; it returns null when no role matches.
     */
    LoyaltyUserRole findByName(String name);

}
