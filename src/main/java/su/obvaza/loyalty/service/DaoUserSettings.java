/*
 * Declares reading user settings by login and saving them.
 */
package su.obvaza.loyalty.service;

import su.obvaza.loyalty.domain.UserSettings;

public interface DaoUserSettings {

    UserSettings getUserSetting(String userLogin);

    void saveUserSettings(UserSettings userSettings);

}
