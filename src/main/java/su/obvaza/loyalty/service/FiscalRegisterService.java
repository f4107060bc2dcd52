/*
 * Declares list, save and delete operations for two kinds of records, fiscal register settings
 * groups and single fiscal register settings; deleting either takes an id string.
 */
package su.obvaza.loyalty.service;

import java.util.List;

import su.obvaza.loyalty.domain.FiscalRegisterSettings;
import su.obvaza.loyalty.domain.FiscalRegisterSettingsGroup;

public interface FiscalRegisterService {

    List<FiscalRegisterSettingsGroup> getFiscalRegisterGroups();

    void saveFiscalRegisterGroup(final FiscalRegisterSettingsGroup fiscalRegistersGroup);

    void deleteFiscalRegisterGroup(final String fiscalRegistersGroupId);

    List<FiscalRegisterSettings> getFiscalRegisterSettings();

    void saveFiscalRegisterSettings(final FiscalRegisterSettings fiscalRegister);

    void deleteFiscalRegisterSettings(final String fiscalRegisterId);

}
