/*
 * Lock record in the campaignLock collection that links a campaign id to the uid of the user
 * holding it, together with lock details.
 */
package su.obvaza.loyalty.domain;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;

/**
 * Блокировка акции пользователем на время редактирования.
 */
@Document(collection = "campaignLock")
@Data
public class CampaignLock {
    @Id
    private String id;
    private String campaignId;
    private String userUid;
    private CampaignLockInfo campaignLockInfo;
}
