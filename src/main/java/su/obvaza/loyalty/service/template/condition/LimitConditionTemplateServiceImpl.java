/*
 * Builds an in-memory set of ten limit condition templates, taken from ConditionTemplateCommon by
 * id, and exposes it read-only through ConditionTemplateService. The map belongs to each instance
 * and is created in init, so init must run before any read. LimitConditionTemplateServiceMongo
 * constructs this class and calls init itself to seed its collection. Writes, name lookup and
 * getMaxId throw UnsupportedOperationException.
 */
package su.obvaza.loyalty.service.template.condition;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.service.ConditionTemplateService;

public class LimitConditionTemplateServiceImpl implements ConditionTemplateService {

  private static final Logger log = LoggerFactory.getLogger(LimitConditionTemplateServiceImpl.class);

  /**
   * Stays null until init runs, so reads before that throw NullPointerException.
   */
  private Map<String, ConditionTemplate> templates;

  @Override
  @PostConstruct
  public void init() {
    // Each call creates a fresh map, so running init again starts from an empty set and does not
    // trip the duplicate check.
    templates = new HashMap<>();
    addTemplate(ConditionTemplateCommon.getTemplate("120"));
    addTemplate(ConditionTemplateCommon.getTemplate("121"));
    addTemplate(ConditionTemplateCommon.getTemplate("122"));
    addTemplate(ConditionTemplateCommon.getTemplate("123"));
    addTemplate(ConditionTemplateCommon.getTemplate("131"));
    addTemplate(ConditionTemplateCommon.getTemplate("132"));
    addTemplate(ConditionTemplateCommon.getTemplate("137"));
    addTemplate(ConditionTemplateCommon.getTemplate("138"));
    addTemplate(ConditionTemplateCommon.getTemplate("153"));
    addTemplate(ConditionTemplateCommon.getTemplate("154"));
  }

  @Override
  public Map<String, ConditionTemplate> getTemplates() {
    HashMap<String, ConditionTemplate> activeTemplates = new HashMap<>();
    // Copies only the active templates into a new map.
    for (ConditionTemplate template : templates.values()) {
      if (template.isActive()) {
        activeTemplates.put(template.getId(), template);
      }
    }
    return activeTemplates;
  }

  @Override
  public Map<String, ConditionTemplate> getAllTemplates() {
    // Returns the live map, not a copy.
    return templates;
  }

  @Override
  public ConditionTemplate getTemplate(final String id) {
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
  public ConditionTemplate findTemplateByName(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Integer getMaxId() {
    throw new UnsupportedOperationException();
  }

  private void addTemplate(final ConditionTemplate template) {
    // Throws on an id repeated within one init run, after logging both templates.
    if (!templates.containsKey(template.getId())) {
      templates.put(template.getId(), template);
    } else {
      log.error("Duplicate condition template old: {}", templates.get(template.getId()));
      log.error("Duplicate condition template new: {}", template);
      throw new RuntimeException("Duplicate condition template ids");
    }
  }

}
