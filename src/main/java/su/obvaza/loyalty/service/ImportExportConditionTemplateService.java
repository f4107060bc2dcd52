package su.obvaza.loyalty.service;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import su.obvaza.loyalty.domain.template.ConditionTemplate;

/**
 * Сервис импорта / экспорта шаблонов условий
 */
public interface ImportExportConditionTemplateService {

    /**
     * Выгружает список шаблонов условий в файл
     */
    void exportTemplates(List<ConditionTemplate> templates, String fileName) throws ServiceLoyaltyException;

    /**
     * Выгружает список шаблонов условий в поток
     */
    void exportTemplates(List<ConditionTemplate> templates, OutputStream outputStream) throws ServiceLoyaltyException;

    /**
     * Выгружает шаблон условия в файл
     */
    void exportTemplate(ConditionTemplate template, String fileName) throws ServiceLoyaltyException;

    /**
     * Выгружает шаблон условия в поток
     */
    void exportTemplate(ConditionTemplate template, OutputStream outputStream) throws ServiceLoyaltyException;

    /**
     * Загружает список шаблонов условий из файла
     */
    List<ConditionTemplate> importTemplates(String fileName) throws ServiceLoyaltyException;

    /**
     * Загружает список шаблонов условий из потока
     */
    List<ConditionTemplate> importTemplates(InputStream inputStream) throws ServiceLoyaltyException;
}
