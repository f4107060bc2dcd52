/*
 * Counter template builder whose addQualifier actually stores qualifiers on the template; obtain
 * it through this class's getInstance().
 */
package su.obvaza.loyalty.service.template.counter;

import su.obvaza.loyalty.domain.Qualifiers;

public class DiscountCounterTemplateBuilder extends CounterTemplateBuilder {

    @Override
    public CounterTemplateBuilder addQualifier(Qualifiers qualifier) {
        this.currentCounterTemplate.addQualifier(qualifier);
        return super.addQualifier(qualifier);
    }

    /**
     * Hides the base no-argument factory only; getInstance(id, name) still builds a plain base
     * builder.
     */
    public static CounterTemplateBuilder getInstance() {
        return new DiscountCounterTemplateBuilder();
    }
}
