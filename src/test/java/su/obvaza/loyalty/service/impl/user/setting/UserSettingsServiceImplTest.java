/*
 * Reads settings for a fresh user id, checks the defaults and that the read already stored them,
 * then saves changes and reads them back.
 */
package su.obvaza.loyalty.service.impl.user.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.UserSettings;
import su.obvaza.loyalty.service.dao.UserSettingMongoRepository;

/**
 * Настройки пользователя создаются по умолчанию при первом чтении и хранятся в MongoDB.
 */
public class UserSettingsServiceImplTest {

    @Test
    public void defaultsAreStoredOnFirstReadAndChangesKept() {
        UserSettingsService service = TestApp.bean(UserSettingsService.class);
        UserSettingMongoRepository repository = TestApp.bean(UserSettingMongoRepository.class);
        // A fresh id, so the first read finds nothing stored and has to create the defaults.
        String userId = "settings-" + System.nanoTime();

        UserSettings settings = service.getByUserId(userId);
        assertEquals(60, settings.getSizeSplitPanel());
        assertEquals(Arrays.asList(CampaignState.TO_CONFIRM, CampaignState.DRAFT_ACTIVE, CampaignState.DRAFT,
                CampaignState.ACTIVE, CampaignState.TO_CONFIRM_DRAFT_ACTIVE), settings.getFilterTableStatus());
        // The name column starts at -1; the test later sets it to 200.
        assertEquals(Integer.valueOf(-1), settings.getCampaignTableColumns().get("name"));
        assertTrue(settings.isFilterTableTimeRangeEndDateEnabled());
        // The defaults are persisted by the read itself, not only returned.
        assertEquals(settings, repository.findByUserId(userId));

        settings.setSizeSplitPanel(35);
        settings.getCampaignTableColumns().put("name", 200);
        service.save(settings);
        UserSettings stored = service.getByUserId(userId);
        assertEquals(35, stored.getSizeSplitPanel());
        assertEquals(Integer.valueOf(200), stored.getCampaignTableColumns().get("name"));
        // Saving again must update the same document, so exactly one is stored for this user.
        assertEquals(1, repository.findAll().stream().filter(s -> userId.equals(s.getUserId())).count());
    }
}
