package su.obvaza.loyalty.service;

import java.util.List;
import java.util.Map;

import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.service.exeptions.ClientException;

/**
 * Builds condition expressions and descriptions from templates by substituting variable values.
 */
public interface ConditionTemplateEngine {

    /**
     * Получает все условные шаблоны
     * (и активные, и неактивные)
     */
    List<ConditionTemplate> getTemplates();

    /**
     * Получение шаблона по имени
     */
    ConditionTemplate getTemplate(final String name);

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
     * Генерация выражения условия по объекту шаблона
     *
     * @param template шаблон
     * @param values   значения переменных в виде {имя:строковое значение}
     */
    String fillExpression(final ConditionTemplate template, final Map<String, String> values) throws ClientException;

    /**
     * Генерация описания условия по объекту шаблона
     *
     * @param template шаблон
     * @param values   значения переменных в виде {имя:строковое значение}
     */
    String fillDescription(final ConditionTemplate template, final Map<String, String> values) throws ClientException;

    /**
     * Генерация выражения условия по имени шаблона
     *
     * @param templateName шаблон
     * @param values       значения переменных в виде {имя:строковое значение}
     */
    String fillExpression(final String templateName, final Map<String, String> values) throws ClientException;

    /**
     * Генерация описания условия по имени шаблона
     *
     * @param templateName шаблон
     * @param values       значения переменных в виде {имя:строковое значение}
     */
    String fillDescription(final String templateName, final Map<String, String> values) throws ClientException;
}
