package su.obvaza.loyalty.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Группа сертификатов кассового сервера.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CertificateGroup {
    private String code;
    private String name;
}
