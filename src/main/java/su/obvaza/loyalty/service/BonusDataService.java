package su.obvaza.loyalty.service;

import java.time.LocalDate;
import java.util.List;

import su.obvaza.loyalty.domain.cards.bonuses.Account;
import su.obvaza.loyalty.domain.cards.bonuses.AccountExtended;
import su.obvaza.loyalty.domain.cards.bonuses.Asset;
import su.obvaza.loyalty.domain.cards.bonuses.AssetExtended;
import su.obvaza.loyalty.domain.cards.bonuses.BonusCard;
import su.obvaza.loyalty.domain.cards.bonuses.BonusCardExtended;

/**
 * Bonus server: bonus cards, accounts and their assets.
 */
public interface BonusDataService {

    /**
     * True when the server runs in the full mode.
     */
    boolean isServerCorrectMode() throws ServiceLoyaltyException;

    /**
     * True when the configured credentials are accepted by the server.
     */
    boolean isAuthorized() throws ServiceLoyaltyException;

    /**
     * True when the server can be reached; never throws.
     */
    Boolean isAccessServer();

    /**
     * Assets of a card, one page.
     */
    List<AssetExtended> getExtendedAssets(String cardNumber, int pageNumber, int pageSize) throws ServiceLoyaltyException;

    /**
     * Assets of a card within the dates.
     */
    List<AssetExtended> getExtendedAssetsByDates(String cardNumber, LocalDate fromDate, LocalDate toDate, int offset, int limit)
            throws ServiceLoyaltyException;

    /**
     * Assets of one transaction session.
     */
    List<AssetExtended> getAssetTransactions(String sessionId) throws ServiceLoyaltyException;

    /**
     * Cancels the assets of a transaction session.
     */
    void cancelAsset(String sessionId, String transactionReason) throws ServiceLoyaltyException;

    /**
     * Applies an asset to a card or account.
     */
    void applyAsset(Asset asset, Boolean nonConfirm, Boolean cancelOthers, String transactionReason) throws ServiceLoyaltyException;

    /**
     * Boxed result: unboxing it into a boolean throws NullPointerException if null comes back.
     */
    Boolean isContainsBonusCard(String cardNumber) throws ServiceLoyaltyException;

    /**
     * Returns the extended card, while putBonusCard and postBonusCard take the plain BonusCard.
     */
    BonusCardExtended getBonusCard(String cardNumber) throws ServiceLoyaltyException;

    /**
     * Updates the card with the given number.
     */
    void putBonusCard(String number, BonusCard card, Boolean forceBindAccount) throws ServiceLoyaltyException;

    /**
     * Creates a card.
     */
    void postBonusCard(BonusCard card) throws ServiceLoyaltyException;

    /**
     * Boxed result, like isContainsBonusCard; a null unboxed into a boolean throws
     * NullPointerException.
     */
    Boolean isContainsAccount(String accountNumber) throws ServiceLoyaltyException;

    /**
     * Both flags are boxed, so null can be passed; an implementation that unboxes one will throw
     * NullPointerException.
     */
    AccountExtended getAccount(String accountNumber, Boolean withCards, Boolean withoutBalance) throws ServiceLoyaltyException;

    /**
     * Creates an account.
     */
    void postAccount(Account account) throws ServiceLoyaltyException;
}
