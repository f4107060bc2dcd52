/*
 * Converts condition templates to and from JSON, wrapping each list in a ConditionTemplateHolder
 * so a file holds one object with a conditionTemplates array. The path methods open and close the
 * file and pass it to the stream methods, which do the mapping with one shared ObjectMapper.
 * Single-template exports go through the list methods as one-element lists. The mapper is built in
 * init, so Spring must run that callback before any other call. Checked I/O and JSON failures are
 * rethrown as ServiceLoyaltyException with the original as cause.
 */
package su.obvaza.loyalty.service.template;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.service.ImportExportConditionTemplateService;
import su.obvaza.loyalty.service.ServiceLoyaltyException;

@Service
public class JsonImportExportConditionTemplateService implements ImportExportConditionTemplateService {
    private static final Logger log = LoggerFactory.getLogger(JsonImportExportConditionTemplateService.class);
    /**
     * Set once in init and reused by every import and export; before init it is null.
     */
    private ObjectMapper mapper;

    @PostConstruct
    public void init() {
        mapper = new ObjectMapper();
        // Null properties are left out, so a template with a null field writes no key for it, and
        // on import that key is simply absent.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @Override
    public void exportTemplates(List<ConditionTemplate> templates, String filePath) throws ServiceLoyaltyException {
        try {
            // Normalizing collapses segments such as "." and "..", but messages still show the
            // path as it was passed.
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
            // parent directory does not exist.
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
    public void exportTemplates(List<ConditionTemplate> templates, OutputStream outputStream) throws ServiceLoyaltyException {
        try {
            // The whole document, shaped like {"conditionTemplates":[...]}, is built in memory
            // first. The stream is neither flushed nor closed here, so the caller owns it.
            String result = mapper.writeValueAsString(new ConditionTemplateHolder(templates));
            // Text is written as UTF-8 regardless of the JVM running the export.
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
    public void exportTemplate(ConditionTemplate template, String filePath) throws ServiceLoyaltyException {
        // One template is written as a list of one, so the file keeps the holder shape and
        // importTemplates reads it back as a one-element list.
        List<ConditionTemplate> resultTemplates = new ArrayList<>();
        resultTemplates.add(template);
        exportTemplates(resultTemplates, filePath);
    }

    @Override
    public void exportTemplate(ConditionTemplate template, OutputStream outputStream) throws ServiceLoyaltyException {
        List<ConditionTemplate> resultTemplates = new ArrayList<>();
        resultTemplates.add(template);
        exportTemplates(resultTemplates, outputStream);
    }

    @Override
    public List<ConditionTemplate> importTemplates(String filePath) throws ServiceLoyaltyException {
        List<ConditionTemplate> list;
        try {
            // The stream is closed after reading; the normalized path is used only here, while
            // errors report the raw path.
            try (InputStream is = new FileInputStream(FilenameUtils.normalize(filePath))) {
                list = importTemplates(is);
            }
        } catch (FileNotFoundException e) {
            log.error("File {} not found", filePath);
            throw new ServiceLoyaltyException("File " + filePath + " not found", e);
        } catch (IOException e) {
            log.error("File error", e);
            throw new ServiceLoyaltyException("File error", e);
        }
        // The stream import returns null when the holder has no array, as for input {}. This
        // variant turns that into an empty list.
        if (list == null) list = new ArrayList<>();
        return list;
    }

    @Override
    public List<ConditionTemplate> importTemplates(InputStream inputStream) throws ServiceLoyaltyException {
        ConditionTemplateHolder holder;
        try {
            // With the mapper's default settings an unknown property fails as a mapping error. The
            // stream is not closed here.
            holder = mapper.readValue(inputStream, ConditionTemplateHolder.class);
        } catch (JsonParseException e) {
            // Both Jackson exceptions extend IOException, so they must be caught before the
            // general one. Unlike the path methods, nothing is logged here.
            throw new ServiceLoyaltyException("Json syntax error", e);
        } catch (JsonMappingException e) {
            throw new ServiceLoyaltyException("Json mapping error", e);
        } catch (IOException e) {
            throw new ServiceLoyaltyException("File error", e);
        }
        List<ConditionTemplate> list;
        // A bare JSON null gives a null holder and so an empty list. Input {} gives a holder whose
        // list is null, and that null is returned.
        if (holder == null) list = new ArrayList<>();
        else list = holder.getConditionTemplates();
        return list;
    }

}
