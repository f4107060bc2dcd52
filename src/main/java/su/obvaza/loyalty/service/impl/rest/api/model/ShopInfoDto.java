/*
 * Shop description for the REST API: Jackson leaves null fields out when writing and ignores
 * unknown properties when reading.
 */
package su.obvaza.loyalty.service.impl.rest.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import su.obvaza.loyalty.domain.ShopLabel;

@Builder(toBuilder = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShopInfoDto {
    private String id;
    private String shopCode;
    private String title;
    private List<ShopLabel> shopLabels = new ArrayList<>();

    /**
     * Combines title and id, e.g. title "Main", id "7" gives "Main (7)". Jackson also writes it
     * out as a "name" property.
     */
    public String getName() {
        return title + " (" + id + ")";
    }
}
