package su.obvaza.loyalty.domain;

import java.util.List;

import lombok.Data;

/**
 * Элемент комплекта: товары каталога, их количество, условия и скидка на элемент.
 */
@Data
public class CampaignResultKitObjectItem {
    private String name;
    /**
     * A Double, so fractional amounts are allowed; it is null when not set.
     */
    private Double count;
    /** Идентификатор каталога. */
    private String catalog;
    private List<CampaignCondition> conditions;
    private DiscountRate rate;
}
