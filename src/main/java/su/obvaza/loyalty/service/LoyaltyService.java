package su.obvaza.loyalty.service;

import java.util.List;

import su.obvaza.loyalty.domain.LoyaltyUserRole;

/**
 * Looks up user roles.
 */
public interface LoyaltyService {

    /**
     * @return Список всех ролей пользователей
     */
    List<LoyaltyUserRole> getRoles();

    /**
     * Получить роль пользователя
     *
     * @param loginName Логин пользователя
     * @return Роль пользователя
     */
    LoyaltyUserRole getRole(String loginName);
}
