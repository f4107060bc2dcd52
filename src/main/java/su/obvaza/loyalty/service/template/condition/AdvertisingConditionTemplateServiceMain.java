/*
 * Advertising condition variant of TemplateServiceMain, with no members of its own.
 */
package su.obvaza.loyalty.service.template.condition;

public class AdvertisingConditionTemplateServiceMain extends TemplateServiceMain {
}
