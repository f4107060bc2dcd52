/*
 * Subclass of TemplateServiceMain that declares no members of its own.
 */
package su.obvaza.loyalty.service.template.condition;

public class CouponGenerationConditionTemplateServiceMain extends TemplateServiceMain {

}
