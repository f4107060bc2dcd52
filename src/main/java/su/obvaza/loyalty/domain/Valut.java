/*
 * Cash-server currency with a code, name, chr, type and mode, built through the Lombok builder or
 * either constructor.
 */
package su.obvaza.loyalty.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Валюта кассового сервера.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Valut {
    private Integer code;
    private String name;
    private String chr;
    private String type;
    private Integer mode;
}
