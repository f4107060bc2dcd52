/*
 * Builds an in-memory map of condition templates keyed by id, filled from
 * ConditionTemplateCommon.getTemplate for a fixed list of ids. init must run before
 * getAllTemplates or addTemplate, because the map is null until then, and each init call starts
 * from a new empty map. initMain is protected, so subclasses can extend or replace the list, and
 * each entry passes through addTemplate, which rejects a repeated id.
 */
package su.obvaza.loyalty.service.template.condition;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.template.ConditionTemplate;

public class TemplateServiceMain {
    private static final Logger log = LoggerFactory.getLogger(TemplateServiceMain.class);
    /**
     * Null until init; subclasses fill it through addTemplate.
     */
    protected Map<String, ConditionTemplate> templates;

    protected void addTemplate(ConditionTemplate template) {
        // A repeated id logs both the stored and the new template and then throws, so init fails
        // instead of letting the later template replace the earlier one.
        if (!templates.containsKey(template.getId())) {
            templates.put(template.getId(), template);
        } else {
            log.error("Duplicate condition template old: {}", templates.get(template.getId()));
            log.error("Duplicate condition template new: {}", template);
            throw new RuntimeException("Duplicate condition template ids");
        }
    }

    public Map<String, ConditionTemplate> getAllTemplates() {
        // Returns the internal map itself, not a copy, so a caller's changes are seen here; it is
        // null before init.
        return templates;
    }

    public void init() {
        templates = new HashMap<>();

        initMain();
    }

    protected void initMain() {
        // Every id in this list must be distinct, or addTemplate throws during init.
        addTemplate(ConditionTemplateCommon.getTemplate("1000"));
        addTemplate(ConditionTemplateCommon.getTemplate("1001"));
        addTemplate(ConditionTemplateCommon.getTemplate("1002"));
        addTemplate(ConditionTemplateCommon.getTemplate("1003"));
        addTemplate(ConditionTemplateCommon.getTemplate("1004"));
        addTemplate(ConditionTemplateCommon.getTemplate("1005"));
        addTemplate(ConditionTemplateCommon.getTemplate("1006"));
        addTemplate(ConditionTemplateCommon.getTemplate("1007"));
        addTemplate(ConditionTemplateCommon.getTemplate("1009"));
        addTemplate(ConditionTemplateCommon.getTemplate("1010"));
        addTemplate(ConditionTemplateCommon.getTemplate("1011"));
        addTemplate(ConditionTemplateCommon.getTemplate("1043"));
    }
}
