package su.obvaza.loyalty.service.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Error body of the bonus server; only the class name of the server's error is read, it is
 * compared with BSErrorClassName.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class RestResponseEntity {

    /**
     * Null when the error body lacks the field; other properties are ignored.
     */
    private String errorClassName;
}
