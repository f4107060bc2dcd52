package su.obvaza.loyalty.domain;

import lombok.Data;

/**
 * Группа сертификатов кассового сервера.
 * Свойства, которые сервис не читает (например, диапазон), хранятся как пришли и записываются обратно.
 */
@Data
public class CertificateGroup extends JsonPassThrough {
    private String code;
    private String name;
}
