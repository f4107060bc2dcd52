package su.obvaza.loyalty.service.template.condition;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.ConditionTags;
import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.domain.template.ConditionType;
import su.obvaza.loyalty.domain.template.Template;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.domain.template.VariableType;

/**
 * Builder item of condition templates.
 */
public class ConditionTemplateBuilder {

	/**
	 * Fluent builder for one ConditionTemplate. Set the expression before adding variables, since
	 * each variable must appear in it, and add variables before live-text items that refer to
	 * them. Each builder yields a single template.
	 */
	private static final Logger log = LoggerFactory.getLogger(ConditionTemplateBuilder.class);
	
	private Integer staticTextIdIncrement;
	
	/**
	 * Set to null by build, so a second build or any later with/add call fails.
	 */
	private ConditionTemplate currentConditionTemplate = new ConditionTemplate();

	private ConditionTemplateBuilder() {
	}

	/**
	 * get condition instance
	 * 
	 * @return instance of builder
	 */
	public static ConditionTemplateBuilder getInstance() {
		return new ConditionTemplateBuilder();
	}

	/**
	 * Get condition instance
	 * 
	 * @param id
	 *            of condition
	 * @param name
	 *            of condition
	 * @return instance of condition
	 */
	public static ConditionTemplateBuilder getInstance(String id, String name) {
		return getInstance().withId(id).withName(name);
	}

	/**
	 * Get condition instance
	 * 
	 * @param id
	 *            of condition
	 * @param name
	 *            of condition
	 * @param type
	 *            of condition
	 * @return instance of condition
	 */
	public static ConditionTemplateBuilder getInstance(String id, String name, ConditionType type) {
		return getInstance(id, name).withType(type);
	}

	/**
	 * Set id of condition
	 * 
	 * @param id
	 *            of condition
	 * @return current instance
	 */
	public ConditionTemplateBuilder withId(String id) {
		// StringUtils.isEmpty rejects both null and "".
		if (StringUtils.isEmpty(id)) {
			throw new RuntimeException("Template identificator cant be null or empty");
		}
		currentConditionTemplate.setId(id);
		return this;
	}

	/**
	 * Set name of condition
	 * 
	 * @param name
	 *            of condition
	 * @return current instance of condition
	 */
	public ConditionTemplateBuilder withName(String name) {
		currentConditionTemplate.setName(name);
		return this;
	}

	/**
	 * Set condition type
	 * 
	 * @param type
	 *            of condition
	 * @return current instance of condition
	 */
	public ConditionTemplateBuilder withType(ConditionType type) {
		currentConditionTemplate.setType(type);
		return this;
	}

	/**
	 * Set active status of condition
	 * 
	 * @param isActive
	 *            status
	 * @return current instance of condition
	 */
	public ConditionTemplateBuilder withActive(boolean isActive) {
		currentConditionTemplate.setActive(isActive);
		return this;
	}

	/**
	 * Set condition description
	 * 
	 * @param description
	 *            of condition
	 * @return current condition instance
	 */
	public ConditionTemplateBuilder withDescription(String description) {
		currentConditionTemplate.setDescription(description);
		return this;
	}

	/**
	 * Set condition expression template
	 * 
	 * @param expression
	 *            of condition
	 * @return current instance of condition
	 */
	public ConditionTemplateBuilder withExpression(String expression) {
		currentConditionTemplate.setExpression(expression);
		return this;
	}

	/**
	 * Add variable to condition
	 * 
	 * @param id
	 *            of variable
	 * @param variable
	 *            item of condition
	 * @return current instance of condition
	 */
	public ConditionTemplateBuilder addVariable(String id, TemplateVariable variable) {
		addVariableInternal(currentConditionTemplate, id, variable, null);
		return this;
	}

	/**
	 * Add variable with a rule to condition
	 * 
	 * @param id
	 *            of variable
	 * @param variable
	 *            item of condition
	 * @param rule
	 *            of variable
	 * @return current instance of condition
	 */
	public ConditionTemplateBuilder addVariable(String id, TemplateVariable variable, TemplateVariable.Rule rule) {
		addVariableInternal(currentConditionTemplate, id, variable, rule);
		return this;
	}

	/**
	 * Add variable to condition
	 * 
	 * @param id
	 *            of variable
	 * @param variable
	 *            object
	 * @param description
	 *            of variable
	 * @return current instance of condition
	 */
	public ConditionTemplateBuilder addVariable(String id, TemplateVariable variable, String description) {
		// Writes the description onto the passed variable object itself, so a variable shared
		// between templates gets the last description.
		variable.setDescription(description);
		addVariableInternal(currentConditionTemplate, id, variable, null);
		return this;
	}

	public ConditionTemplateBuilder addVariable(String id, TemplateVariable variable, String description,
			TemplateVariable.Rule rule) {
		variable.setDescription(description);
		addVariableInternal(currentConditionTemplate, id, variable, rule);
		return this;
	}

	/**
	 * Add static text to condition templates live text
	 * 
	 * @param text
	 *            value
	 * @return current instance of condition builder
	 */
	public ConditionTemplateBuilder addStaticText(String text) {
		addStaticTextInternal(currentConditionTemplate, text);
		return this;
	}

	/**
	 * Add live text item value to condition template description
	 * 
	 * @param itemId
	 *            of variable in live text
	 * @return current builder instance
	 */
	public ConditionTemplateBuilder addLiveTextItem(String itemId) {
		addLiveTextItemInternal(currentConditionTemplate, itemId);
		return this;
	}

	/**
	 * Add tags to condition
	 * 
	 * @param tags
	 *            to add
	 * @return current condition builder
	 */
	public ConditionTemplateBuilder addTags(ConditionTags... tags) {
		for (ConditionTags tag : tags) {
			currentConditionTemplate.addTag(tag);
		}
		return this;
	}

	private void addVariableInternal(ConditionTemplate template, String id, TemplateVariable variable,
			TemplateVariable.Rule rule) {
		// A variable without a type is rejected along with null arguments.
		if (template == null || id == null || variable == null || variable.getType() == null) {
			log.error("Add variable to template. Something is \"null\" id: {} variable: {}, template: {}", id, variable, template);
			throw new RuntimeException("Template variable can`t be null");
		}
		if (template.getVariables() != null && template.getVariables().containsKey(id)) {
			log.error("Variable id '{}' already exists, templateVariables: {}", id, template.getVariables());
			throw new RuntimeException("Variable id already exists");
		}
		// A variable with id "qty" needs the literal "${qty}" in the expression. The expression
		// must already be set, or this check throws NullPointerException.
		String macros = "${" + id + "}";
		if (!template.getExpression().contains(macros)) {
			String msg = "Variable ${" + id + "} isn`t used in template (" + template.getId() + ") expression: "
					+ template.getExpression();
			log.error(msg);
			throw new RuntimeException(msg);
		}
		if (rule != null) {
			template.addVariable(id, variable, rule);
		} else {
			template.addVariable(id, variable);
		}
	}

	private void addLiveTextItemInternal(Template template, String id) {
		Map<String, TemplateVariable> variables = template.getVariables();
		// A live-text item can only point at a variable already added under the same id, and each
		// id may appear only once.
		if (variables == null || id == null || variables.get(id) == null) {
			log.error("Something is null id: {}, variables: {}", id, variables);
			throw new RuntimeException("Parameters cann`t be null");
		}
		Map<String, TemplateVariable> liveText = template.getLiveText();
		if (liveText != null && liveText.containsKey(id)) {
			log.error("Param id already exists: {}, templateLiveText: {}", id, liveText);
			throw new RuntimeException("Параметр используется более одного раза");
		}
		// Insertion order into live text sets the word order of the generated description.
		template.addLiveTextItem(id, variables.get(id));
	}

	private void addStaticTextInternal(Template template, String staticText) {
		if (staticText == null) {
			throw new RuntimeException("Static text cannt be null");
		}
		// The counter restarts at 200 only if the template has no static text yet, so ids run 200,
		// 201, ... per template.
		boolean isItFirstText = true;
		Map<String, TemplateVariable> liveText = template.getLiveText();
		if (liveText != null) {
			for (TemplateVariable templateVariable : liveText.values()) {
				if (templateVariable.getType() == VariableType.STATIC_TEXT) {
					isItFirstText = false;
				}
			}
		}
		// static text ids are numbered from 200
		if (isItFirstText) {
			staticTextIdIncrement = 200;
		}
		// An empty string is accepted but adds nothing and uses no id. Text is trimmed before it
		// is stored.
		if (StringUtils.isNotEmpty(staticText)) {
			String id = String.valueOf(staticTextIdIncrement++);
			// Fails if a variable id already uses the same number, such as "200".
			if (liveText != null && liveText.keySet().contains(id)) {
				log.error("Static text id already exists: {}, templateLiveText: {}", id, liveText);
				throw new RuntimeException("Static text id already exists");
			}
			template.addLiveTextItem(id, new TemplateVariable(VariableType.STATIC_TEXT, staticText.trim()));
		}
	}

	/**
	 * Build condition object.
	 * 
	 * @return instance of new condition
	 */
	public ConditionTemplate build() {
		ConditionTemplate condition = currentConditionTemplate;
		if (condition == null) {
			throw new RuntimeException("Condition is null. Reintialize builder.");
		}
		if (condition.getType() == null) {
			throw new RuntimeException("Condition type is null");
		}
		if (StringUtils.isEmpty(condition.getExpression())) {
			throw new RuntimeException("Condition expression cant be null or empty");
		}
		if (StringUtils.isEmpty(condition.getId())) {
			throw new RuntimeException("Template identificator cant be null or empty");
		}
		// Expression prefixes must match the type: COMMON may use neither "card[" nor "coupon[",
		// CARD may not use "coupon[", and COUPON may not use "card[".
		switch (currentConditionTemplate.getType()) {
		case COMMON:
			if (currentConditionTemplate.getExpression().contains("card[") || condition.getExpression().contains("coupon[")) {
				throw new RuntimeException("Общее условие не может содержать 'card' или 'coupon'");
			}
			break;
		case CARD:
			if (condition.getExpression().contains("coupon[")) {
				throw new RuntimeException("Условие с типом 'по карте' не может содержать 'coupon'");
			}
			break;
		case COUPON:
			if (currentConditionTemplate.getExpression().contains("card[")) {
				throw new RuntimeException("Условие с типом 'купон' не может содержать  'card'");
			}
			break;
		}
		currentConditionTemplate = null;
		return condition;
	}
}
