package su.obvaza.loyalty.domain;

/**
 * Запланированное начисление по счёту (сервис периодических начислений).
 * Свойства сервисом не читаются, поэтому хранятся как пришли и записываются обратно без изменений.
 */
public class AccountingScheduledImpact extends JsonPassThrough {
}
