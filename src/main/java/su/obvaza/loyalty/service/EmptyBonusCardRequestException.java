package su.obvaza.loyalty.service;

/**
 * Thrown when a request to the bonus or coupon server lacks the card or coupon number.
 */
public class EmptyBonusCardRequestException extends ServiceLoyaltyException {

    /**
     * Extends ServiceLoyaltyException, so existing catch blocks for it also catch this one.
     */
    public EmptyBonusCardRequestException(String message) {
        super(message);
    }
}
