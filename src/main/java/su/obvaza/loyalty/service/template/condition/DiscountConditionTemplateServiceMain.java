/*
 * Empty subclass of TemplateServiceMain that adds no members.
 */
package su.obvaza.loyalty.service.template.condition;

public class DiscountConditionTemplateServiceMain extends TemplateServiceMain {

}
