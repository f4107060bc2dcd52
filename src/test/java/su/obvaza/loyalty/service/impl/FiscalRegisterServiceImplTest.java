/*
 * Stores a fiscal register group and a settings record under one generated id, checks that both
 * appear in their lists, then deletes them one at a time. Because they share the id, the checks
 * show that deleting the group leaves the settings in place. The contains checks depend on how the
 * domain classes define equals.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.FiscalRegisterSettings;
import su.obvaza.loyalty.domain.FiscalRegisterSettingsGroup;
import su.obvaza.loyalty.service.FiscalRegisterService;

/**
 * Группы и настройки фискальных регистраторов сохраняются, читаются и удаляются.
 */
public class FiscalRegisterServiceImplTest {

    @Test
    public void groupsAndSettingsAreStoredAndDeleted() {
        FiscalRegisterService service = TestApp.bean(FiscalRegisterService.class);
        // nanoTime keeps the id distinct from records left by earlier runs.
        String id = "fr-" + System.nanoTime();
        FiscalRegisterSettingsGroup group = new FiscalRegisterSettingsGroup();
        group.setId(id);
        group.setName("Кассы зала");
        FiscalRegisterSettings settings = new FiscalRegisterSettings();
        settings.setId(id);
        settings.setName("ФР 1");

        service.saveFiscalRegisterGroup(group);
        service.saveFiscalRegisterSettings(settings);
        assertTrue(service.getFiscalRegisterGroups().contains(group));
        assertTrue(service.getFiscalRegisterSettings().contains(settings));

        // The group goes, but the settings with the same id must still be listed.
        service.deleteFiscalRegisterGroup(id);
        assertFalse(service.getFiscalRegisterGroups().contains(group));
        assertTrue(service.getFiscalRegisterSettings().contains(settings));
        service.deleteFiscalRegisterSettings(id);
        assertFalse(service.getFiscalRegisterSettings().contains(settings));
    }
}
