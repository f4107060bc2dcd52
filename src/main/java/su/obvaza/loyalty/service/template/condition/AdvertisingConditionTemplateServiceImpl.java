/*
 * Holds a fixed in-memory set of advertising condition templates taken from
 * ConditionTemplateCommon and keyed by each template's own id. init builds the map and must run
 * before any read, because the map is null until then. The read methods only consult that map, and
 * the write and search methods throw UnsupportedOperationException.
 * AdvertisingConditionTemplateServiceMongo creates this class with new and calls init itself to
 * seed an empty collection.
 */
package su.obvaza.loyalty.service.template.condition;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.service.ConditionTemplateService;

public class AdvertisingConditionTemplateServiceImpl implements ConditionTemplateService {

    private static final Logger log = LoggerFactory.getLogger(AdvertisingConditionTemplateServiceImpl.class);

    /**
     * Keyed by template id. It is null until init runs, so any read before init throws
     * NullPointerException.
     */
    private Map<String, ConditionTemplate> templates;

    @Override
    @PostConstruct
    public void init() {
        // A fresh map each time, so calling init again rebuilds the set instead of failing on
        // duplicate ids.
        templates = new HashMap<>();
        // Ids loaded: 120 through 148, then 153, 154, and 156 through 159; 149 to 152 and 155 are
        // not loaded. Ids 130 to 140 are also loaded by the bonus auto accrue service, each into
        // its own map.
        addTemplate(ConditionTemplateCommon.getTemplate("120"));
        addTemplate(ConditionTemplateCommon.getTemplate("121"));
        addTemplate(ConditionTemplateCommon.getTemplate("122"));
        addTemplate(ConditionTemplateCommon.getTemplate("123"));
        addTemplate(ConditionTemplateCommon.getTemplate("124"));
        addTemplate(ConditionTemplateCommon.getTemplate("125"));
        addTemplate(ConditionTemplateCommon.getTemplate("126"));
        addTemplate(ConditionTemplateCommon.getTemplate("127"));
        addTemplate(ConditionTemplateCommon.getTemplate("128"));
        addTemplate(ConditionTemplateCommon.getTemplate("129"));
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
        addTemplate(ConditionTemplateCommon.getTemplate("141"));
        addTemplate(ConditionTemplateCommon.getTemplate("142"));
        addTemplate(ConditionTemplateCommon.getTemplate("143"));
        addTemplate(ConditionTemplateCommon.getTemplate("144"));
        addTemplate(ConditionTemplateCommon.getTemplate("145"));
        addTemplate(ConditionTemplateCommon.getTemplate("146"));
        addTemplate(ConditionTemplateCommon.getTemplate("147"));
        addTemplate(ConditionTemplateCommon.getTemplate("148"));
        addTemplate(ConditionTemplateCommon.getTemplate("153"));
        addTemplate(ConditionTemplateCommon.getTemplate("154"));
        addTemplate(ConditionTemplateCommon.getTemplate("156"));
        addTemplate(ConditionTemplateCommon.getTemplate("157"));
        addTemplate(ConditionTemplateCommon.getTemplate("158"));
        addTemplate(ConditionTemplateCommon.getTemplate("159"));
    }

    /**
     * Builds a new map on every call with only the templates whose isActive is true, so changes to
     * the returned map don't touch the stored set.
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
     * Returns the internal map itself, not a copy, so callers see and can change the stored
     * templates. The Mongo service reads its values to seed its collection.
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
     * This set is fixed at init. Saving, removing, name lookup and max id are not supported and
     * throw.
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
     * A second template with an id already present logs both templates and throws a
     * RuntimeException, which aborts init. For example, listing "130" twice fails on the second
     * call.
     */
    private void addTemplate(ConditionTemplate template) {
        if (!templates.containsKey(template.getId())) {
            this.templates.put(template.getId(), template);
        } else {
            log.error("Duplicate condition template old: {}", this.templates.get(template.getId()));
            log.error("Duplicate condition template new: {}", template);
            throw new RuntimeException("Duplicate condition template ids");
        }
    }
}
