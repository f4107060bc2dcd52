/*
 * Checks how RestCampaignDataService.authorize turns a login into a LoyaltyUser. The cases are the
 * configured service account, the manager and operator users of the cash server, and a wrong
 * password. The last test calls CsUserConvertor directly with hand-made CsRights to show the
 * fallback when no view flag is set. Role names and sections are compared as ordered lists.
 * Permission codes are compared as sets, so only their membership counts.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.CsRights;
import su.obvaza.loyalty.domain.CsUser;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.LoyaltyUserRole;
import su.obvaza.loyalty.domain.RightsSection;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.util.service.PropertyService;

/**
 * Вход пользователя: сервисная учётная запись и пользователи кассового сервера.
 */
public class RestCampaignDataServiceAuthorizeTest {

    private final RestCampaignDataService service = TestApp.bean(RestCampaignDataService.class);

    /** Сервисная учётная запись на КС не заведена: вход проходит без КС и даёт только администрирование. */
    @Test
    public void serviceAccountIsLocalAdmin() throws Exception {
        PropertyService properties = TestApp.bean(PropertyService.class);
        String login = properties.getProperty("service.username");

        // The login and password are the values the application itself reads from its properties.
        LoyaltyUser user = service.authorize(login, properties.getProperty("service.password"));

        assertEquals(login, user.getUserName());
        // The service account gets the ADMIN section alone and no roles.
        assertEquals(Collections.singletonList(RightsSection.ADMIN), user.getRightsSectionsUser());
        assertEquals(Collections.emptyList(), user.getRoles());
    }

    @Test
    public void managerGetsBothRolesSectionsAndPermissions() throws Exception {
        LoyaltyUser user = service.authorize("manager", "manager");

        // uid and password both come back equal to the login input.
        assertEquals("manager", user.getUid());
        assertEquals("manager", user.getPassword());
        // Role order is part of the check: approverRole, then creatorRole.
        assertEquals(Arrays.asList("approverRole", "creatorRole"), names(user.getRoles()));
        assertEquals(Arrays.asList(RightsSection.DISCOUNT, RightsSection.BONUS, RightsSection.LIMIT, RightsSection.ADVERT,
                RightsSection.COUPON, RightsSection.CARD, RightsSection.CERTIFICATE, RightsSection.BONUS_AUTO_ACCRUE,
                RightsSection.ADMIN, RightsSection.DELIVERY, RightsSection.NPS), user.getRightsSectionsUser());
        // Compared as sets, so the order and any repeats of codes do not matter.
        assertEquals(new HashSet<>(Arrays.asList("10", "50", "60", "70", "80", "90", "100", "110", "120", "130", "140",
                "150", "160", "170", "180")), new HashSet<>(user.getPermissionRoles()));
    }

    @Test
    public void operatorGetsCreatorRoleAndOnlyGrantedSections() throws Exception {
        LoyaltyUser user = service.authorize("operator", "operator");

        assertEquals(Collections.singletonList("creatorRole"), names(user.getRoles()));
        // Only the operator's granted sections, in this order.
        assertEquals(Arrays.asList(RightsSection.DISCOUNT, RightsSection.BONUS, RightsSection.ADVERT, RightsSection.CARD,
                RightsSection.DELIVERY, RightsSection.NPS), user.getRightsSectionsUser());
        assertEquals(new HashSet<>(Arrays.asList("60", "80", "100", "120")), new HashSet<>(user.getPermissionRoles()));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try {
            service.authorize("manager", "wrong");
            fail();
        } catch (ClientException e) {
            // The refusal is a ClientException with a generic message that does not say what was
            // wrong.
            assertEquals("Ошибка клиента.", e.getMessage());
        }
    }

    /** Без единого флага просмотра пользователь получает разделы пользователя по умолчанию - все. */
    @Test
    public void rightsWithoutViewFlagsGiveDefaultSections() {
        CsRights rights = new CsRights();
        // commitLoyalty is the only flag set; no view flag is true.
        rights.setCommitLoyalty(true);

        LoyaltyUser user = TestApp.bean(CsUserConvertor.class).convert(new CsUser("default-user", "pass", rights));

        // commitLoyalty alone yields approverRole.
        assertEquals(Collections.singletonList("approverRole"), names(user.getRoles()));
        // With no view flag set, the user gets every RightsSection value in declaration order.
        assertEquals(Arrays.asList(RightsSection.values()), user.getRightsSectionsUser());
    }

    /**
     * Maps roles to their names, keeping the list order.
     */
    private static List<String> names(List<LoyaltyUserRole> roles) {
        return roles.stream().map(LoyaltyUserRole::getName).collect(Collectors.toList());
    }
}
