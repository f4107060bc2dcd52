/*
 * Renders FreeMarker templates from the classpath into strings. A failed lookup is logged and then
 * reported as a null-template ServiceLoyaltyException. Evaluation and I/O errors during rendering
 * are logged and wrapped. singleVariableCall builds a one-entry model for templates that need only
 * a single value.
 */
package su.obvaza.loyalty.service.impl;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import no.api.freemarker.java8.Java8ObjectWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.service.ServiceLoyaltyException;

@Service
public class FreemarkerService {
	private static final Logger log = LoggerFactory.getLogger(FreemarkerService.class);
	
	private Configuration cfg;

    /**
     * Configuration is built once and reused; templates load from the classpath under
     * su/obvaza/loyalty/service/templates.
     */
    public FreemarkerService() {
        this.cfg = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        cfg.setDefaultEncoding("UTF-8");
        // The Russian locale sets how templates format numbers and dates by default.
        cfg.setLocale(Locale.forLanguageTag("ru"));
		// Makes template errors surface as TemplateException, which processTemplate wraps, instead
		// of being printed into the output.
		cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        cfg.setTemplateLoader(new ClassTemplateLoader(getClass(), "/su/obvaza/loyalty/service/templates"));
        // Lets templates work with java.time values passed in the model.
        cfg.setObjectWrapper(new Java8ObjectWrapper(Configuration.VERSION_2_3_28));
    }

    public String processTemplate(Object context, String templateName) throws ServiceLoyaltyException {
    	Template temp = null;
    	
        try {
            // An IOException here, such as a missing template, is only logged; temp stays null and
            // the check below reports it.
            temp = cfg.getTemplate(templateName);
        } catch (IOException e) {
			log.error("Unable to find specified template {}", templateName);
			log.error("Template not found", e);
        }
        StringWriter sw = new StringWriter();
        try {
        	// The exception for a null template is neither a TemplateException nor an IOException,
        	// so it leaves the method unchanged past the catches below.
        	if (temp != null) {
        		temp.process(context, sw);
        		return sw.toString();
        	}
        	else
        		throw new ServiceLoyaltyException("Template "+templateName+" is null ");
			
		}
        catch (TemplateException e) {
            log.error("Template evaluation error ", e);
            throw new ServiceLoyaltyException("Template evaluation error ", e);
		} 
        catch (IOException e) {
        	log.error("Retrieving template access error", e);
			throw new ServiceLoyaltyException("Retrieving template access error", e);
		}
    }
    
    public String singleVariableCall(Object value, String template) throws ServiceLoyaltyException {
        final Map<String,Object> ctx = new HashMap<>();
        // Templates read the argument as ${value}.
        ctx.put("value", value);
        return processTemplate(ctx, template);
    }
    
}
