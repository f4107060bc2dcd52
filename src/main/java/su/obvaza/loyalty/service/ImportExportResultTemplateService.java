package su.obvaza.loyalty.service;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import su.obvaza.loyalty.domain.template.ResultTemplate;

/**
 * Сервис импорта / экспорта шаблонов результатов
 */
public interface ImportExportResultTemplateService {

    /**
     * Выгружает список шаблонов результатов в файл
     */
    void exportTemplates(List<ResultTemplate> templates, String fileName) throws ServiceLoyaltyException;

    /**
     * Выгружает список шаблонов результатов в поток
     */
    void exportTemplates(List<ResultTemplate> templates, OutputStream outputStream) throws ServiceLoyaltyException;

    /**
     * Выгружает шаблон результата в файл
     */
    void exportTemplate(ResultTemplate template, String fileName) throws ServiceLoyaltyException;

    /**
     * Выгружает шаблон результата в поток
     */
    void exportTemplate(ResultTemplate template, OutputStream outputStream) throws ServiceLoyaltyException;

    /**
     * Загружает список шаблонов результатов из файла
     */
    List<ResultTemplate> importTemplates(String fileName) throws ServiceLoyaltyException;

    /**
     * Загружает список шаблонов результатов из потока
     */
    List<ResultTemplate> importTemplates(InputStream inputStream) throws ServiceLoyaltyException;
}
