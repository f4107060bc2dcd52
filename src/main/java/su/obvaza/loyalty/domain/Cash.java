package su.obvaza.loyalty.domain;

/**
 * Касса кассового сервера (rest/cashes).
 * Свойства сервисом не читаются, поэтому хранятся как пришли и записываются обратно без изменений.
 */
public class Cash extends JsonPassThrough {
}
