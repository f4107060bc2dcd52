/*
 * Converts a CsUser and its CsRights into a LoyaltyUser with three parts: loyalty roles looked up
 * through LoyaltyService, visible rights sections, and permission role ids. Rights sections come
 * from getSection. If none of seven specific view flags is set, they are copied instead from a
 * default user document kept in the Mongo collection "defuser". That document is created with
 * every RightsSection the first time it is missing. convert is the entry point that calls the
 * other three builders; it rejects a CsUser whose rights are null with IllegalArgumentException.
 */
package su.obvaza.loyalty.service.impl;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

import su.obvaza.loyalty.domain.CsRights;
import su.obvaza.loyalty.domain.CsUser;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.LoyaltyUserRole;
import su.obvaza.loyalty.domain.RightsSection;
import su.obvaza.loyalty.service.LoyaltyService;

@Component
@Scope(value = SCOPE_SINGLETON)
public class CsUserConvertor {
    private static final Logger log = LoggerFactory.getLogger(CsUserConvertor.class);
    private final LoyaltyService loyaltyService;
    private final MongoTemplate mongoTemplate;

    @Autowired
    public CsUserConvertor(LoyaltyService loyaltyService, MongoTemplate mongoTemplate) {
        this.loyaltyService = loyaltyService;
        this.mongoTemplate = mongoTemplate;
    }

    /**
     * Each constant carries the role name passed to LoyaltyService.getRole when getRoles builds
     * the role list.
     */
    public enum Roles {
        CREATOR_ROLE("creatorRole"),
        APPROVER_ROLE("approverRole");

        private String value;

        @ConstructorProperties({"value"})
        Roles(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Adds at most two roles, approver first and creator second. A null loyaltySystem flag counts
     * as false through BooleanUtils.isTrue. Example: commitLoyalty true, manageLoyalty false,
     * loyaltySystem null gives a list holding only the approver role.
     */
    public List<LoyaltyUserRole> getRoles(CsRights rights) {
        List<LoyaltyUserRole> loyaltyUserRoles = new ArrayList<>();
        // the loyalty system right grants both approver and creator roles
        if (rights.isCommitLoyalty() || BooleanUtils.isTrue(rights.isLoyaltySystem())) {
            loyaltyUserRoles.add(loyaltyService.getRole(Roles.APPROVER_ROLE.getValue()));
        }
        if (rights.isManageLoyalty() || BooleanUtils.isTrue(rights.isLoyaltySystem())) {
            loyaltyUserRoles.add(loyaltyService.getRole(Roles.CREATOR_ROLE.getValue()));
        }
        return loyaltyUserRoles;
    }

    public LoyaltyUser convert(CsUser csUser) {
        CsRights csRights = csUser.getRights();
        // The rights are read into csRights before this check but only used inside it; null rights
        // go to the else branch and throw.
        if (csUser.getRights() != null) {
            List<LoyaltyUserRole> loyaltyUserRoleList = getRoles(csRights);
            List<RightsSection> userSection = new ArrayList<>();
            // Only these seven flags decide the branch, and only when all are null, not false. Any
            // explicit false switches to getSection. Example: all seven null with telegramView
            // true still yields the default user's sections, so the telegram flag has no effect
            // here.
            if (csRights.isDiscountsView() == null && csRights.isAccruedOfBonusesView() == null
                    && csRights.isCancellationOfBonusesView() == null
                    && csRights.isAdvertisingView() == null
                    && csRights.isCardsView() == null
                    && csRights.isCertificatesView() == null
                    && csRights.isAdministrationView() == null) {
                // Copies the default user's sections into the new list instead of reusing that
                // user's list object.
                userSection.addAll(getDefaultUser().getRightsSectionsUser());
            } else {
                userSection = getSection(csRights);
            }
            // The CS user name serves as both uid and userName.
            LoyaltyUser loyaltyUser = LoyaltyUser.builder()
                    .uid(csUser.getUserName())
                    .userName(csUser.getUserName())
                    .password(csUser.getPassword())
                    .roles(loyaltyUserRoleList)
                    .build();
            loyaltyUser.setRightsSectionsUser(userSection);
            // The id set is copied into a list; its order follows HashSet iteration and is not
            // fixed.
            loyaltyUser.setPermissionRoles(new ArrayList<>(getRoleIDForCsRole(csRights)));

            log.info("User: {} converted with roles {}", loyaltyUser.getUserName(), loyaltyUser.getRoles());
            return loyaltyUser;
        } else {
            throw new IllegalArgumentException("CsRights must not be null");
        }
    }

    /**
     * Sections are added in a fixed order. Most flags need an explicit true, but delivery and NPS
     * are added unless explicitly false, so null enables them. Example: all flags null gives
     * [DELIVERY, NPS].
     */
    public List<RightsSection> getSection(CsRights csRights) {
        List<RightsSection> section = new ArrayList<>();
        if (BooleanUtils.isTrue(csRights.isDiscountsView())) {
            section.add(RightsSection.DISCOUNT);
        }
        if (BooleanUtils.isTrue(csRights.isAccruedOfBonusesView())) {
            section.add(RightsSection.BONUS);
        }
        if (BooleanUtils.isTrue(csRights.isCancellationOfBonusesView())) {
            section.add(RightsSection.LIMIT);
        }
        if (BooleanUtils.isTrue(csRights.isAdvertisingView())) {
            section.add(RightsSection.ADVERT);
        }
        if (BooleanUtils.isTrue(csRights.isViewCoupons())) {
            section.add(RightsSection.COUPON);
        }
        if (BooleanUtils.isTrue(csRights.isCardsView())) {
            section.add(RightsSection.CARD);
        }
        if (BooleanUtils.isTrue(csRights.isCertificatesView())) {
            section.add(RightsSection.CERTIFICATE);
        }
        if (BooleanUtils.isTrue(csRights.isViewPeriodicChargingOfBonuses())) {
            section.add(RightsSection.BONUS_AUTO_ACCRUE);
        }
        if (BooleanUtils.isTrue(csRights.isAdministrationView())) {
            section.add(RightsSection.ADMIN);
        }
        if (BooleanUtils.isTrue(csRights.isTelegramView())) {
            section.add(RightsSection.TELEGRAM);
        }
        if (BooleanUtils.isTrue(csRights.isLoyaltyCheckerView())) {
            section.add(RightsSection.LOYALTY_CHECKER);
        }
        if (BooleanUtils.isNotFalse(csRights.isDeliveryView())) {
            section.add(RightsSection.DELIVERY);
        }
        if (BooleanUtils.isNotFalse(csRights.getLoyaltyNpsView())) {
            section.add(RightsSection.NPS);
        }
        return section;
    }

    /**
     * Maps each flag that is explicitly true to a fixed string id; null or false flags add
     * nothing, and the set keeps each id once. Example: cardView true and loyaltySystem true give
     * {"60", "10"}.
     */
    public Set<String> getRoleIDForCsRole(CsRights csRights) {
        Set<String> ids = new HashSet<>();
        if (BooleanUtils.isTrue(csRights.isCardManagement())) {
            ids.add("50");
        }
        if (BooleanUtils.isTrue(csRights.isCardView())) {
            ids.add("60");
        }
        if (BooleanUtils.isTrue(csRights.isClientManagement())) {
            ids.add("70");
        }
        if (BooleanUtils.isTrue(csRights.isClientView())) {
            ids.add("80");
        }
        if (BooleanUtils.isTrue(csRights.isCardGroupManagement())) {
            ids.add("90");
        }
        if (BooleanUtils.isTrue(csRights.isCardGroupView())) {
            ids.add("100");
        }
        if (BooleanUtils.isTrue(csRights.isSeniorOperatorKTS())) {
            ids.add("20");
        }
        if (BooleanUtils.isTrue(csRights.isOperatorKTS())) {
            ids.add("30");
        }
        if (BooleanUtils.isTrue(csRights.isLoyaltyOperator())) {
            ids.add("40");
        }
        if (BooleanUtils.isTrue(csRights.isBonusCardManagement())) {
            ids.add("110");
        }
        if (BooleanUtils.isTrue(csRights.isBonusCardView())) {
            ids.add("120");
        }
        if (BooleanUtils.isTrue(csRights.isCertificateGroupManagement())) {
            ids.add("130");
        }
        if (BooleanUtils.isTrue(csRights.isCertificateGroupView())) {
            ids.add("140");
        }
        if (BooleanUtils.isTrue(csRights.isBonusCertificateManagement())) {
            ids.add("150");
        }
        if (BooleanUtils.isTrue(csRights.isLoyaltySystem())) {
            ids.add("10");
        }
        if (BooleanUtils.isTrue(csRights.getOrganizationManagement())) {
            ids.add("160");
        }
        if (BooleanUtils.isTrue(csRights.getOrganizationView())) {
            ids.add("170");
        }
        if (BooleanUtils.isTrue(csRights.isCouponsControl())) {
            ids.add("180");
        }
        return ids;
    }

    private LoyaltyUser getDefaultUser() {
        // Matches userName "defuser" in a collection that is itself named "defuser"; the save
        // below writes to the same collection.
        Query query = Query.query(Criteria.where("userName").is("defuser"));
        LoyaltyUser user = mongoTemplate.findOne(query, LoyaltyUser.class, "defuser");
        // When no document exists, one is built with all RightsSection values and saved, so later
        // calls read the stored document instead of building a new one.
        if (user == null) {
            user = new LoyaltyUser();
            user.setRightsSectionsUser(Arrays.asList(RightsSection.values()));
            user.setUserName("defuser");
            mongoTemplate.save(user, "defuser");
        }
        return user;
    }
}
