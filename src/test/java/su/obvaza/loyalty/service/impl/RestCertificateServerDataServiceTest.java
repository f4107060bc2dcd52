/*
 * Tests of RestCertificateServerDataService, which reads and writes certificates and their
 * operations on the certificate server, and of the certificate group methods of
 * RestCampaignDataService. Certificate numbers are built from the current time so that ranges do
 * not overlap between runs, and operations share a random session id so that cancelAsset can
 * reverse them. One test swaps the certificate server password in PropertyService and calls
 * resetProfile before and after, restoring the password in a finally block so later tests still
 * authenticate. The group test ends by deleting every certificate group.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.Certificate;
import su.obvaza.loyalty.domain.CertificateGroup;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.cards.bonuses.Asset;
import su.obvaza.loyalty.domain.cards.bonuses.BonusCard;
import su.obvaza.loyalty.service.ServiceLoyaltyException;
import su.obvaza.loyalty.util.service.PropertyService;

/**
 * Сертификаты на сервере сертификатов и группы сертификатов на КС.
 */
public class RestCertificateServerDataServiceTest {

    private final RestCertificateServerDataService service = TestApp.bean(RestCertificateServerDataService.class);
    private final LoyaltyUser manager = LoyaltyUser.builder().userName("manager").password("manager").build();

    /**
     * Диапазон читается по одному номеру, пропуски пропускаются; операция по сертификату меняет
     * баланс, отмена сессии его возвращает.
     */
    @Test
    public void rangeSkipsMissingNumbersAndAssetsChangeBalance() throws Exception {
        // Appending "0" multiplies the millisecond clock by ten, leaving room for two more
        // numbers: clock 1234 gives 12340 and 12342, and the next millisecond starts at 12350, so
        // the range cannot reach numbers of another run.
        BigDecimal first = new BigDecimal(System.currentTimeMillis() + "0");
        String number = first.toPlainString();
        String third = first.add(BigDecimal.valueOf(2)).toPlainString();
        service.postCertificate(certificate(number));
        service.postCertificate(certificate(third));

        // Both ends are included; 12341 was never posted and is left out of the result instead of
        // failing the read.
        List<Certificate> found = service.getCertificates(first, first.add(BigDecimal.valueOf(2)));
        assertEquals(List.of(number, third),
                found.stream().map(c -> String.valueOf(c.getProperties().get("number"))).collect(Collectors.toList()));

        // The random session id ties the operation to its later cancellation and to the
        // transaction lookup.
        String session = UUID.randomUUID().toString();
        Asset asset = new Asset();
        asset.setCardNumber(number);
        asset.setAmount(new BigDecimal("500"));
        asset.setSessionId(session);
        // Applies a 500 operation to the first certificate; its balance goes from 0 to 500.
        service.applyAsset(asset, false, null, "Продажа");
        assertEquals(500.0, balance(number), 0);
        // compareTo ignores BigDecimal scale, so 500 and 500.00 count as equal where equals would
        // not.
        assertEquals(0, new BigDecimal("500").compareTo(service.getExtendedAssets(number, 0, 10).get(0).getAmount()));
        assertEquals(1, service.getAssetTransactions(session).size());

        // Cancelling the whole session brings the balance back to 0.
        service.cancelAsset(session, "Возврат");
        assertEquals(0.0, balance(number), 0);
    }

    @Test
    public void missingCertificateAndWrongCredentials() throws Exception {
        BigDecimal absent = new BigDecimal("9" + System.currentTimeMillis());
        // A single missing certificate is an error, but the same number inside a range just yields
        // an empty list.
        assertEquals("Certificate not found",
                assertThrows(ServiceLoyaltyException.class, () -> service.getCertificate(absent.toPlainString())).getMessage());
        assertTrue(service.getCertificates(absent, absent.add(BigDecimal.ONE)).isEmpty());
        assertTrue(service.isServerCorrectMode());

        PropertyService properties = TestApp.bean(PropertyService.class);
        String password = properties.getProperty("certificate.server.password");
        properties.setProperty("certificate.server.password", "wrong");
        // The service keeps its login profile, so it must be rebuilt to pick up the changed
        // password.
        service.resetProfile();
        try {
            assertFalse(service.isAuthentication());
            // любой отказ, кроме "не найден", прерывает чтение диапазона
            assertEquals("UNAUTHORIZED", assertThrows(ServiceLoyaltyException.class,
                    () -> service.getCertificates(absent, absent.add(BigDecimal.ONE))).getMessage());
        } finally {
            // Restoring and resetting again in finally keeps the wrong password from leaking into
            // other tests even when an assertion above fails.
            properties.setProperty("certificate.server.password", password);
            service.resetProfile();
        }
        assertTrue(service.isAuthentication());
    }

    /** Группы сертификатов - справочник КС. */
    @Test
    public void certificateGroupsAreKeptOnCashServer() throws Exception {
        // Certificate groups are kept by the campaign data service, not by the certificate server
        // service.
        RestCampaignDataService cs = TestApp.bean(RestCampaignDataService.class);
        String code = "group-" + System.nanoTime();
        int before = cs.getCertificateGroupsCount(manager);
        CertificateGroup group = new CertificateGroup();
        group.setCode(code);
        group.setName("Подарочные " + code);
        // The range property is what findCertificateGroupByRange matches on.
        group.setProperty("range", code + "-range");

        assertEquals(code, cs.postCertificateGroup(manager, group));

        assertEquals(before + 1, (int) cs.getCertificateGroupsCount(manager));
        assertEquals(group.getName(), cs.getCertificateGroup(manager, code).getName());
        List<CertificateGroup> page = cs.findCertificateGroupByPage(manager, null, 0, 10, null, code, null).getContent();
        assertEquals(List.of(code), codes(page));
        // A second post with the same code must be refused.
        assertThrows(ServiceLoyaltyException.class, () -> cs.postCertificateGroup(manager, group));

        assertEquals(List.of(code), codes(cs.findCertificateGroupByRange(manager, code + "-range")));
        // Copy kept before deletion so the group can be posted again with its range property
        // intact, as the later range lookup checks.
        CertificateGroup read = cs.getCertificateGroup(manager, code);

        assertEquals(code, cs.deleteCertificateGroup(manager, code));
        assertThrows(ServiceLoyaltyException.class, () -> cs.getCertificateGroup(manager, code));

        cs.postCertificateGroup(manager, read);
        assertEquals(List.of(code), codes(cs.findCertificateGroupByRange(manager, code + "-range")));
        // Removes every certificate group on the server, not only this test's.
        cs.deleteAllCertificateGroups(manager);
        assertEquals(0, (int) cs.getCertificateGroupsCount(manager));
    }

    private static List<String> codes(List<CertificateGroup> groups) {
        return groups.stream().map(CertificateGroup::getCode).collect(Collectors.toList());
    }

    private double balance(String number) throws ServiceLoyaltyException {
        // The balance property arrives as some Number type, so it is converted to double for a
        // delta comparison.
        return ((Number) service.getCertificate(number).getProperties().get("balance")).doubleValue();
    }

    /**
     * Posted certificates carry only a number; everything else is left to the server.
     */
    private static BonusCard certificate(String number) {
        BonusCard card = new BonusCard();
        card.setNumber(number);
        return card;
    }
}
