/*
 * Mongo document in the fiscalRegisterSettings collection with only an id and a display name for a
 * fiscal register setup.
 */
package su.obvaza.loyalty.domain;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;

/**
 * Настройки фискального регистратора.
 */
@Document(collection = "fiscalRegisterSettings")
@Data
public class FiscalRegisterSettings {
    @Id
    private String id;
    private String name;
}
