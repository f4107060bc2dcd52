/*
 * Reads user settings through the DAO. On a user's first access it creates, persists and returns a
 * default set, so getByUserId never hands back null. Saving delegates straight to the DAO.
 */
package su.obvaza.loyalty.service.impl.user.setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.UserSettings;
import su.obvaza.loyalty.service.DaoUserSettings;

@Service
public class UserSettingsServiceImpl implements UserSettingsService {

    private static final Logger log = LoggerFactory.getLogger(UserSettingsService.class);

    @Autowired
    private DaoUserSettings daoUserSettings;

    @Override
    public UserSettings getByUserId(String userId) {
        UserSettings settings = daoUserSettings.getUserSetting(userId);
        // Writing the defaults here means the next lookup for this user finds a stored record
        // instead of building defaults again.
        if (settings == null) {
            settings = getDefaultUserSetting();
            settings.setUserId(userId);
            daoUserSettings.saveUserSettings(settings);
        }

        return settings;
    }

    @Override
    public void save(UserSettings userSettings) {
        daoUserSettings.saveUserSettings(userSettings);
    }

    /**
     * A new object is built on every call, so callers can change it freely.
     */
    private UserSettings getDefaultUserSetting() {
        UserSettings defaultUserSetting = new UserSettings();
        // The defaults are a split panel size of 60 and the name, begin and end table columns each
        // set to -1.
        defaultUserSetting.setSizeSplitPanel(60);
        Map<String, Integer> list = new HashMap<>();
        list.put("name", -1);
        list.put("begin", -1);
        list.put("end", -1);
        defaultUserSetting.setCampaignTableColumns(list);

        // The default status filter holds these five campaign states, and both date-range bounds
        // of the filter are switched on.
        List<CampaignState> states = new ArrayList<>();
        states.add(CampaignState.TO_CONFIRM);
        states.add(CampaignState.DRAFT_ACTIVE);
        states.add(CampaignState.DRAFT);
        states.add(CampaignState.ACTIVE);
        states.add(CampaignState.TO_CONFIRM_DRAFT_ACTIVE);

        defaultUserSetting.setFilterTableStatus(states);
        defaultUserSetting.setFilterTableTimeRangeBeginDateEnabled(true);
        defaultUserSetting.setFilterTableTimeRangeEndDateEnabled(true);

        log.debug("default user settings requested: {}", defaultUserSetting);

        return defaultUserSetting;
    }
}
