package su.obvaza.loyalty.service;

import su.obvaza.loyalty.domain.template.ConditionTemplate;

/**
 * Template storage for condition templates.
 */
public interface ConditionTemplateService extends TemplateService<ConditionTemplate> {

    /**
     * Initialises the service. Call it before first use.
     */
    void init();

    /**
     * Получить шаблон условия по имени.
     *
     * @param templateName the template name
     * @return the condition template
     */
    ConditionTemplate findTemplateByName(String templateName);


    /**
     * Deprecated. Returns the largest template id.
     */
    @Deprecated
    Integer getMaxId();
}
