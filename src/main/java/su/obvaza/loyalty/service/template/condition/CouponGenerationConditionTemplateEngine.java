/*
 * Spring service that runs the shared condition-template engine logic against the coupon
 * generation template store. It gets the store by injection into a field, and the store can also
 * be replaced through a setter.
 */
package su.obvaza.loyalty.service.template.condition;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.service.ConditionTemplateService;

@Service
public class CouponGenerationConditionTemplateEngine extends ConditionTemplateEngineBase {

	@Autowired
	private ConditionTemplateService couponGenerationConditionTemplateServiceMongo;

	@Override
	public ConditionTemplateService getConditionTemplateService() {
		return couponGenerationConditionTemplateServiceMongo;
	}

	/**
	 * Replaces the injected service, so every later lookup by this engine uses the store passed
	 * in.
	 */
	public void setConditionTemplateService(ConditionTemplateService conditionTemplateService) {
		this.couponGenerationConditionTemplateServiceMongo = conditionTemplateService;
	}

}
