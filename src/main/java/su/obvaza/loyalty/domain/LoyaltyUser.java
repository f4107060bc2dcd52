package su.obvaza.loyalty.domain;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Пользователь приложения (по пользователю кассового сервера). Пользователь по умолчанию
 * хранится в коллекции "defuser".
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoyaltyUser {
    private String uid;
    private String userName;
    private String password;
    /**
     * Builder.Default makes the builder start with empty lists instead of null. permissionRoles
     * has no default and stays null unless set.
     */
    @Builder.Default
    private List<LoyaltyUserRole> roles = new ArrayList<>();
    /** Доступные пользователю разделы. */
    @Builder.Default
    private List<RightsSection> rightsSectionsUser = new ArrayList<>();
    private List<String> permissionRoles;
}
