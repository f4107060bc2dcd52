/*
 * Checks that condition and result templates survive a JSON export and import unchanged. Built-in
 * templates come from the discount services after init(), and the import/export services come from
 * TestApp.bean. Condition templates go through an in-memory byte stream. Result templates, plus
 * one whose counter has life-limit dates, go through a file in a fresh temp directory. A later
 * export to that existing path must fail for both services and leave the file's bytes as they
 * were.
 */
package su.obvaza.loyalty.service.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.Counter;
import su.obvaza.loyalty.domain.lifelimit.LifeLimit;
import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.service.ServiceLoyaltyException;
import su.obvaza.loyalty.service.template.condition.DiscountConditionTemplateServiceImpl;
import su.obvaza.loyalty.service.template.result.DiscountResultTemplateServiceImpl;

/**
 * Шаблоны условий и результатов выгружаются в JSON и загружаются обратно без потерь.
 */
public class JsonImportExportTemplateServiceTest {

    @Test
    public void conditionTemplatesRoundTrip() throws Exception {
        JsonImportExportConditionTemplateService service = TestApp.bean(JsonImportExportConditionTemplateService.class);
        DiscountConditionTemplateServiceImpl builtIn = new DiscountConditionTemplateServiceImpl();
        builtIn.init();
        // The map values are copied into a list, so the list can be compared by order and
        // extended.
        List<ConditionTemplate> templates = new ArrayList<>(builtIn.getAllTemplates().values());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.exportTemplates(templates, out);
        // List equality needs the same size and order and equal elements, so the import must
        // preserve order.
        assertEquals(templates, service.importTemplates(new ByteArrayInputStream(out.toByteArray())));
    }

    /** Даты срока жизни счётчика пишутся как {year, monthValue, dayOfMonth}; существующий файл не перезаписывается, выгрузка в него отклоняется. */
    @Test
    public void resultTemplatesRoundTripThroughFile() throws Exception {
        JsonImportExportResultTemplateService service = TestApp.bean(JsonImportExportResultTemplateService.class);
        DiscountResultTemplateServiceImpl builtIn = new DiscountResultTemplateServiceImpl();
        builtIn.init();
        List<ResultTemplate> templates = new ArrayList<>(builtIn.getAllTemplates().values());
        // This extra template makes the round trip cover LocalDate values inside a counter's life
        // limit.
        ResultTemplate withDates = new ResultTemplate();
        withDates.setId("dates");
        LifeLimit lifeLimit = new LifeLimit();
        lifeLimit.setBeginRangeDate(LocalDate.of(2020, 3, 5));
        lifeLimit.setEndRangeDate(LocalDate.of(2021, 12, 31));
        Counter counter = new Counter();
        counter.setId("c1");
        counter.setLifeLimit(lifeLimit);
        withDates.addCounter(counter);
        templates.add(withDates);

        // A fresh directory ensures result.json does not exist before the first export.
        File dir = Files.createTempDirectory("templates").toFile();
        File file = new File(dir, "result.json");
        service.exportTemplates(templates, file.getPath());
        assertEquals(templates, service.importTemplates(file.getPath()));
        byte[] written = Files.readAllBytes(file.toPath());
        // LocalDate.of(2020, 3, 5) must appear exactly as this compact object, with no spaces, for
        // the substring match to pass.
        assertTrue(new String(written, "UTF-8").contains("\"beginRangeDate\":{\"year\":2020,\"monthValue\":3,\"dayOfMonth\":5}"));

        assertThrows(ServiceLoyaltyException.class, () -> service.exportTemplate(withDates, file.getPath()));
        // The condition service also rejects the existing path, even with an empty list.
        assertThrows(ServiceLoyaltyException.class, () -> TestApp.bean(JsonImportExportConditionTemplateService.class)
                .exportTemplates(new ArrayList<>(), file.getPath()));
        // Identical bytes show that neither rejected export wrote to the file.
        assertArrayEquals(written, Files.readAllBytes(file.toPath()));
        // The file is deleted first because a directory can only be deleted once it is empty.
        file.delete();
        dir.delete();
    }
}
