/*
 * Converts result templates to and from JSON, wrapping each list in a ResultTemplateHolder. The
 * path methods open and close the file and hand it to the stream methods, which do the mapping
 * with one ObjectMapper built in Spring's init callback. For import, the mapper gets a custom
 * LocalDate reader that rebuilds a date from the year, monthValue and dayOfMonth keys of an
 * object. Single-template exports go through the list methods as one-element lists. Checked I/O
 * and JSON failures come out as ServiceLoyaltyException.
 */
package su.obvaza.loyalty.service.template;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.service.ImportExportResultTemplateService;
import su.obvaza.loyalty.service.ServiceLoyaltyException;

@Service
public class JsonImportExportResultTemplateService implements ImportExportResultTemplateService {
    private static final Logger log = LoggerFactory.getLogger(JsonImportExportResultTemplateService.class);
    /**
     * Set once in init and shared by every method. No LocalDate serializer is registered, so
     * export writes dates with the mapper's default handling.
     */
    private ObjectMapper mapper;

    @PostConstruct
    public void init() {
        mapper = new ObjectMapper();
        // Null properties are omitted from the output, so a missing value on import means the
        // field was null on export.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Registered for reading only: each LocalDate property in the input is expected to be an
        // object and is handed to the deserializer below.
        mapper.registerModule(new SimpleModule().addDeserializer(LocalDate.class, new JsonDeserializer<LocalDate>() {
            @Override
            public LocalDate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                // LocalDate is read back from its serialized field map
                Map<Object, Object> dateMap = p.readValueAs(HashMap.class);
                // JSON integers arrive as Integer values that the casts unbox. For example
                // {"year":Y,"monthValue":M,"dayOfMonth":D} gives LocalDate.of(Y, M, D). A missing
                // key unboxes null and throws NullPointerException, and an out-of-range part makes
                // LocalDate.of throw DateTimeException.
                return LocalDate.of((int)dateMap.get("year"), (int)dateMap.get("monthValue"), (int)dateMap.get("dayOfMonth"));
            }
        }));
    }

    @Override
    public void exportTemplates(List<ResultTemplate> templates, String filePath) throws ServiceLoyaltyException {
        try {
            // Normalizing collapses "." and ".." segments, while error messages keep the raw path.
            File file = new File(FilenameUtils.normalize(filePath));
            // An existing file is left untouched and the export is refused.
            if (!file.exists()) {
                // This stream is closed here, since the nested export does not close it.
                try (OutputStream os = new FileOutputStream(file)) {
                    exportTemplates(templates, os);
                }
            } else {
                throw new ServiceLoyaltyException("File " + filePath + " already exists");
            }
        } catch (FileNotFoundException e) {
            // FileOutputStream raises this when the file cannot be created, for example when its
            // directory is missing.
            log.error("File {} not found", filePath);
            throw new ServiceLoyaltyException("File " + filePath + " not found", e);
        } catch (IOException e) {
            // Write errors are already wrapped by the stream export, so this mostly catches a
            // failure while closing the stream.
            log.error("File error", e);
            throw new ServiceLoyaltyException("File error", e);
        }
    }

    @Override
    public void exportTemplates(List<ResultTemplate> templates, OutputStream outputStream) throws ServiceLoyaltyException {
        try {
            // The full JSON text, shaped like {"resultTemplates":[...]} from the holder's getter,
            // is built in memory. The caller keeps ownership of the stream, and it is not flushed
            // or closed here.
            String result = mapper.writeValueAsString(new ResultTemplateHolder(templates));
            // The text is always written as UTF-8, whatever the JVM default charset.
            outputStream.write(result.getBytes(StandardCharsets.UTF_8));
        } catch (JsonProcessingException e) {
            log.error("Marshalling error", e);
            throw new ServiceLoyaltyException("Marshalling error", e);
        } catch (IOException e) {
            log.error("File error", e);
            throw new ServiceLoyaltyException("File error", e);
        }
    }

    @Override
    public void exportTemplate(ResultTemplate template, String filePath) throws ServiceLoyaltyException {
        // A single template becomes a list of one, so importTemplates later reads it back as a
        // one-element list.
        List<ResultTemplate> resultTemplates = new ArrayList<>();
        resultTemplates.add(template);
        exportTemplates(resultTemplates, filePath);
    }

    @Override
    public void exportTemplate(ResultTemplate template, OutputStream outputStream) throws ServiceLoyaltyException {
        List<ResultTemplate> resultTemplates = new ArrayList<>();
        resultTemplates.add(template);
        exportTemplates(resultTemplates, outputStream);
    }

    @Override
    public List<ResultTemplate> importTemplates(String filePath) throws ServiceLoyaltyException {
        List<ResultTemplate> list;
        try {
            // The path is opened as given, not normalized as in export; the stream is closed
            // after reading.
            try (InputStream is = new FileInputStream(filePath)) {
                list = importTemplates(is);
            }
        } catch (FileNotFoundException e) {
            // FileInputStream also raises this when the path names a directory or cannot be opened
            // for reading.
            log.error("File {} not found", filePath);
            throw new ServiceLoyaltyException("File " + filePath + " not found", e);
        } catch (IOException e) {
            log.error("File error", e);
            throw new ServiceLoyaltyException("File error", e);
        }
        // The stream import can return null, for example for input {}. This variant always
        // replaces that with an empty list.
        if (list == null) list = new ArrayList<>();
        return list;
    }

    @Override
    public List<ResultTemplate> importTemplates(InputStream inputStream) throws ServiceLoyaltyException {
        ResultTemplateHolder holder;
        try {
            // Date properties pass through the custom deserializer registered in init. Under the
            // default settings, unknown properties fail as a mapping error, and the stream is left
            // open.
            holder = mapper.readValue(inputStream, ResultTemplateHolder.class);
        } catch (JsonParseException e) {
            // Both Jackson exceptions extend IOException, so they must be caught before the
            // general one. Nothing is logged on this path.
            throw new ServiceLoyaltyException("Json syntax error", e);
        } catch (JsonMappingException e) {
            throw new ServiceLoyaltyException("Json mapping error", e);
        } catch (IOException e) {
            throw new ServiceLoyaltyException("File error", e);
        }
        List<ResultTemplate> list;
        // A bare JSON null yields a null holder and an empty list. Input {} yields a holder with a
        // null list, and that null is returned.
        if (holder == null) list = new ArrayList<>();
        else list = holder.getResultTemplates();
        return list;
    }
}
