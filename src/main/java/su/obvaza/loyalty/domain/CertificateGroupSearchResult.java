package su.obvaza.loyalty.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import su.obvaza.loyalty.domain.cards.EntitySearchResult;

/**
 * Страница групп сертификатов.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CertificateGroupSearchResult extends EntitySearchResult<CertificateGroup> {
}
