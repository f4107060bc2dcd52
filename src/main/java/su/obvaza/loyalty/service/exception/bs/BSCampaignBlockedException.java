/*
 * Service exception for a campaign blocked by a composite campaign; the no-argument constructor
 * supplies that default message, and the others forward message and cause.
 */
package su.obvaza.loyalty.service.exception.bs;

import su.obvaza.loyalty.service.ServiceLoyaltyException;

public class BSCampaignBlockedException extends ServiceLoyaltyException {

    private final static String MESSAGE = "Campaign is blocked by composite campaign";

    public BSCampaignBlockedException() {
        super(MESSAGE);
    }

    /**
     * The given message fully replaces the default one.
     */
    public BSCampaignBlockedException(String message) {
        super(message);
    }

    public BSCampaignBlockedException(String message, Throwable cause) {
        super(message, cause);
    }

}
