/*
 * Stores campaign meta info under the composite CampaignMetaInfoId. Besides the standard methods,
 * it finds records by the target label code held inside that key.
 */
package su.obvaza.loyalty.service.dao;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

import su.obvaza.loyalty.domain.CampaignMetaInfo;
import su.obvaza.loyalty.domain.CampaignMetaInfoId;

public interface CampaignMetaInfoMongoRepository extends MongoRepository<CampaignMetaInfo, CampaignMetaInfoId> {

    /** Код метки лежит внутри составного идентификатора, поэтому запрос задан явно. */
    @Query("{'_id.targetLabelCode': ?0}")
    List<CampaignMetaInfo> findCampaignsByTargetLabelCode(final String targetLabelCode);
}
