/*
 * Template for a counter, holding its expression, variables, conditions, qualifiers and life
 * limit. The add methods create their collection on first use, so a freshly constructed template
 * has all of them null. Variables go through Template.putVariable, and the map it returns replaces
 * the field.
 */
package su.obvaza.loyalty.domain.template;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;
import su.obvaza.loyalty.domain.Qualifiers;
import su.obvaza.loyalty.domain.lifelimit.LifeLimit;

/**
 * Шаблон счетчика, встраивается в шаблон результата. Переменные хранятся так же, как в Template.
 */
@Data
@NoArgsConstructor
public class CounterTemplate {

    private String id;
    private String name;
    private boolean active;
    private String description;
    private String expression;
    private Map<String, TemplateVariable> variables;
    private List<ConditionTemplate> conditions;
    /** Имя переменной с id счетчика, например "idCounter". */
    private String counterId;
    /** Макрос сгенерированного id, например "${idCounter}". */
    private String generatedCounterId;
    private Boolean isGenerateCounterId;
    private String lifeLimitVarName;
    private LifeLimit lifeLimit;
    private Boolean position;
    private Set<Qualifiers> qualifiers;

    public void addVariable(String id, TemplateVariable variable) {
        // The returned map is assigned back to variables, because putVariable hands back the map
        // to keep.
        variables = Template.putVariable(variables, id, variable);
    }

    public void addVariable(String id, TemplateVariable variable, TemplateVariable.Rule... rules) {
        variables = Template.putVariable(variables, id, variable, rules);
    }

    public void addCondition(ConditionTemplate condition) {
        // conditions is a list, so it keeps insertion order and keeps duplicates.
        if (conditions == null) {
            conditions = new ArrayList<>();
        }
        conditions.add(condition);
    }

    /**
     * qualifiers is a HashSet, so adding the same qualifier twice keeps one entry, and no order is
     * kept.
     */
    public void addQualifier(Qualifiers qualifier) {
        if (qualifiers == null) {
            qualifiers = new HashSet<>();
        }
        qualifiers.add(qualifier);
    }
}
