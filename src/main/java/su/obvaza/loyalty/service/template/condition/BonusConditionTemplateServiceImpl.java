/*
 * Keeps an in-memory, read-only registry of condition templates, keyed by template id. init fills
 * the registry from ConditionTemplateCommon.getTemplate for a fixed list of ids, and every lookup
 * depends on it having run first. getTemplates and getTemplate read that map. Every call that
 * would change or search the store beyond an id lookup throws UnsupportedOperationException.
 */
package su.obvaza.loyalty.service.template.condition;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.service.ConditionTemplateService;

/**
 * Cодержит настройки для построения выражений условий из шаблонов.
 */
public class BonusConditionTemplateServiceImpl implements ConditionTemplateService {

	private static final Logger log = LoggerFactory.getLogger(BonusConditionTemplateServiceImpl.class);

	/**
	 * Stays null until init runs, so every lookup before init fails with a NullPointerException.
	 */
	private Map<String, ConditionTemplate> templates;

	@PostConstruct
	@Override
	public void init() {
		// A fresh map on each init call, so calling init again rebuilds the registry rather than
		// adding duplicates to it.
		templates = new HashMap<String, ConditionTemplate>();
		// Each id is added through addTemplate, so the same id listed twice stops init with a
		// RuntimeException.
		addTemplate(ConditionTemplateCommon.getTemplate("120"));
		addTemplate(ConditionTemplateCommon.getTemplate("121"));
		addTemplate(ConditionTemplateCommon.getTemplate("122"));
		addTemplate(ConditionTemplateCommon.getTemplate("123"));
		addTemplate(ConditionTemplateCommon.getTemplate("131"));
		addTemplate(ConditionTemplateCommon.getTemplate("132"));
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
		addTemplate(ConditionTemplateCommon.getTemplate("153"));
		addTemplate(ConditionTemplateCommon.getTemplate("154"));
		addTemplate(ConditionTemplateCommon.getTemplate("155"));
	}

	@Override
	public Map<String, ConditionTemplate> getTemplates() {
		// Builds a new map on every call holding only templates whose isActive is true, keyed by
		// their own getId.
		HashMap<String, ConditionTemplate> activeTemplates = new HashMap<String, ConditionTemplate>();
		for (ConditionTemplate template : templates.values()) {
			if (template.isActive()) {
				activeTemplates.put(template.getId(), template);
			}
		}
		return activeTemplates;
	}

	@Override
	public Map<String, ConditionTemplate> getAllTemplates() {
		// Returns the registry map itself, not a copy, so a caller's changes show up in later
		// lookups.
		return templates;
	}

	@Override
	public ConditionTemplate getTemplate(String id) {
		return templates.get(id);
	}

	@Override
	public ConditionTemplate save(ConditionTemplate template) {
		// Writes are refused because the registry is built only in code by init.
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
	 * Add template to service.
	 * 
	 * @param template
	 *            to add
	 */
	private void addTemplate(ConditionTemplate template) {
		// The key is the template's own id, so a second template with an id already present is
		// rejected instead of overwriting the first.
		if (!templates.containsKey(template.getId())) {
			templates.put(template.getId(), template);
		} else {
			// Both the kept and the rejected template are logged before init is aborted.
			log.error("Duplicate condition template old: {}", templates.get(template.getId()));
			log.error("Duplicate condition template new: {}", template);
			throw new RuntimeException("Duplicate condition template ids");
		}
	}
}
