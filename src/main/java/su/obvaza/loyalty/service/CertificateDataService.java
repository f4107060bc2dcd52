package su.obvaza.loyalty.service;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import su.obvaza.loyalty.domain.Certificate;
import su.obvaza.loyalty.domain.cards.bonuses.Asset;
import su.obvaza.loyalty.domain.cards.bonuses.AssetExtended;
import su.obvaza.loyalty.domain.cards.bonuses.BonusCard;

/**
 * Certificate server: certificates and their assets.
 */
public interface CertificateDataService {

    /**
     * True when the server can be reached; never throws.
     */
    Boolean isAccessServer();

    /**
     * True when the configured credentials are accepted by the server; never throws.
     */
    Boolean isAuthentication();

    /**
     * Creates a certificate.
     */
    void postCertificate(BonusCard certificate) throws ServiceLoyaltyException;

    /**
     * Certificates whose numbers lie in the range.
     */
    List<Certificate> getCertificates(BigDecimal rangeFrom, BigDecimal rangeTo) throws ServiceLoyaltyException;

    /**
     * Looks up one certificate by its code, while getCertificates selects by a numeric BigDecimal
     * range. Paging differs between the two asset queries here: getExtendedAssets and
     * getExtendedAssetsByDates both take a page number and size, whereas
     * BonusDataService.getExtendedAssetsByDates takes an offset and limit. Keep the two interfaces
     * apart when switching a caller between them.
     */
    Certificate getCertificate(String certificateCode) throws ServiceLoyaltyException;

    /**
     * Assets of a certificate, one page.
     */
    List<AssetExtended> getExtendedAssets(String cardNumber, int pageNumber, int pageSize) throws ServiceLoyaltyException;

    /**
     * Assets of one transaction session.
     */
    List<AssetExtended> getAssetTransactions(String sessionId) throws ServiceLoyaltyException;

    /**
     * Cancels the assets of a transaction session.
     */
    void cancelAsset(String sessionId, String transactionReason) throws ServiceLoyaltyException;

    /**
     * Applies an asset to a certificate.
     */
    void applyAsset(Asset asset, Boolean nonConfirm, Boolean cancelOthers, String transactionReason) throws ServiceLoyaltyException;

    /**
     * Updates the certificate with the given number.
     */
    void putCertificate(String number, BonusCard card, Boolean forceBindAccount) throws ServiceLoyaltyException;

    /**
     * True when the server runs in the full mode.
     */
    boolean isServerCorrectMode() throws ServiceLoyaltyException;

    /**
     * Assets of a certificate within the dates.
     */
    List<AssetExtended> getExtendedAssetsByDates(String cardNumber, LocalDate fromDate, LocalDate toDate, int pageNumber, int pageSize)
            throws ServiceLoyaltyException;
}
