package su.obvaza.loyalty.domain.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.data.annotation.Id;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Общая часть шаблонов условий и результатов. Карты переменных и живого текста создаются при
 * первом добавлении и сохраняют порядок добавления: порядок живого текста задаёт порядок слов
 * в сгенерированных описаниях.
 */
@Data
@NoArgsConstructor
public abstract class Template {

    @Id
    private String id;
    private String name;
    private boolean active;
    private String description;
    private Map<String, TemplateVariable> variables;
    private Map<String, TemplateVariable> liveText;

    public void addVariable(String id, TemplateVariable variable) {
        // Without rules the variable's own rule map is left as it is.
        variables = putVariable(variables, id, variable);
    }

    /**
     * Rules are also stored on the variable itself, under the same id.
     */
    public void addVariable(String id, TemplateVariable variable, TemplateVariable.Rule... rules) {
        variables = putVariable(variables, id, variable, rules);
    }

    public void addLiveTextItem(String id, TemplateVariable variable) {
        if (liveText == null) {
            liveText = new LinkedHashMap<>();
        }
        // A repeated id replaces the item but keeps its first position in the order.
        liveText.put(id, variable);
    }

    /**
     * Shared with CounterTemplate: puts the variable into the (lazily created, ordered) map and
     * records non-empty rules in the variable's rule map under the variable id.
     */
    static Map<String, TemplateVariable> putVariable(Map<String, TemplateVariable> variables, String id,
                                                     TemplateVariable variable, TemplateVariable.Rule... rules) {
        if (variables == null) {
            variables = new LinkedHashMap<>();
        }
        // Varargs arrive as an empty array when no rules are given, so the rule map is created
        // only when rules exist.
        if (rules != null && rules.length > 0) {
            if (variable.getRules() == null) {
                variable.setRules(new HashMap<>());
            }
            // The new ArrayList keeps the stored list apart from the passed array; rules already
            // under this id are replaced.
            variable.getRules().put(id, new ArrayList<>(Arrays.asList(rules)));
        }
        // As with live text, a repeated id replaces the variable in place.
        variables.put(id, variable);
        return variables;
    }
}
