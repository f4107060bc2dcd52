package su.obvaza.loyalty.service.exeptions;

import su.obvaza.loyalty.service.exeptions.LoyaltyException;

/**
 * Thrown when discounts cannot be unloaded; both language texts go to LoyaltyException.
 */
public class UnloadDiscountException extends LoyaltyException {

    /**
     * Discount unload exception
     *
     * @param messageEn  message text (English lang)
     * @param messageRu  message text (Russian lang)
     * @param cause message cause
     */
    public UnloadDiscountException(String messageEn, String messageRu, Throwable cause) {
        super(messageEn, messageRu, cause);
    }

    /**
     * Use this form when there is no underlying exception to attach.
     */
    public UnloadDiscountException(String messageEn, String messageRu) {
        super(messageEn, messageRu);
    }

}
