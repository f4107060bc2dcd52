package su.obvaza.loyalty.service;

import java.util.List;
import java.util.Map;

import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.service.exeptions.ClientException;

/**
 * Fills result templates with values to produce campaigns.
 */
public interface ResultTemplateEngine {

    /**
     * Получает активные результирующие шаблоны
     */
    List<ResultTemplate> getActiveTemplates();

    /**
     * Получает все результирующие шаблоны
     * (и активные, и неактивные)
     */
    @SuppressWarnings("unused")
    List<ResultTemplate> getAllTemplates();

    /**
     * Получение шаблона по имени
     */
    ResultTemplate getTemplate(final String name);

    /**
     * Получение переменных условия по имени шаблона
     */
    @SuppressWarnings("unused")
    Map<String, TemplateVariable> getVariables(final String name);

    /**
     * Получение уникальных переменных статтических частей условия по имени шаблона
     */
    @SuppressWarnings("unused")
    Map<String, TemplateVariable> getLiveText(final String name);

    /**
     * Заполняет результирующий шаблон по имени и набору значений
     *
     * @param name   имя шаблона
     * @param values набор значений по всем плейсхолдерам, которые могут быть найдены в шаблоне
     */
    Campaign fill(final String name, final Map<String, String> values) throws ClientException;

    /**
     * Заполняет результирующий шаблон по переданному шаблону и набору значений
     *
     * @param template шаблон
     * @param values   набор значений по всем плейсхолдерам, которые могут быть найдены в шаблоне
     */
    Campaign fill(final ResultTemplate template, final Map<String, String> values) throws ClientException;

    /**
     * Генерация имени результирующего шаблона
     */
    @SuppressWarnings("unused")
    String getFilledName(final ResultTemplate template, final Map<String, String> values) throws ClientException;

    /**
     * Only the composite result templates.
     */
    List<ResultTemplate> getCompositeTemplates();
}
