/*
 * Extends the template service for result templates with a string max id and a map of composite
 * templates.
 */
package su.obvaza.loyalty.service;

import java.util.Map;

import su.obvaza.loyalty.domain.template.ResultTemplate;

public interface ResultTemplateService extends TemplateService<ResultTemplate> {

    @Deprecated
    String getMaxId();

    /**
     * Получает все составные результирующие шаблоны
     */
    Map<String, ResultTemplate> getCompositeTemplates();
}
