/*
 * Final unload step: only after the unload was marked successful in the shared UnloadContext does
 * it store the encoded discount for the shop and clear the campaigns' meta info.
 */
package su.obvaza.loyalty.service.impl.unload.chains;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import su.obvaza.loyalty.service.discountscheme.CSDiscountSchemeFactory;
import su.obvaza.loyalty.service.impl.rest.api.model.ShopInfoDto;
import su.obvaza.loyalty.service.impl.unload.UnloadChain;
import su.obvaza.loyalty.service.impl.unload.UnloadContext;

@Component
public class SaveToDbChain implements UnloadChain {

    @Autowired
    private CSDiscountSchemeFactory discountSchemaFactory;

    @Override
    public boolean execute(final UnloadContext context) {
        boolean result = false;
        // An earlier unload step sets this flag. When it is false, nothing is stored or deleted
        // and the chain reports false.
        if (context.isUnloadSuccessfully()) {
            final ShopInfoDto shop = context.getShop();
            discountSchemaFactory.getDiscountBuilder().getUnloader().save(shop.getId(), context.getEncodedDiscount());
            context.getCampaignMetaInfoService().deleteCampaignsMetaInfo(context.getCampaigns());
            result = true;
        }
        return result;
    }
}
