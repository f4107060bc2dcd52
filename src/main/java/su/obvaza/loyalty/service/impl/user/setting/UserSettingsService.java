/*
 * Contract for reading a user's settings by user id and for persisting changed settings.
 */
package su.obvaza.loyalty.service.impl.user.setting;

import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.UserSettings;

@Service
public interface UserSettingsService {

    UserSettings getByUserId(String userId);

    void save(UserSettings userSettings);
}
