/*
 * Subtype of LoyaltyException that passes its English and Russian messages straight to the base
 * constructor.
 */
package su.obvaza.loyalty.service.exeptions;

import su.obvaza.loyalty.service.exeptions.LoyaltyException;

public class ChangeStateCatalogException extends LoyaltyException {

    public ChangeStateCatalogException(String messageEn, String messageRu) {
        super(messageEn, messageRu);
    }

}
