package su.obvaza.loyalty.domain;

/**
 * Товар справочника кассового сервера (rest/dictionaries/tmcs).
 * Свойства сервисом не читаются, поэтому хранятся как пришли и записываются обратно без изменений.
 */
public class ProductListItem extends JsonPassThrough {
}
