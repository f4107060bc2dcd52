/*
 * Configures DiscountSchemeFactory for the demo VPos path. Groups come from the injected
 * VposLoyaltySchemeBuilder, while the DiscountSchemeSingleShop scheme and the
 * SingleUnloadToVposExecutor are fetched from beanFactory on each call.
 */
package su.obvaza.loyalty.service.discountscheme;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.service.impl.unload.SingleUnloadToVposExecutor;

@Service
public class VPosDiscountSchemeFactory extends DiscountSchemeFactory {

  @Autowired
  private VposLoyaltySchemeBuilder builder;

  @Override
  protected BaseLoyaltySchemeBuilder getBuilder() {
    return builder;
  }

  @Override
  protected DiscountScheme getCurrentDiscountSheme() {
    return beanFactory.getBean(DiscountSchemeSingleShop.class);
  }

  @Override
  protected SingleUnloadToVposExecutor getCurrentUnloadExecutor() {
    return beanFactory.getBean(SingleUnloadToVposExecutor.class);
  }
}
