/*
 * Runs the program against its stubs and checks that each external server client sees its server.
 * The campaign server must report type "CS" and compatibility, and every
 * IServerAccessibilityChecker bean must answer accessible. The bonus, coupon and certificate
 * clients must report their type and authorization.
 */
package su.obvaza.loyalty.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.service.impl.DemoVPosDataService;
import su.obvaza.loyalty.service.impl.RestBonusServerDataService;
import su.obvaza.loyalty.service.impl.RestCampaignDataService;
import su.obvaza.loyalty.service.impl.RestCertificateServerDataService;
import su.obvaza.loyalty.service.impl.RestCouponServerDataService;

/**
 * Доступность и совместимость внешних серверов: каждая проверка программы доходит до своей
 * заглушки и сообщает, что сервер доступен.
 */
public class IServerAccessibilityCheckerTest {

    @Test
    public void everyServerIsReachableAndCompatible() throws Exception {
        RestCampaignDataService cs = TestApp.bean(RestCampaignDataService.class);
        assertEquals("CS", cs.getServerInfo().getServerType());
        assertTrue(cs.isCompatibility());

        Map<String, IServerAccessibilityChecker> checkers = TestApp.context().getBeansOfType(IServerAccessibilityChecker.class);
        // Compares the bean names as sorted sets, so the test fails when a checker bean is added
        // or removed, not only when one is unreachable. List.of needs Java 9 or later.
        assertEquals(new TreeSet<>(java.util.List.of("adapterRestService", "deliveryRestService", "obvazaBiRestService",
                "restCampaignDataService", "salesRendererController")), new TreeSet<>(checkers.keySet()));
        // The bean name is the assertion message, so a failure names the checker that did not
        // reach its server.
        checkers.forEach((name, checker) -> assertTrue(name, checker.isAccessServer()));

        // The bonus, coupon and certificate clients are checked directly through their own
        // methods.
        RestBonusServerDataService bonus = TestApp.bean(RestBonusServerDataService.class);
        assertTrue(bonus.isAccessServer());
        assertEquals("BONUS", bonus.getServerInfo().getServerType());
        assertTrue(bonus.isServerCorrectMode());
        assertTrue(bonus.isAuthorized());

        RestCouponServerDataService coupon = TestApp.bean(RestCouponServerDataService.class);
        assertTrue(coupon.isAccessServer());
        assertEquals("COUPON", coupon.getServerInfo().getServerType());
        assertTrue(coupon.isAuthorized());

        RestCertificateServerDataService certificate = TestApp.bean(RestCertificateServerDataService.class);
        assertTrue(certificate.isAccessServer());
        assertEquals("CERTIFICATE", certificate.getServerInfo().getServerType());
        assertTrue(certificate.isAuthentication());

        assertTrue(TestApp.bean(DemoVPosDataService.class).isAccess());
    }
}
