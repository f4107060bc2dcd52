/*
 * Wraps a list of condition templates in one root object, so the JSON import and export service
 * reads and writes the whole list as a single document.
 */
package su.obvaza.loyalty.service.template;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import su.obvaza.loyalty.domain.template.ConditionTemplate;

@XmlRootElement(name = "ConditionTemplates")
class ConditionTemplateHolder {
    /**
     * Written under the key conditionTemplates, taken from the getter name; it stays null when the
     * input lacks that key.
     */
    private List<ConditionTemplate> conditionTemplates;

    public ConditionTemplateHolder() {
    }

    public ConditionTemplateHolder(List<ConditionTemplate> conditionTemplates) {
        this.conditionTemplates = conditionTemplates;
    }

    public List<ConditionTemplate> getConditionTemplates() {
        return conditionTemplates;
    }

    public void setConditionTemplates(List<ConditionTemplate> conditionTemplates) {
        this.conditionTemplates = conditionTemplates;
    }
}
