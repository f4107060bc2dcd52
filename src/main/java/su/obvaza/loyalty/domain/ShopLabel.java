package su.obvaza.loyalty.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Метка магазинов кассового сервера. Равенство - по коду метки.
 */
@Data
@EqualsAndHashCode(of = "code")
@ToString(exclude = "shopGroupLabel")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShopLabel {
    /**
     * Equality uses only code. toString skips shopGroupLabel because the group prints its labels,
     * which would otherwise recurse without end.
     */
    private String code;
    private String name;
    /** Группа метки; после раскладки меток по группам обнуляется. */
    private ShopGroupLabel shopGroupLabel;
}
