/*
 * MongoDB repository for UserSettings documents, looked up by owning user.
 */
package su.obvaza.loyalty.service.dao;

import org.springframework.data.mongodb.repository.MongoRepository;

import su.obvaza.loyalty.domain.UserSettings;

public interface UserSettingMongoRepository extends MongoRepository<UserSettings, String> {
    /**
     * Derived query on userId; it returns null when the user has no settings.
     */
    UserSettings findByUserId(String userId);

}
