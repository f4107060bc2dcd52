/*
 * MongoDB repository for PermissionRole documents, with a direct lookup by id.
 */
package su.obvaza.loyalty.service.dao;

import org.springframework.data.mongodb.repository.MongoRepository;

import su.obvaza.loyalty.domain.PermissionRole;

public interface PermissionRoleMongoRepository extends MongoRepository<PermissionRole, String> {
    /**
     * Returns the role itself, or null when no document has that id.
     */
    PermissionRole findById(final String id);
}
