/*
 * Jackson-bound data holder with Lombok accessors; unknown JSON properties are skipped on reading,
 * so extra server fields cause no failure.
 */
package su.obvaza.loyalty.service.impl.rest.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Currency as the cash server returns it.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValutInfoDto {
    private Integer code;
    private String name;
    private String chr;
    private String type;
    private Integer mode;
}
