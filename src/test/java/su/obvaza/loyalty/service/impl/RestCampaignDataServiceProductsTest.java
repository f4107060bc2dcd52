/*
 * Tests of RestCampaignDataService lookups that rely on fixed reference data in the test
 * environment rather than on records they create: discount label groups, product groups and
 * products with known codes such as 1001, 1003 and 2001. Group and name lists are compared as
 * ordered lists, so the order the service returns is part of what is checked. One test also
 * expects a lookup made with a wrong password to end in ClientException with the message "Сервер
 * недоступен".
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.CampaignProductGroup;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.ProductListItem;
import su.obvaza.loyalty.domain.ShopGroupLabel;
import su.obvaza.loyalty.domain.ShopLabel;
import su.obvaza.loyalty.service.exeptions.ClientException;

/**
 * Товары, группы товаров и скидочные метки для редактора акций.
 */
public class RestCampaignDataServiceProductsTest {

    private final RestCampaignDataService service = TestApp.bean(RestCampaignDataService.class);
    private final LoyaltyUser manager = LoyaltyUser.builder().userName("manager").password("manager").build();

    /** Метки раскладываются по своим группам; группа SHOP_GROUP показывается как "Магазин". */
    @Test
    public void discountTagsAreGroupedAndShopGroupIsRenamed() throws Exception {
        // Group order is fixed by the assertion: the renamed shop group first, then "Регион", each
        // with its labels in code order.
        List<ShopGroupLabel> groups = service.getDiscountGroupsWithTags(manager);

        assertEquals(List.of("Магазин", "Регион"), groups.stream().map(ShopGroupLabel::getName).collect(Collectors.toList()));
        assertEquals(List.of("SHOP_1", "SHOP_2"), codes(groups.get(0).getLabels()));
        assertEquals(List.of("MSK", "SPB"), codes(groups.get(1).getLabels()));
        // Labels nested in a group carry no group of their own, while the flat list from
        // getDiscountTags does, already under the renamed name.
        assertNull(groups.get(0).getLabels().get(0).getShopGroupLabel());
        assertEquals("Магазин", service.getDiscountTags(manager).get(0).getShopGroupLabel().getName());
    }

    @Test
    public void productGroupsAndProductsAreLookedUp() throws Exception {
        // A null parent with the flag true yields the top-level groups; asking for G1 with the
        // flag false yields its children G11 and G12.
        assertEquals(List.of("G1", "G2"), groupCodes(service.getProductGroups(null, "1", true, manager)));
        assertEquals(List.of("G11", "G12"), groupCodes(service.getProductGroups("G1", "1", false, manager)));

        // Paged search for "молоко" with the flag true must return only product 1001; product
        // fields sit in the properties map under keys such as "code" and "name".
        List<ProductListItem> milk = service.findProductByPage(manager, null, 0, 10, null, null, "молоко", true).getContent();
        assertEquals(List.of("1001"), milk.stream().map(p -> p.getProperties().get("code")).collect(Collectors.toList()));
        assertEquals("Батон нарезной", service.getProduct("1003", "1", manager).getProperties().get("name"));
        // Names are expected in the same order as the requested codes.
        assertEquals(List.of("Молоко 3,2% 1 л", "Средство для посуды 500 мл"),
                service.getProductNamesByCodes(List.of("1001", "2001"), "1", manager).stream()
                        .map(p -> p.getProperties().get("name")).collect(Collectors.toList()));
    }

    /** Запросы справочников повторяются и при неудаче всех попыток дают ClientException. */
    @Test
    public void failedLookupIsReportedAfterRetries() {
        // Same user name as the manager, but a wrong password.
        LoyaltyUser stranger = LoyaltyUser.builder().userName("manager").password("wrong").build();
        assertEquals("Сервер недоступен",
                assertThrows(ClientException.class, () -> service.getDiscountGroups(stranger)).getMessage());
    }

    private static List<String> codes(List<ShopLabel> labels) {
        return labels.stream().map(ShopLabel::getCode).collect(Collectors.toList());
    }

    private static List<String> groupCodes(List<CampaignProductGroup> groups) {
        return groups.stream().map(CampaignProductGroup::getCode).collect(Collectors.toList());
    }
}
