package su.obvaza.loyalty.domain;

/**
 * Ответ кассового сервера на вход пользователя (rest/login).
 * Свойства сервисом не читаются, поэтому хранятся как пришли и записываются обратно без изменений.
 */
public class WebUser extends JsonPassThrough {
}
