package su.obvaza.loyalty.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.UserSettings;
import su.obvaza.loyalty.service.DaoUserSettings;

/**
 * Сервис управления информацией сохраняемой для каждого пользователя.
 */
@Service
@Scope("session")
public class UserSettingsService {
    private static final Logger log = LoggerFactory.getLogger(UserSettingsService.class);

    /**
     * Must be set through setUserId before the first getCurrentUser call; a later change does not
     * reload settings that are already cached.
     */
    private String userId;
    private UserSettings currentUserSettings;
    @Autowired
    private DaoUserSettings daoUserSettings;

    /**
     * With session scope this runs when the session ends, writing back any changes made to the
     * cached settings during the session.
     */
    @PreDestroy
    public void destroy() {
        save();
    }

    public void save() {
        daoUserSettings.saveUserSettings(currentUserSettings);
    }

    private UserSettings getDefaultUserSetting() {
        // Each call builds new objects, so changes to one user's settings never reach another
        // user's defaults.
        UserSettings defaultUserSetting = new UserSettings();
        defaultUserSetting.setSizeSplitPanel(60);

        Map<String, Integer> list = new HashMap<>();
        list.put("name", -1);
        list.put("begin", -1);
        list.put("end", -1);
        defaultUserSetting.setCampaignTableColumns(list);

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

    /**
     * Метод загрузчик настроек обрабатывающий все случаи загрузки настроек пользователя.
     * <p>
     * Загружает настройки пользователя либо создает новые настройки по умолчанию.
     *
     * @return - {@link UserSettings} настройки пользователя.
     */
    public UserSettings getCurrentUser() {
        //если настройки пользователя уже загружены, значит манипуляции производимые с настройками сделаны ранее
        if (currentUserSettings != null) {
            return currentUserSettings;
        }

        //попытка загрузить из БД настройки пользователя
        currentUserSettings = daoUserSettings.getUserSetting(userId);
        if (currentUserSettings != null) {
            return currentUserSettings;
        }
        //если в БД не оказалось настроек создаем настройки по умолчанию.
        currentUserSettings = getDefaultUserSetting();
        // The user id is set on the defaults so the stored row belongs to this user and
        // getUserSetting finds it next time.
        currentUserSettings.setUserId(userId);

        //сразу сохраняю в БД
        daoUserSettings.saveUserSettings(currentUserSettings);
        return currentUserSettings;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
