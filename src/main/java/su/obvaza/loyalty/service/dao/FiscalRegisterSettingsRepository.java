/*
 * Plain MongoDB CRUD repository for FiscalRegisterSettings documents keyed by String id; it adds
 * no queries.
 */
package su.obvaza.loyalty.service.dao;

import org.springframework.data.mongodb.repository.MongoRepository;

import su.obvaza.loyalty.domain.FiscalRegisterSettings;

public interface FiscalRegisterSettingsRepository extends MongoRepository<FiscalRegisterSettings, String> {
}
