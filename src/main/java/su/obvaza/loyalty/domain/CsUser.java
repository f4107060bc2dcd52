package su.obvaza.loyalty.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Пользователь кассового сервера: тело запроса входа и ответ rest/users/{login}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CsUser {
    /**
     * The same class is the login request body and the user response. Unknown properties are
     * ignored, and rights stays null when absent.
     */
    private String userName;
    private String password;
    private CsRights rights;
}
