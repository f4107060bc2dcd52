package su.obvaza.loyalty.domain;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.domain.template.ConditionType;

/**
 * Условие акции (результата, счётчика, элемента комплекта): выражение, заполненное по шаблону
 * условия значениями пользователя.
 */
@Data
public class CampaignCondition {
    private String expression;
    private String description;
    private ConditionType type;
    private ConditionTemplate template;
    /** Значения переменных шаблона: идентификатор переменной - значение пользователя. */
    private Map<String, String> values;
    /**
     * Tags start as an empty set; values has no default and is null until assigned.
     */
    private Set<ConditionTags> tags = new HashSet<>();
}
