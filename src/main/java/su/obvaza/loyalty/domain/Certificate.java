package su.obvaza.loyalty.domain;

/**
 * Сертификат сервера сертификатов.
 * Свойства сервисом не читаются, поэтому хранятся как пришли и записываются обратно без изменений.
 */
public class Certificate extends JsonPassThrough {
}
