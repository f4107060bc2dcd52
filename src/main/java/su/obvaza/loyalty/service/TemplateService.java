package su.obvaza.loyalty.service;

import java.util.Map;

import su.obvaza.loyalty.domain.template.Template;

/**
 * Базовый сервис доступа к шаблонам условий / результатов
 *
 * @param <T> - the type parameter
 */
public interface TemplateService<T extends Template> {

    /**
     * Read templates map.
     *
     * @return Map of templates (Не содержит маркированных для удаления)
     */
    Map<String, T> getTemplates();

    /**
     * Читает все шаблоны, включая удалённые.
     *
     * @return Map of templates
     */
    Map<String, T> getAllTemplates();


    /**
     * Find by id.
     *
     * @param id the id
     * @return the template
     */
    T getTemplate(String id);

    /**
     * Save.
     *
     * @param template the template
     */
    T save(T template);

    /**
     * Remove.
     *
     * @param template the template
     */
    void remove(T template);
}
