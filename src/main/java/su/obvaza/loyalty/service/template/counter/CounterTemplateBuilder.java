/*
 * Assembles one CounterTemplate through chained calls, each of which sets a field on the template
 * being built and returns the builder. Variables are checked against the template as it stands at
 * that moment: the expression must already be set, and the variable must appear as "${id}" in it
 * or in a condition added earlier. So withExpression, and any addCondition a variable depends on,
 * must come before addVariable. build checks that id and expression are present, hands the
 * template over and clears the builder, which can't be reused after that.
 */
package su.obvaza.loyalty.service.template.counter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.Qualifiers;
import su.obvaza.loyalty.domain.lifelimit.LifeLimit;
import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.domain.template.ConditionType;
import su.obvaza.loyalty.domain.template.CounterTemplate;
import su.obvaza.loyalty.domain.template.TemplateVariable;

public class CounterTemplateBuilder {
    private static final Logger log = LoggerFactory.getLogger(CounterTemplateBuilder.class);
    /**
     * The template under construction; the constructor creates it and build sets it to null.
     */
    protected CounterTemplate currentCounterTemplate;

    protected CounterTemplateBuilder() {
        this.currentCounterTemplate = new CounterTemplate();
    }

    public static CounterTemplateBuilder getInstance() {
        return new CounterTemplateBuilder();
    }

    /**
     * Static methods are not overridden, so this always creates a plain CounterTemplateBuilder,
     * even when called as DiscountCounterTemplateBuilder.getInstance(id, name). withId throws at
     * once here if id is null or empty.
     */
    public static CounterTemplateBuilder getInstance(String id, String name) {
        return CounterTemplateBuilder.getInstance().withId(id).withName(name);
    }

    public CounterTemplateBuilder withId(String id) {
        // StringUtils.isEmpty is true for both null and "", so both throw; a blank string such as
        // " " is accepted.
        if (StringUtils.isEmpty(id)) {
            throw new RuntimeException("Template identificator can't be null or empty");
        }
        this.currentCounterTemplate.setId(id);
        return this;
    }

    public CounterTemplateBuilder withName(String name) {
        this.currentCounterTemplate.setName(name);
        return this;
    }

    public CounterTemplateBuilder withActive(boolean isActive) {
        this.currentCounterTemplate.setActive(isActive);
        return this;
    }

    public CounterTemplateBuilder withAutoGenerateCounterId(boolean isGenerateCounterId) {
        this.currentCounterTemplate.setIsGenerateCounterId(isGenerateCounterId);
        return this;
    }

    /**
     * Takes a Boolean, unlike withActive, so null can be passed on to the template.
     */
    public CounterTemplateBuilder withPosition(Boolean isPosition) {
        this.currentCounterTemplate.setPosition(isPosition);
        return this;
    }

    /**
     * Returns this unchanged, so on a plain builder the qualifier is dropped without any error.
     */
    public CounterTemplateBuilder addQualifier(Qualifiers qualifier) {
        //Квалификаторы добавляются в DiscountCounterTemplateBuilder
        return this;
    }

    public CounterTemplateBuilder withLifeLimitVarName(String lifeCounterVariableName) {
        this.currentCounterTemplate.setLifeLimitVarName(lifeCounterVariableName);
        return this;
    }

    public CounterTemplateBuilder withLifeLimit(LifeLimit lifeLimit) {
        this.currentCounterTemplate.setLifeLimit(lifeLimit);
        return this;
    }

    public CounterTemplateBuilder withCounterId(String counterIdVariableName) {
        this.currentCounterTemplate.setCounterId(counterIdVariableName);
        return this;
    }

    /**
     * Устанавливает имя переменной id счетчика и сгенерированный id счетчика
     * в виде макроса "${generatedCounterId}"
     * @param counterIdVariableName - имя переменной id счетчика
     * @param generatedCounterId - имя, подставляемое в макрос
     */
    public CounterTemplateBuilder withCounterId(String counterIdVariableName, String generatedCounterId) {
        this.currentCounterTemplate.setCounterId(counterIdVariableName);
        // Example: withCounterId("counterId", "clientId") stores "counterId" as the counter id and
        // "${clientId}" as the generated id; withGeneratedCounterId stores its argument with no
        // wrapping.
        this.currentCounterTemplate.setGeneratedCounterId("${"+generatedCounterId+"}");
        return this;
    }

    /**
     * Устанавливает сгенерированный id счетчика без изменений
     * @param generatedCounterId - значение id счетчика
     */
    public CounterTemplateBuilder withGeneratedCounterId(String generatedCounterId) {
        this.currentCounterTemplate.setGeneratedCounterId(generatedCounterId);
        return this;
    }


    public CounterTemplateBuilder withDescription(String description) {
        this.currentCounterTemplate.setDescription(description);
        return this;
    }

    public CounterTemplateBuilder withExpression(String expression) {
        this.currentCounterTemplate.setExpression(expression);
        return this;
    }

    /**
     * All four addVariable overloads go through addVariableInternal. The overloads that take a
     * description set it on the passed variable before the checks run, so the variable keeps the
     * new description even if it is then rejected.
     */
    public CounterTemplateBuilder addVariable(String id, TemplateVariable variable) {
        this.addVariableInternal(this.currentCounterTemplate, id, variable, null);
        return this;
    }

    public CounterTemplateBuilder addVariable(String id, TemplateVariable variable, TemplateVariable.Rule rule) {
        this.addVariableInternal(this.currentCounterTemplate, id, variable, rule);
        return this;
    }

    public CounterTemplateBuilder addVariable(String id, TemplateVariable variable, String description) {
        variable.setDescription(description);
        this.addVariableInternal(this.currentCounterTemplate, id, variable, null);
        return this;
    }

    public CounterTemplateBuilder addVariable(String id, TemplateVariable variable, String description,
                                              TemplateVariable.Rule rule) {
        variable.setDescription(description);
        this.addVariableInternal(this.currentCounterTemplate, id, variable, rule);
        return this;
    }

    public CounterTemplateBuilder addCondition(String expression, String description, ConditionType type) {
        // Only the expression is checked; description and type may be null.
        if (expression == null || expression.isEmpty()) {
            throw new RuntimeException("Expression can't be null or empty");
        }

        ConditionTemplate conditionTemplate = new ConditionTemplate();
        // Conditions added through this builder always carry a null id.
        conditionTemplate.setId(null);
        conditionTemplate.setExpression(expression);
        conditionTemplate.setDescription(description);
        conditionTemplate.setType(type);

        this.currentCounterTemplate.addCondition(conditionTemplate);

        return this;
    }

    public CounterTemplateBuilder addCondition(ConditionTemplate template) {
        // Only expression, description and type are copied into a new ConditionTemplate, so the
        // passed template's id and other fields are not kept, and the passed object itself is
        // never added.
        this.addCondition(template.getExpression(), template.getDescription(), template.getType());
        return this;
    }

    /**
     * Добавление переменной в шаблон.
     * Переменная не должна уже существовать и должна использоваться как "${id}"
     * в выражении шаблона или в одном из его условий.
     */
    private void addVariableInternal(CounterTemplate template, String id, TemplateVariable variable,
                                     TemplateVariable.Rule rule) {
        // A variable with no type is rejected along with null arguments.
        if (template == null || id == null || variable == null || variable.getType() == null) {
            log.error("Add variable to template. Something is \"null\" id: {} variable: {}, template: {}", id, variable, template);
            throw new RuntimeException("Template variable can`t be null");
        }
        // The duplicate check runs only when the template already has a variables map; a repeated
        // id throws before the usage check.
        if (template.getVariables() != null) {
            if (template.getVariables().containsKey(id)) {
                log.error("Variable id '{}' already exists, templateVariables: {}", id, template.getVariables());
                throw new RuntimeException("Variable id already exists");
            }
        }

        // Usage is a plain substring test on "${id}". For example, id "limit" passes for the
        // expression "sum >= ${limit}" and throws for "sum >= limit". Only conditions added before
        // this call are searched.
        String macros = "${"+id+"}";
        boolean used = false;
        if (template.getConditions() != null) {
            used = template.getConditions().stream()
                    .anyMatch(conditionTemplate -> conditionTemplate.getExpression().contains(macros));
        }
        // getExpression() is dereferenced here, so calling addVariable before withExpression fails
        // with a NullPointerException.
        if (!template.getExpression().contains(macros) && !used) {
            String msg = "Variable "+macros+" isn`t used in template ("+template.getId()+
                    ") expression: "+template.getExpression();
            log.error(msg);
            throw new RuntimeException(msg);
        }

        // With no rule, the template's two-argument addVariable is used.
        if (rule != null) {
            template.addVariable(id, variable, rule);
        } else {
            template.addVariable(id, variable);
        }

    }

    public CounterTemplate build() throws RuntimeException{
        CounterTemplate counter = this.currentCounterTemplate;
        // The field is null only after an earlier build, so a second build on the same builder
        // throws here.
        if (counter == null) {
            throw new RuntimeException("Counter template is null. Re-initialize builder.");
        }
        if (StringUtils.isEmpty(counter.getExpression())) {
            throw new RuntimeException("Counter expression can't be null or empty");
        }
        // Checked again because a builder made with getInstance() and never given withId has never
        // had its id checked.
        if (StringUtils.isEmpty(counter.getId())) {
            throw new RuntimeException("Template identificator can't be null or empty");
        }
        // Clearing the field hands the template to the caller; any later with or add call on this
        // builder then throws a NullPointerException.
        this.currentCounterTemplate = null;
        return counter;
    }
}
