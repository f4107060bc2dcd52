package su.obvaza.loyalty.vpos.service;

import su.obvaza.loyalty.commoncore.exception.CommonLoyaltyException;
import su.obvaza.loyalty.service.impl.ReplaceDiscountSystemCommand;

/**
 * Exchange with the VPos terminal.
 */
public interface VPosDataService {

    /**
     * Sends the discount system to the terminal. REST errors come out unchecked as
     * ServiceLoyaltyRestException, any other failure as CommonLoyaltyException.
     */
    void sendDiscount(ReplaceDiscountSystemCommand command) throws CommonLoyaltyException;
}
