package su.obvaza.loyalty.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import su.obvaza.loyalty.domain.cards.EntitySearchResult;

/**
 * Страница товаров кассового сервера.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductSearchResult extends EntitySearchResult<ProductListItem> {
}
