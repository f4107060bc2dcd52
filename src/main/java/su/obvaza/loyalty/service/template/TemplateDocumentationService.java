/*
 * Builds documentation maps that pair each condition or result template of one loyalty kind with a
 * sample text made by filling that template with values from a shared TemplateFiller. Each public
 * getter builds a new engine on every call through a static init method, then hands it to
 * getResultTemplates or getConditionTemplates. Those two methods walk the engine's templates, fill
 * each one, and ask the engine to turn the filled values into a name or a description. For most
 * kinds, the init method loads a second "Main" service and copies its templates into the first
 * service's map before wrapping it. MainTab and Tab are plain holders that group templates and
 * example strings into nested tabs.
 */
package su.obvaza.loyalty.service.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.domain.template.Template;
import su.obvaza.loyalty.service.ConditionTemplateEngine;
import su.obvaza.loyalty.service.ResultTemplateEngine;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.service.template.condition.AdvertisingConditionTemplateEngine;
import su.obvaza.loyalty.service.template.condition.AdvertisingConditionTemplateServiceImpl;
import su.obvaza.loyalty.service.template.condition.AdvertisingConditionTemplateServiceMain;
import su.obvaza.loyalty.service.template.condition.BonusAutoAccrueConditionTemplateEngine;
import su.obvaza.loyalty.service.template.condition.BonusAutoAccrueConditionTemplateServiceImpl;
import su.obvaza.loyalty.service.template.condition.BonusConditionTemplateEngine;
import su.obvaza.loyalty.service.template.condition.BonusConditionTemplateServiceImpl;
import su.obvaza.loyalty.service.template.condition.BonusConditionTemplateServiceMain;
import su.obvaza.loyalty.service.template.condition.CouponGenerationConditionTemplateEngine;
import su.obvaza.loyalty.service.template.condition.CouponGenerationConditionTemplateServiceImpl;
import su.obvaza.loyalty.service.template.condition.CouponGenerationConditionTemplateServiceMain;
import su.obvaza.loyalty.service.template.condition.DiscountConditionTemplateEngine;
import su.obvaza.loyalty.service.template.condition.DiscountConditionTemplateServiceImpl;
import su.obvaza.loyalty.service.template.condition.DiscountConditionTemplateServiceMain;
import su.obvaza.loyalty.service.template.condition.LimitConditionTemplateEngine;
import su.obvaza.loyalty.service.template.condition.LimitConditionTemplateServiceImpl;
import su.obvaza.loyalty.service.template.condition.LimitConditionTemplateServiceMain;
import su.obvaza.loyalty.service.template.result.BonusAutoAccrueResultTemplateEngine;
import su.obvaza.loyalty.service.template.result.BonusAutoAccrueResultTemplateServiceImpl;
import su.obvaza.loyalty.service.template.result.BonusResultTemplateEngine;
import su.obvaza.loyalty.service.template.result.BonusResultTemplateServiceImpl;
import su.obvaza.loyalty.service.template.result.BonusResultTemplateServiceMain;
import su.obvaza.loyalty.service.template.result.CouponGenResultTemplateEngine;
import su.obvaza.loyalty.service.template.result.CouponGenResultTemplateServiceImpl;
import su.obvaza.loyalty.service.template.result.DiscountResultTemplateEngine;
import su.obvaza.loyalty.service.template.result.DiscountResultTemplateServiceImpl;
import su.obvaza.loyalty.service.template.result.DiscountResultTemplateServiceMain;
import su.obvaza.loyalty.service.template.result.LimitResultTemplateEngine;
import su.obvaza.loyalty.service.template.result.LimitResultTemplateServiceImpl;
import su.obvaza.loyalty.service.template.result.LimitResultTemplateServiceMain;

@Service
public class TemplateDocumentationService {

    /**
     * Used only to report templates whose sample text could not be produced.
     */
    private static final Logger log = LoggerFactory.getLogger(TemplateDocumentationService.class);

    /**
     * One filler instance serves every template of every kind; its fill result is the argument
     * passed to the engine for naming or describing a template.
     */
    private TemplateFiller templateFiller = new TemplateFiller();

    /**
     * Nothing is cached, so each call re-runs the service init methods and builds a new engine and
     * a new map.
     */
    public Map<ResultTemplate, String> getDiscountResultTemplates() {
        return getResultTemplates(initDiscountResultEngine());
    }

    public Map<ResultTemplate, String> getBonusResultTemplates() {
        return getResultTemplates(initBonusResultEngine());
    }

    public Map<ResultTemplate, String> getLimitResultTemplates() {
        return getResultTemplates(initLimitResultEngine());
    }

    public Map<ResultTemplate, String> getCouponGenResultTemplates() {
        return getResultTemplates(initCouponGenResultEngine());
    }

    public Map<ResultTemplate, String> getBonusAutoResultTemplates() {
        return getResultTemplates(initBonusAutoAccrueResultEngine());
    }

    /**
     * The result maps a template to its filled name. It is a HashMap, so entries come back in no
     * fixed order. Templates equal under equals collapse to one entry, and the last one put wins.
     * An engine with no templates gives an empty map, not null.
     */
    private Map<ResultTemplate, String> getResultTemplates(ResultTemplateEngine engine) {
        Map<ResultTemplate, String> templatesWithExample = new HashMap<>();
        engine.getAllTemplates().forEach(template -> {
            try {
                // fill runs first because its output is the argument to getFilledName. A
                // ClientException from either call lands in the same catch.
                templatesWithExample.put(template, engine.getFilledName(template, templateFiller.fill(template)));
            } catch (ClientException e) {
                // The log message is empty, so the exception carries all the detail. Putting an
                // empty string keeps the template listed, and one failing template does not stop
                // the rest of the loop.
                log.warn("", e);
                templatesWithExample.put(template, "");
            }
        });
        return templatesWithExample;
    }

    /**
     * Same pattern as the result getters: a new condition engine per call, then descriptions built
     * by getConditionTemplates.
     */
    public Map<ConditionTemplate, String> getDiscountConditionTemplates() {
        return getConditionTemplates(initDiscountConditionEngine());
    }

    public Map<ConditionTemplate, String> getBonusConditionTemplates() {
        return getConditionTemplates(initBonusConditionEngine());
    }

    public Map<ConditionTemplate, String> getLimitConditionTemplates() {
        return getConditionTemplates(initLimitConditionEngine());
    }

    public Map<ConditionTemplate, String> getAdvertisingConditionTemplates() {
        return getConditionTemplates(initAdvertisingConditionEngine());
    }

    public Map<ConditionTemplate, String> getCouponGenConditionTemplates() {
        return getConditionTemplates(initCouponGenerationConditionEngine());
    }

    public Map<ConditionTemplate, String> getBonusAutoConditionTemplates() {
        return getConditionTemplates(initAutoAccrueConditionEngine());
    }

    /**
     * Mirrors getResultTemplates for conditions. Templates come from getTemplates rather than
     * getAllTemplates, and the text comes from fillDescription rather than getFilledName. A
     * ClientException again gives an empty-string entry instead of ending the loop.
     */
    private Map<ConditionTemplate, String> getConditionTemplates(ConditionTemplateEngine engine) {
        Map<ConditionTemplate, String> templatesWithDescription = new HashMap<>();
        engine.getTemplates().forEach(template -> {
            try {
                // The description is built from the same filler output that a result template
                // would get for its name.
                templatesWithDescription.put(template, engine.fillDescription(template, templateFiller.fill(template)));
            } catch (ClientException e) {
                log.warn("", e);
                templatesWithDescription.put(template, "");
            }
        });
        return templatesWithDescription;
    }


    /**
     * Each service is created and init is called on it before its templates are read. Both init
     * calls come before putAll, so the merge copies templates that are already loaded.
     */
    private static ResultTemplateEngine initDiscountResultEngine() {
        var discountResultTemplateService = new DiscountResultTemplateServiceImpl();
        discountResultTemplateService.init();
        var discountResultTemplateServiceMain = new DiscountResultTemplateServiceMain();
        discountResultTemplateServiceMain.init();
        // putAll writes into the map that the Impl service's getAllTemplates returns. Where both
        // services hold the same key, the Main service's entry replaces the Impl one. The engine
        // is then built around the Impl service only.
        discountResultTemplateService.getAllTemplates().putAll(discountResultTemplateServiceMain.getAllTemplates());
        return new DiscountResultTemplateEngine(discountResultTemplateService);
    }

    private static ResultTemplateEngine initBonusResultEngine() {
        var bonusResultTemplateService = new BonusResultTemplateServiceImpl();
        bonusResultTemplateService.init();
        var bonusResultTemplateServiceMain = new BonusResultTemplateServiceMain();
        bonusResultTemplateServiceMain.init();
        // Same merge as for discounts: bonus Main templates override Impl templates with equal
        // keys.
        bonusResultTemplateService.getAllTemplates().putAll(bonusResultTemplateServiceMain.getAllTemplates());
        return new BonusResultTemplateEngine(bonusResultTemplateService);
    }

    /**
     * This kind has a single service, so there is no Main merge. The engine sees only what this
     * service's init loads.
     */
    private static ResultTemplateEngine initBonusAutoAccrueResultEngine() {
        var bonusAutoAccrueResultTemplateService = new BonusAutoAccrueResultTemplateServiceImpl();
        bonusAutoAccrueResultTemplateService.init();
        return new BonusAutoAccrueResultTemplateEngine(bonusAutoAccrueResultTemplateService);
    }

    private static ResultTemplateEngine initLimitResultEngine() {
        var limitResultTemplateService = new LimitResultTemplateServiceImpl();
        limitResultTemplateService.init();
        var limitResultTemplateServiceMain = new LimitResultTemplateServiceMain();
        limitResultTemplateServiceMain.init();
        // Limit Main templates override Impl templates that share a key.
        limitResultTemplateService.getAllTemplates().putAll(limitResultTemplateServiceMain.getAllTemplates());
        return new LimitResultTemplateEngine(limitResultTemplateService);
    }

    /**
     * Coupon generation results also use a single service with no merge.
     */
    private static ResultTemplateEngine initCouponGenResultEngine() {
        var couponGenResultTemplateService = new CouponGenResultTemplateServiceImpl();
        couponGenResultTemplateService.init();
        return new CouponGenResultTemplateEngine(couponGenResultTemplateService);
    }

    /**
     * Condition engines are built with a no-argument constructor, and their service is given
     * through setConditionTemplateService. Result engines take it in the constructor instead. The
     * setter call comes before the engine is returned and then used by getConditionTemplates.
     */
    private static ConditionTemplateEngine initDiscountConditionEngine() {
        var discountConditionTemplateService = new DiscountConditionTemplateServiceImpl();
        discountConditionTemplateService.init();
        var discountConditionTemplateServiceMain = new DiscountConditionTemplateServiceMain();
        discountConditionTemplateServiceMain.init();
        // As with results, Main entries replace Impl entries under the same key.
        discountConditionTemplateService.getAllTemplates().putAll(discountConditionTemplateServiceMain.getAllTemplates());
        var discountConditionTemplateEngine = new DiscountConditionTemplateEngine();
        discountConditionTemplateEngine.setConditionTemplateService(discountConditionTemplateService);
        return discountConditionTemplateEngine;
    }

    private static ConditionTemplateEngine initBonusConditionEngine() {
        var bonusConditionTemplateService = new BonusConditionTemplateServiceImpl();
        bonusConditionTemplateService.init();
        var bonusConditionTemplateServiceMain = new BonusConditionTemplateServiceMain();
        bonusConditionTemplateServiceMain.init();
        bonusConditionTemplateService.getAllTemplates().putAll(bonusConditionTemplateServiceMain.getAllTemplates());
        var bonusConditionTemplateEngine = new BonusConditionTemplateEngine();
        bonusConditionTemplateEngine.setConditionTemplateService(bonusConditionTemplateService);
        return bonusConditionTemplateEngine;
    }

    private static ConditionTemplateEngine initLimitConditionEngine() {
        var limitConditionTemplateService = new LimitConditionTemplateServiceImpl();
        limitConditionTemplateService.init();
        var limitConditionTemplateServiceMain = new LimitConditionTemplateServiceMain();
        limitConditionTemplateServiceMain.init();
        // The limit Main merge follows the same order: both init calls first, then putAll, then
        // the engine is wired.
        limitConditionTemplateService.getAllTemplates().putAll(limitConditionTemplateServiceMain.getAllTemplates());
        var limitConditionTemplateEngine = new LimitConditionTemplateEngine();
        limitConditionTemplateEngine.setConditionTemplateService(limitConditionTemplateService);
        return limitConditionTemplateEngine;
    }

    private static ConditionTemplateEngine initAdvertisingConditionEngine() {
        var advertisingConditionTemplateService = new AdvertisingConditionTemplateServiceImpl();
        advertisingConditionTemplateService.init();
        var advertisingConditionTemplateServiceMain = new AdvertisingConditionTemplateServiceMain();
        advertisingConditionTemplateServiceMain.init();
        // Advertising conditions are merged the same way; only the Impl service is handed to the
        // engine.
        advertisingConditionTemplateService.getAllTemplates().putAll(advertisingConditionTemplateServiceMain.getAllTemplates());
        var advertisingConditionTemplateEngine = new AdvertisingConditionTemplateEngine();
        advertisingConditionTemplateEngine.setConditionTemplateService(advertisingConditionTemplateService);
        return advertisingConditionTemplateEngine;
    }

    private static ConditionTemplateEngine initCouponGenerationConditionEngine() {
        var couponGenerationConditionTemplateService = new CouponGenerationConditionTemplateServiceImpl();
        couponGenerationConditionTemplateService.init();
        var couponGenerationConditionTemplateServiceMain = new CouponGenerationConditionTemplateServiceMain();
        couponGenerationConditionTemplateServiceMain.init();
        // Coupon generation conditions merge their Main templates into the Impl map before the
        // engine is wired.
        couponGenerationConditionTemplateService.getAllTemplates().putAll(couponGenerationConditionTemplateServiceMain.getAllTemplates());
        var couponGenerationConditionTemplateEngine = new CouponGenerationConditionTemplateEngine();
        couponGenerationConditionTemplateEngine.setConditionTemplateService(couponGenerationConditionTemplateService);
        return couponGenerationConditionTemplateEngine;
    }

    /**
     * Auto-accrue conditions use a single service and no merge, like the auto-accrue results.
     */
    private static ConditionTemplateEngine initAutoAccrueConditionEngine() {
        var bonusAutoAccrueConditionTemplateService = new BonusAutoAccrueConditionTemplateServiceImpl();
        bonusAutoAccrueConditionTemplateService.init();
        var bonusAutoAccrueConditionTemplateEngine = new BonusAutoAccrueConditionTemplateEngine();
        bonusAutoAccrueConditionTemplateEngine.setConditionTemplateService(bonusAutoAccrueConditionTemplateService);
        return bonusAutoAccrueConditionTemplateEngine;
    }


    /**
     * Top-level tab with an id, a display name and an ordered list of child tabs.
     */
    public static class MainTab {

        private String id;
        private String name;
        private List<Tab> tabs;

        /**
         * The child list stays null until addTab or setTabs is called, so getTabs can return null.
         */
        public MainTab(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<Tab> getTabs() {
            return tabs;
        }

        public void setTabs(List<Tab> tabs) {
            this.tabs = tabs;
        }

        /**
         * The list is created on the first addTab. After setTabs, new tabs are appended to the
         * list that was passed in. If setTabs was given null, a new list is created again.
         */
        public void addTab(Tab tab) {
            if (tabs == null) {
                tabs = new ArrayList<>();
            }
            tabs.add(tab);
        }
    }

    /**
     * A single tab holding a list of templates and a map of example strings keyed by id.
     */
    public static class Tab {

        private String id;
        private String name;
        /**
         * Because of the wildcard, this field can hold a list of condition templates or a list of
         * result templates. Code reading it through getTemplates cannot add elements other than
         * null.
         */
        private List<? extends Template> templates;
        private Map<String, String> examples;

        /**
         * The one-argument constructor leaves name null.
         */
        public Tab(String id) {
            this.id = id;
        }

        public Tab(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<? extends Template> getTemplates() {
            return templates;
        }

        public void setTemplates(List<? extends Template> templates) {
            this.templates = templates;
        }

        public Map<String, String> getExamples() {
            return examples;
        }

        public void setExamples(Map<String, String> examples) {
            this.examples = examples;
        }

        /**
         * The map is created on first use. A repeated id replaces the earlier example. After
         * setExamples, new entries go into the map that was passed in.
         */
        public void addExample(String id, String example) {
            if (examples == null) {
                examples = new HashMap<>();
            }
            examples.put(id, example);
        }
    }
}
