/*
 * Plain MongoDB CRUD repository for FiscalRegisterSettingsGroup documents keyed by String id; it
 * declares no queries of its own.
 */
package su.obvaza.loyalty.service.dao;

import org.springframework.data.mongodb.repository.MongoRepository;

import su.obvaza.loyalty.domain.FiscalRegisterSettingsGroup;

public interface FiscalRegisterGroupRepository extends MongoRepository<FiscalRegisterSettingsGroup, String> {
}
