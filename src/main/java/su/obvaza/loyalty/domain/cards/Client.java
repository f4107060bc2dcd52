/*
 * Cash-server client read from JSON; each field matches its JSON name except lastName, which is
 * read and written as last_name. Every value, birthday included, is kept as a plain string.
 */
package su.obvaza.loyalty.domain.cards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Клиент кассового сервера (rest/dictionaries/clients).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Client {
    private String idclient;
    @JsonProperty("last_name")
    private String lastName;
    private String name;
    private String patronymic;
    private String phonenumber;
    private String birthday;
    private String codeword;
    private String organizationcode;
}
