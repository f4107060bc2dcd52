/*
 * Passes reads, saves and deletes of fiscal register settings and their groups straight to two
 * repositories, one per entity type. Each method makes exactly one repository call, with no checks
 * or mapping in between.
 */
package su.obvaza.loyalty.service.impl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.FiscalRegisterSettings;
import su.obvaza.loyalty.domain.FiscalRegisterSettingsGroup;
import su.obvaza.loyalty.service.dao.FiscalRegisterGroupRepository;
import su.obvaza.loyalty.service.dao.FiscalRegisterSettingsRepository;
import su.obvaza.loyalty.service.FiscalRegisterService;

@Service
public class FiscalRegisterServiceImpl implements FiscalRegisterService {

    @Autowired
    private FiscalRegisterGroupRepository fiscalRegisterGroupRepository;
    @Autowired
    private FiscalRegisterSettingsRepository fiscalRegisterSettingsRepository;

    @Override
    public List<FiscalRegisterSettingsGroup> getFiscalRegisterGroups() {
        // Returns every stored group, with no filtering.
        return fiscalRegisterGroupRepository.findAll();
    }

    @Override
    public void saveFiscalRegisterGroup(FiscalRegisterSettingsGroup fiscalRegisterSettingsGroup) {
        fiscalRegisterGroupRepository.save(fiscalRegisterSettingsGroup);
    }

    @Override
    public void deleteFiscalRegisterGroup(String id) {
        // Deletes by id string; behaviour for an unknown id is left to the repository.
        fiscalRegisterGroupRepository.delete(id);
    }

    @Override
    public List<FiscalRegisterSettings> getFiscalRegisterSettings() {
        return fiscalRegisterSettingsRepository.findAll();
    }

    @Override
    public void saveFiscalRegisterSettings(FiscalRegisterSettings fiscalRegisterSettings) {
        // Whether this inserts or updates depends on the repository's handling of the entity's id.
        fiscalRegisterSettingsRepository.save(fiscalRegisterSettings);
    }

    @Override
    public void deleteFiscalRegisterSettings(String id) {
        fiscalRegisterSettingsRepository.delete(id);
    }

}
