package su.obvaza.loyalty.service.template.result;

import java.util.HashMap;
import java.util.Map;

import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.service.ResultTemplateService;

/**
 * In-memory discount result templates: the set built by DiscountResultTemplateServiceMain. It
 * seeds the discountResultTemplate collection and backs the documentation engine.
 */
public class DiscountResultTemplateServiceImpl implements ResultTemplateService {

    /**
     * Keyed by template id; null until init runs.
     */
    private Map<String, ResultTemplate> templates;

    /**
     * Must run before any other method, since templates stays null until then. Calling it again
     * discards anything added through save and rebuilds the built-in set.
     */
    public void init() {
        DiscountResultTemplateServiceMain main = new DiscountResultTemplateServiceMain();
        main.init();
        // Copied into a map of its own, so save and remove here do not change the Main registry.
        templates = new HashMap<>(main.getAllTemplates());
    }

    @Override
    public Map<String, ResultTemplate> getTemplates() {
        // Only active templates, in a new map.
        Map<String, ResultTemplate> activeTemplates = new HashMap<>();
        // Reads the live map, so templates added through save or merged from outside are filtered
        // as well.
        for (ResultTemplate template : templates.values()) {
            if (template.isActive()) {
                activeTemplates.put(template.getId(), template);
            }
        }
        return activeTemplates;
    }

    @Override
    public Map<String, ResultTemplate> getAllTemplates() {
        // The live map, not a copy: TemplateDocumentationService merges templates into it.
        return templates;
    }

    @Override
    public ResultTemplate getTemplate(String id) {
        // Returns inactive templates too, unlike getTemplates; null for an unknown id.
        return templates.get(id);
    }

    @Override
    public ResultTemplate save(ResultTemplate template) {
        // Replaces a template with the same id and returns the one previously stored, or null.
        return templates.put(template.getId(), template);
    }

    @Override
    public void remove(ResultTemplate template) {
        // Nothing happens when no template has this id.
        templates.remove(template.getId());
    }

    @Override
    public Map<String, ResultTemplate> getCompositeTemplates() {
        // No composite templates are registered here.
        return new HashMap<>();
    }

    @Override
    public String getMaxId() {
        // Always null: no ids are generated here.
        return null;
    }
}
