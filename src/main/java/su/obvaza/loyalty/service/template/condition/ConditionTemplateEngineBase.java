/*
 * Turns a condition template and a map of user inputs into a filled expression string and a
 * readable description. Subclasses supply the ConditionTemplateService that every lookup here goes
 * through. The id-based fill methods resolve the template first and then delegate to the overloads
 * that take a template. Both fill paths first validate the inputs with
 * ValidationService.checkTemplateInputs.
 */
package su.obvaza.loyalty.service.template.condition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.domain.template.VariableType;
import su.obvaza.loyalty.service.ConditionTemplateEngine;
import su.obvaza.loyalty.service.ConditionTemplateService;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.service.impl.ValidationService;
import su.obvaza.loyalty.service.misc.TemplateStringFiller;

/**
 * Строит выражения и описания условий из шаблонов.
 */
public abstract class ConditionTemplateEngineBase implements ConditionTemplateEngine {

	private static final Logger log = LoggerFactory.getLogger(ConditionTemplateEngineBase.class);

	public abstract ConditionTemplateService getConditionTemplateService();

	@Override
	public List<ConditionTemplate> getTemplates() {
		// Copies only the active templates into a list; its order follows the map the service
		// returns.
		return new ArrayList<>(getConditionTemplateService().getTemplates().values());
	}

	@Override
	public ConditionTemplate getTemplate(String templateId) {
		return getConditionTemplateService().getTemplate(templateId);
	}

	@Override
	public Map<String, TemplateVariable> getVariables(String templateId) {
		// The templateId must name an existing template, because the result of the lookup is
		// dereferenced directly.
		Map<String, TemplateVariable> result = getConditionTemplateService().getTemplate(templateId).getVariables();
		// A template with no variables gives an empty map, not null.
		if (result == null) {
			result = new HashMap<>();
		}
		return result;
	}

	@Override
	public Map<String, TemplateVariable> getLiveText(String templateId) {
		// Unlike getVariables, this returns null when the template has no live text.
		return getConditionTemplateService().getTemplate(templateId).getLiveText();
	}

	@Override
	public String fillExpression(ConditionTemplate template, Map<String, String> inputs) throws ClientException {
		ValidationService.checkTemplateInputs(template, inputs);
		// Placeholders in the expression are filled from the inputs, using the template's variable
		// definitions.
		return TemplateStringFiller.fillCondition(template.getExpression(), inputs, template.getVariables());
	}

	@Override
	public String fillDescription(ConditionTemplate template, Map<String, String> inputs) throws ClientException {
		ValidationService.checkTemplateInputs(template, inputs);
		StringBuilder sb = new StringBuilder();
		// Empty before the first entry, so the parts are joined by single spaces with no leading
		// space.
		String delimiter = "";
		if (template.getLiveText() != null) {
			for (Map.Entry<String, TemplateVariable> varEntry : template.getLiveText().entrySet()) {
				TemplateVariable var = varEntry.getValue();
				// Static text entries add their fixed label; any other entry adds the input stored
				// under its live text key, and a missing input adds "null". For example, entries
				// static "from" then variable "x" with input "10" give "from 10".
				if (var.getType() == VariableType.STATIC_TEXT) {
					sb.append(delimiter);
					sb.append(var.getLabel());
				} else {
					sb.append(delimiter);
					sb.append(inputs.get(varEntry.getKey()));
				}
				delimiter = " ";
			}
		} else {
			log.warn("Live text is empty. It isn`t normal. Template id: {}", template.getId());
			// A template with no live text yields a fixed placeholder string instead of failing.
			sb.append("<пустое название>");
		}
		return sb.toString();
	}

	@Override
	public String fillExpression(String templateId, Map<String, String> inputs) throws ClientException {
		ConditionTemplate template = getTemplate(templateId);
		// An unknown id is reported to the caller as a ClientException rather than as a null
		// result.
		if (template == null) {
			log.error("Result template not found {}", templateId);
			throw new ClientException("Result template not found " + templateId);
		}
		return fillExpression(template, inputs);
	}

	@Override
	public String fillDescription(String templateId, Map<String, String> inputs) throws ClientException {
		ConditionTemplate template = getTemplate(templateId);
		if (template == null) {
			log.error("Result template not found {}", templateId);
			throw new ClientException("Result template not found " + templateId);
		}
		return fillDescription(template, inputs);
	}

}
