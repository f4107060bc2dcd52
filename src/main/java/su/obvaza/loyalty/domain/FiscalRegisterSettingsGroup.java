/*
 * Mongo document in the fiscalRegisterSettingsGroup collection holding just the id and name of a
 * group of fiscal register settings.
 */
package su.obvaza.loyalty.domain;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;

/**
 * Группа настроек фискальных регистраторов.
 */
@Document(collection = "fiscalRegisterSettingsGroup")
@Data
public class FiscalRegisterSettingsGroup {
    @Id
    private String id;
    private String name;
}
