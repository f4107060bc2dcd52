package su.obvaza.loyalty.domain.template;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Переменная шаблона. Для STATIC_TEXT label хранит сам текст. Правила хранятся по id переменной
 * (заполняются в Template.addVariable).
 */
@Data
@NoArgsConstructor
public class TemplateVariable {

    private VariableType type;
    private String label;
    private String description;
    /**
     * Keyed by variable id; null until Template.putVariable adds rules.
     */
    private Map<String, List<Rule>> rules;

    public TemplateVariable(VariableType type) {
        this.type = type;
    }

    public TemplateVariable(VariableType type, String label) {
        this.type = type;
        this.label = label;
    }

    public enum RuleType {
        MAX,
        MIN
    }

    /**
     * Ограничение значения переменной, например (MAX, "100").
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Rule {
        private RuleType ruleType;
        /**
         * param is kept as text whatever the variable type; callers parse it.
         */
        private String param;
    }
}
