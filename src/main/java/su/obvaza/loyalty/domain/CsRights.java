/*
 * Holds a cash-server user's rights as they arrive in JSON. The two primitive flags for approving
 * and editing campaigns read as false when absent, while every section flag is a Boolean that
 * stays null when absent. Values come in through the Lombok setters generated for every field, and
 * unknown properties are skipped. Section flags are read through hand-written accessors, named isX
 * for most and getX for the last three, each returning the field unchanged, so a caller that
 * unboxes one into a boolean gets a NullPointerException for a right the server did not send.
 */
package su.obvaza.loyalty.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Права пользователя кассового сервера. Флаги разделов - Boolean: null означает, что право
 * сервером не передано (для {@code new CsRights()} все такие флаги null).
 */
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class CsRights {

    /** Утверждение акций. */
    @Getter
    private boolean commitLoyalty;
    /** Создание и редактирование акций. */
    @Getter
    private boolean manageLoyalty;
    /**
     * From here on the flags are Boolean rather than boolean, so a right missing from the JSON can
     * be told apart from one sent as false.
     */
    private Boolean loyaltySystem;
    private Boolean discountsView;
    private Boolean accruedOfBonusesView;
    private Boolean cancellationOfBonusesView;
    private Boolean advertisingView;
    private Boolean viewCoupons;
    private Boolean cardsView;
    private Boolean certificatesView;
    private Boolean viewPeriodicChargingOfBonuses;
    private Boolean administrationView;
    private Boolean telegramView;
    private Boolean loyaltyCheckerView;
    private Boolean deliveryView;
    private Boolean cardManagement;
    private Boolean cardView;
    private Boolean clientManagement;
    private Boolean clientView;
    private Boolean cardGroupManagement;
    private Boolean cardGroupView;
    private Boolean seniorOperatorKTS;
    private Boolean operatorKTS;
    private Boolean loyaltyOperator;
    private Boolean bonusCardManagement;
    private Boolean bonusCardView;
    private Boolean certificateGroupManagement;
    private Boolean certificateGroupView;
    private Boolean bonusCertificateManagement;
    private Boolean couponsControl;
    private Boolean loyaltyNpsView;
    private Boolean organizationManagement;
    private Boolean organizationView;

    /**
     * Returns the stored Boolean with no default applied; callers must handle null before using it
     * in a condition.
     */
    public Boolean isLoyaltySystem() {
        return loyaltySystem;
    }

    public Boolean isDiscountsView() {
        return discountsView;
    }

    public Boolean isAccruedOfBonusesView() {
        return accruedOfBonusesView;
    }

    public Boolean isCancellationOfBonusesView() {
        return cancellationOfBonusesView;
    }

    public Boolean isAdvertisingView() {
        return advertisingView;
    }

    public Boolean isViewCoupons() {
        return viewCoupons;
    }

    public Boolean isCardsView() {
        return cardsView;
    }

    public Boolean isCertificatesView() {
        return certificatesView;
    }

    public Boolean isViewPeriodicChargingOfBonuses() {
        return viewPeriodicChargingOfBonuses;
    }

    public Boolean isAdministrationView() {
        return administrationView;
    }

    public Boolean isTelegramView() {
        return telegramView;
    }

    public Boolean isLoyaltyCheckerView() {
        return loyaltyCheckerView;
    }

    public Boolean isDeliveryView() {
        return deliveryView;
    }

    public Boolean isCardManagement() {
        return cardManagement;
    }

    public Boolean isCardView() {
        return cardView;
    }

    public Boolean isClientManagement() {
        return clientManagement;
    }

    public Boolean isClientView() {
        return clientView;
    }

    public Boolean isCardGroupManagement() {
        return cardGroupManagement;
    }

    public Boolean isCardGroupView() {
        return cardGroupView;
    }

    public Boolean isSeniorOperatorKTS() {
        return seniorOperatorKTS;
    }

    public Boolean isOperatorKTS() {
        return operatorKTS;
    }

    public Boolean isLoyaltyOperator() {
        return loyaltyOperator;
    }

    public Boolean isBonusCardManagement() {
        return bonusCardManagement;
    }

    public Boolean isBonusCardView() {
        return bonusCardView;
    }

    public Boolean isCertificateGroupManagement() {
        return certificateGroupManagement;
    }

    public Boolean isCertificateGroupView() {
        return certificateGroupView;
    }

    public Boolean isBonusCertificateManagement() {
        return bonusCertificateManagement;
    }

    public Boolean isCouponsControl() {
        return couponsControl;
    }

    /**
     * Uses the get prefix instead of is, unlike the accessors above; both forms return the stored
     * Boolean as it is.
     */
    public Boolean getLoyaltyNpsView() {
        return loyaltyNpsView;
    }

    public Boolean getOrganizationManagement() {
        return organizationManagement;
    }

    public Boolean getOrganizationView() {
        return organizationView;
    }
}
