/*
 * Implements DaoUserSettings by passing reads and writes of user settings straight to a Spring
 * Data Mongo repository, with a debug log line for each call.
 */
package su.obvaza.loyalty.service.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.UserSettings;
import su.obvaza.loyalty.service.dao.UserSettingMongoRepository;
import su.obvaza.loyalty.service.DaoUserSettings;

@Service
public class LoyaltyUserSettingsMongo implements DaoUserSettings {
    private static final Logger log = LoggerFactory.getLogger(LoyaltyUserSettingsMongo.class);

    @Autowired
    private UserSettingMongoRepository userSettingMongoRepository;

    @Override
    public UserSettings getUserSetting(String userId) {
        log.debug("Get settings for userId: {}", userId);
        // The repository result is returned as is, with no defaulting.
        return userSettingMongoRepository.findByUserId(userId);
    }

    @Override
    public void saveUserSettings(UserSettings objectUserSettings) {
        log.debug("Save user settings: {}", objectUserSettings);
        // The value returned by save is dropped, so callers keep only the object they passed in.
        userSettingMongoRepository.save(objectUserSettings);
    }
}
