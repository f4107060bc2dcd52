/*
 * Campaign locks, queried by method name. findByCampaignId returns one lock, so two locks for the
 * same campaign would make that lookup throw.
 */
package su.obvaza.loyalty.service.dao;

import org.springframework.data.mongodb.repository.MongoRepository;

import su.obvaza.loyalty.domain.CampaignLock;

public interface CampaignLockMongoRepository extends MongoRepository<CampaignLock, String> {

    CampaignLock findByCampaignId(final String campaignId);

    boolean existsByCampaignId(final String campaignId);

    /** Снимает все блокировки пользователя. */
    void deleteByUserUid(final String userUid);
}
