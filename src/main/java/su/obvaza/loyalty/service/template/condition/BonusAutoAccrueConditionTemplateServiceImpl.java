/*
 * Holds a fixed in-memory set of eleven bonus auto accrue condition templates, ids 130 to 140,
 * taken from ConditionTemplateCommon and keyed by each template's own id. init must run before any
 * read, since the map is null until then. Write and search methods throw
 * UnsupportedOperationException. BonusAutoAccrueConditionTemplateServiceMongo calls init by hand
 * to seed its empty collection.
 */
package su.obvaza.loyalty.service.template.condition;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.service.ConditionTemplateService;

public class BonusAutoAccrueConditionTemplateServiceImpl implements ConditionTemplateService {

    private static final Logger log = LoggerFactory.getLogger(BonusAutoAccrueConditionTemplateServiceImpl.class);

    private Map<String, ConditionTemplate> templates;

    @Override
    @PostConstruct
    public void init() {
        // A fresh map each time, so a repeated init rebuilds rather than hitting the duplicate
        // check.
        templates = new HashMap<>();
        addTemplate(ConditionTemplateCommon.getTemplate("130"));
        addTemplate(ConditionTemplateCommon.getTemplate("131"));
        addTemplate(ConditionTemplateCommon.getTemplate("132"));
        addTemplate(ConditionTemplateCommon.getTemplate("133"));
        addTemplate(ConditionTemplateCommon.getTemplate("134"));
        addTemplate(ConditionTemplateCommon.getTemplate("135"));
        addTemplate(ConditionTemplateCommon.getTemplate("136"));
        addTemplate(ConditionTemplateCommon.getTemplate("137"));
        addTemplate(ConditionTemplateCommon.getTemplate("138"));
        addTemplate(ConditionTemplateCommon.getTemplate("139"));
        addTemplate(ConditionTemplateCommon.getTemplate("140"));
    }

    /**
     * New map per call holding only templates whose isActive is true.
     */
    @Override
    public Map<String, ConditionTemplate> getTemplates() {
        HashMap<String, ConditionTemplate> activeTemplates = new HashMap<>();
        for (ConditionTemplate template : templates.values()) {
            if (template.isActive()) {
                activeTemplates.put(template.getId(), template);
            }
        }
        return activeTemplates;
    }

    /**
     * Returns the internal map, not a copy; the Mongo service seeds its collection from its
     * values.
     */
    @Override
    public Map<String, ConditionTemplate> getAllTemplates() {
        return this.templates;
    }

    @Override
    public ConditionTemplate getTemplate(String id) {
        return templates.get(id);
    }

    /**
     * The set is fixed at init, so saving, removing, name lookup and max id all throw.
     */
    @Override
    public ConditionTemplate save(ConditionTemplate template) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(ConditionTemplate template) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConditionTemplate findTemplateByName(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Integer getMaxId() {
        throw new UnsupportedOperationException();
    }

    /**
     * A repeated id logs the old and new templates and throws a RuntimeException, aborting init.
     */
    private void addTemplate(ConditionTemplate template) {
        if (!templates.containsKey(template.getId())) {
            templates.put(template.getId(), template);
        } else {
            log.error("Duplicate condition template old: {}", templates.get(template.getId()));
            log.error("Duplicate condition template new: {}", template);
            throw new RuntimeException("Duplicate condition template ids");
        }
    }
}
