/*
 * Keeps one edit lock per campaign in MongoDB, keyed by campaign id and owned by a user uid. When
 * another user holds a campaign, lockCampaign and unlockCampaign return the existing lock instead
 * of failing, so callers must compare uids themselves. All locks are wiped at startup, and
 * unlockCampaignByUser releases every lock held by one user.
 */
package su.obvaza.loyalty.service.impl;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.CampaignLock;
import su.obvaza.loyalty.domain.CampaignLockInfo;
import su.obvaza.loyalty.service.dao.CampaignLockMongoRepository;
import su.obvaza.loyalty.service.CampaignLockService;
import su.obvaza.loyalty.util.LoyaltyPropertyProfileAware;

@Service
public class CampaignLockServiceImpl extends LoyaltyPropertyProfileAware implements CampaignLockService {
    private static final Logger log = LoggerFactory.getLogger(CampaignLockServiceImpl.class);

    private final CampaignLockMongoRepository lockRepository;

    @Autowired
    public CampaignLockServiceImpl(CampaignLockMongoRepository lockRepository) {
        this.lockRepository = lockRepository;
    }

    public void resetProfile() {
    }

    /**
     * Runs once after construction and deletes every stored lock, so locks left by a previous run
     * do not survive a restart.
     */
    @PostConstruct
    private void cleanUpLocks() {
        lockRepository.deleteAll();
    }

    @Override
    public CampaignLock lockCampaign(String campaignId, String userUid, CampaignLockInfo campaignLockInfo) {
        log.debug("lock campaign {} by user: {}", campaignId, userUid);
        // An existing lock is returned as is, whoever holds it, and gets no new timestamp; a
        // caller must check its user uid to know whether it got the lock.
        CampaignLock lock = lockRepository.findByCampaignId(campaignId);
        if (lock != null) {
            log.debug("campaign already locked: {}", campaignId);
            return lock;
        }
        lock = new CampaignLock();
        lock.setCampaignId(campaignId);
        lock.setUserUid(userUid);
        // campaignLockInfo must not be null, since its time is set to now before saving.
        lock.setCampaignLockInfo(campaignLockInfo);
        lock.getCampaignLockInfo().setTime(new Date());
        lock = lockRepository.save(lock);
        log.debug("campaign {} successfully locked. Lock: {}", campaignId, lock);
        return lock;
    }

    @Override
    public CampaignLock getLockCampaign(String campaignId) {
        log.debug("Get lock campaign {}", campaignId);
        return lockRepository.findByCampaignId(campaignId);
    }

    @Override
    public CampaignLock unlockCampaign(String campaignId, String userUid) {
        log.debug("unlock campaign {} by user: {}", campaignId, userUid);
        CampaignLock lock = lockRepository.findByCampaignId(campaignId);
        // Returns null when the campaign ends up unlocked, including when it had no lock at all,
        // and returns the lock untouched when another uid holds it. For example, if u1 holds the
        // lock, an unlock by u2 returns u1's lock, while an unlock by u1 deletes it and returns
        // null.
        if (Objects.isNull(lock)) {
            log.debug("campaign {} already unlocked. ", campaignId);
        } else if (!Objects.equals(lock.getUserUid(), userUid)) {
            log.debug("campaign {} locked by another user: {}", campaignId, userUid);
            return lock;
        } else {
            lockRepository.delete(lock.getId());
            log.debug("campaign {} successfully unlocked. Lock: {}", campaignId, lock);
        }
        return null;
    }

    @Override
    public void unlockCampaignByUser(String userUid) {
        lockRepository.deleteByUserUid(userUid);
    }

    @Override
    public boolean isLockedCampaign(String campaignId) {
        return lockRepository.existsByCampaignId(campaignId);
    }

    @Override
    public Long getCount() {
        return lockRepository.count();
    }

    @Override
    public List<CampaignLock> getCampaignsLock() {
        return lockRepository.findAll();
    }

}
