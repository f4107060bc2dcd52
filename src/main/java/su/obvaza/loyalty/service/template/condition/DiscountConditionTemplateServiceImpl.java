/*
 * Holds a fixed, in-memory set of discount condition templates, taken from ConditionTemplateCommon
 * by id, and offers them read-only through ConditionTemplateService. The set is built once in a
 * static initializer when the class loads and is shared by every instance, so init has nothing to
 * do. DiscountConditionTemplateServiceMongo uses this class as the seed source for an empty
 * collection. Writes, name lookup and getMaxId throw UnsupportedOperationException.
 */
package su.obvaza.loyalty.service.template.condition;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.service.ConditionTemplateService;

public class DiscountConditionTemplateServiceImpl implements ConditionTemplateService {

  private static final Logger log = LoggerFactory.getLogger(DiscountConditionTemplateServiceImpl.class);

  /**
   * Static, shared by all instances and keyed by template id.
   */
  private final static Map<String, ConditionTemplate> templates = new HashMap<>();

  static {
    // A duplicate id throws during class initialization; this surfaces as
    // ExceptionInInitializerError and leaves the class unusable.
    addTemplate(ConditionTemplateCommon.getTemplate("120"));
    addTemplate(ConditionTemplateCommon.getTemplate("121"));
    addTemplate(ConditionTemplateCommon.getTemplate("122"));
    addTemplate(ConditionTemplateCommon.getTemplate("123"));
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
    addTemplate(ConditionTemplateCommon.getTemplate("149"));
    addTemplate(ConditionTemplateCommon.getTemplate("150"));
    addTemplate(ConditionTemplateCommon.getTemplate("151"));
    addTemplate(ConditionTemplateCommon.getTemplate("152"));
    addTemplate(ConditionTemplateCommon.getTemplate("153"));
    addTemplate(ConditionTemplateCommon.getTemplate("154"));
    addTemplate(ConditionTemplateCommon.getTemplate("155"));
    addTemplate(ConditionTemplateCommon.getTemplate("156"));
    addTemplate(ConditionTemplateCommon.getTemplate("157"));
    addTemplate(ConditionTemplateCommon.getTemplate("158"));
    addTemplate(ConditionTemplateCommon.getTemplate("159"));
  }

  @Override
  public Map<String, ConditionTemplate> getTemplates() {
    // Builds a new map on each call that holds only the active templates.
    HashMap<String, ConditionTemplate> activeTemplates = new HashMap<>();
    for (ConditionTemplate template : templates.values()) {
      if (template.isActive()) {
        activeTemplates.put(template.getId(), template);
      }
    }
    return activeTemplates;
  }

  @Override
  public Map<String, ConditionTemplate> getAllTemplates() {
    // Returns the shared static map itself, so changes made through it reach every instance and
    // every later call.
    return templates;
  }

  @Override
  public ConditionTemplate getTemplate(final String id) {
    // Returns null for an id that is not in the set.
    return templates.get(id);
  }

  @Override
  public ConditionTemplate save(ConditionTemplate template) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void remove(ConditionTemplate template) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void init() {
  }

  @Override
  public ConditionTemplate findTemplateByName(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Integer getMaxId() {
    throw new UnsupportedOperationException();
  }

  private static void addTemplate(final ConditionTemplate template) {
    // Rejects a second template whose id is already present, logging both before throwing, so an
    // entry can never be replaced silently.
    if (!templates.containsKey(template.getId())) {
      templates.put(template.getId(), template);
    } else {
      log.error("Duplicate condition template old: {}", templates.get(template.getId()));
      log.error("Duplicate condition template new: {}", template);
      throw new RuntimeException("Duplicate condition template ids");
    }
  }

}
