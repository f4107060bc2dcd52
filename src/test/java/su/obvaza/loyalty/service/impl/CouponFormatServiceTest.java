/*
 * Checks that saving a changed coupon format through CouponFormatService queues the ACTIVE coupon
 * campaign that uses it, linked through the result's xml template id. Formats get an id from
 * System.nanoTime(), and the campaign carries the single shop label SHOP_2. The first test runs a
 * delayed synchronization before the format saves. It then expects no row after saving the
 * unchanged text and one row after changing it, and looks for the new text in what CashServerStub
 * last received. The second test turns unloadDiscountByShops on and restores the property and
 * clears its rows in finally.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.CampaignMetaInfo;
import su.obvaza.loyalty.domain.CampaignResultCoupon;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.CouponCampaign;
import su.obvaza.loyalty.domain.CouponFormat;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.ShopGroupLabel;
import su.obvaza.loyalty.domain.ShopLabel;
import su.obvaza.loyalty.service.CampaignMetaInfoService;
import su.obvaza.loyalty.stubs.CashServerStub;
import su.obvaza.loyalty.util.service.PropertyService;

/** A changed coupon format queues the active coupon campaigns using it for a new unload. */
public class CouponFormatServiceTest {

    /**
     * The user passed to the synchronization calls.
     */
    private static final LoyaltyUser API = LoyaltyUser.builder().userName("api").password("api").build();

    @Test
    public void changedFormatIsUnloadedAgain() throws Exception {
        long tag = System.nanoTime();
        CouponFormat format = format(tag, "<coupon old='" + tag + "'/>");
        CouponCampaign coupon = couponCampaign(format.getId());
        DiscountExchangeService exchange = TestApp.bean(DiscountExchangeService.class);
        exchange.synchronizeDiscountAndCatalogsDelayed(API);

        CouponFormatService service = TestApp.bean(CouponFormatService.class);
        // Saving the same text again must not queue anything; only a change to the format does.
        service.save(format);
        assertEquals(0, queued(coupon.getId()).size());
        format.setFormat("<coupon new='" + tag + "'/>");
        service.save(format);
        List<CampaignMetaInfo> queued = queued(coupon.getId());
        assertEquals(1, queued.size());
        // With unloadDiscountByShops off, the single row targets "All".
        assertEquals("All", queued.get(0).getId().getTargetLabelCode());

        exchange.synchronizeDiscountAndCatalogsDelayed(API);
        // The yaml is used as the assertion message, so a failure shows what was actually sent.
        String discountYaml = CashServerStub.schemePart(CashServerStub.lastSystemLoyalty(), "discountSystem");
        assertTrue(discountYaml, discountYaml.contains("<coupon new='" + tag + "'/>"));
    }

    @Test
    public void byShopsFormatChangeTargetsLabelCodes() throws Exception {
        long tag = System.nanoTime();
        CouponFormat format = format(tag, "<coupon a='" + tag + "'/>");
        CouponCampaign coupon = couponCampaign(format.getId());
        CampaignMetaInfoService queue = TestApp.bean(CampaignMetaInfoService.class);
        // Clears rows the campaign save may have left, so the list checked afterwards holds only
        // rows caused by the format change.
        queue.deleteCampaignsMetaInfo(queued(coupon.getId()));
        PropertyService properties = TestApp.bean(PropertyService.class);
        String byShops = properties.getProperty("unloadDiscountByShops");
        properties.setProperty("unloadDiscountByShops", "true");
        try {
            format.setFormat("<coupon b='" + tag + "'/>");
            TestApp.bean(CouponFormatService.class).save(format);
            // the unload executors match the target against shop label codes
            assertEquals(Collections.singletonList("SHOP_2"), queued(coupon.getId()).stream()
                    .map(c -> c.getId().getTargetLabelCode()).collect(Collectors.toList()));
        } finally {
            properties.setProperty("unloadDiscountByShops", byShops);
            // Removes this test's rows so later tests do not find them in the shared queue.
            queue.deleteCampaignsMetaInfo(queued(coupon.getId()));
        }
    }

    /**
     * Saves the format right away, so the campaign created next references a stored format.
     */
    private static CouponFormat format(long tag, String text) throws Exception {
        CouponFormat format = new CouponFormat();
        format.setId("cf-" + tag);
        format.setName("Формат " + tag);
        format.setFormat(text);
        TestApp.bean(CouponFormatService.class).save(format);
        return format;
    }

    /**
     * No id is set here; the id used by callers is the one saveCampaign assigns. The single label
     * SHOP_2 sits in group "1".
     */
    private static CouponCampaign couponCampaign(String formatId) throws Exception {
        CouponCampaign coupon = new CouponCampaign();
        coupon.setName("Купон " + System.nanoTime());
        coupon.setState(CampaignState.ACTIVE);
        CampaignResultCoupon result = new CampaignResultCoupon();
        result.setXmlTemplateId(formatId);
        coupon.addResult(result);
        ShopLabel label = new ShopLabel();
        label.setCode("SHOP_2");
        label.setName("Магазин №2");
        ShopGroupLabel group = new ShopGroupLabel();
        group.setId("1");
        group.addLabel(label);
        coupon.setShopGroupLabels(Collections.singletonList(group));
        TestApp.bean(CouponCampaignServiceMongo.class).saveCampaign(coupon);
        return coupon;
    }

    /**
     * Reads the whole queue and keeps only rows for the given campaign id.
     */
    private static List<CampaignMetaInfo> queued(String campaignId) {
        return TestApp.bean(CampaignMetaInfoService.class).getCampaignsMetaInfo().stream()
                .filter(c -> campaignId.equals(c.getId().getCampaignId())).collect(Collectors.toList());
    }
}
