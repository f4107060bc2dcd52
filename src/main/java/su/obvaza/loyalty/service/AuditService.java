package su.obvaza.loyalty.service;

import java.util.List;

import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.UserAction;

/**
 * Интерфейс сервиса аудита действий пользователя. Реализация обязана обеспечить транзакционность сервисных вызовов.
 *
 * @param <O> класс-владелец, сущности которого будет подвергаться логированию
 */
public interface AuditService<O> {

    /**
     * Добавляет в лог запись о действии для полученной сущности
     *
     * @param sessionId идентификатор сессии логирования
     * @param user      пользователь, совершивший действие (может быть null)
     * @param entity    сущность, над которой совершено действие
     * @param tClass    класс параметра
     * @param insert    описание действия
     * @param <T>       тип сущности
     */
    <T extends O> void addUserActionRecord(Object sessionId, LoyaltyUser user, T entity, Class<? extends T> tClass, String insert);

    /**
     * Возвращает общий лог действий пользователя.
     */
    List<UserAction> getUserActions();

    /**
     * Возвращает список действий для конкретного пользователя
     *
     * @param user пользователь
     */
    List<UserAction> getUserActions(LoyaltyUser user);

    /**
     * Фиксирует транзакцию с записью в лог
     *
     * @param sessionId идентификатор сессии логирования
     */
    void flushLogSession(Object sessionId);

    /**
     * Откатывает транзакцию с записью в лог
     *
     * @param sessionId идентификатор сессии логирования
     */
    void revertLogSession(Object sessionId);

    /**
     * Начинает сессию аудирования
     *
     * @param sessionId идентификатор сессии логирования
     */
    void startLogSession(Object sessionId);

}
