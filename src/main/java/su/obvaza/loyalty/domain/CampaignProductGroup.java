/*
 * Product group given by code and name, read from JSON with unknown properties ignored; both
 * constructors suit Jackson and code.
 */
package su.obvaza.loyalty.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Товарная группа кассового сервера.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CampaignProductGroup {
    private String code;
    private String name;
}
