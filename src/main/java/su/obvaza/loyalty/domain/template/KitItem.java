/*
 * One kit element of a result template: count, catalog and value stay strings, the rate type is
 * typed, and the item may carry its own condition templates.
 */
package su.obvaza.loyalty.domain.template;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import su.obvaza.loyalty.domain.DiscountRate;

/**
 * Элемент комплекта в шаблоне результата KIT_OBJECT.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class KitItem {
    private String name;
    private String count;
    private String catalog;
    private DiscountRate.RateType rateType;
    private String value;
    private List<ConditionTemplate> conditionTemplates;
}
