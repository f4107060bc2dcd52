/*
 * Attaches coupon print formats to coupon results. For each coupon result in the given campaigns,
 * the format whose ID equals the result's XML template ID is copied in with its line breaks
 * stripped, together with the old-format flag; process applies this to every group.
 */
package su.obvaza.loyalty.service.misc;

import java.util.List;

import org.apache.commons.codec.binary.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignGroup;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.CampaignResultCoupon;
import su.obvaza.loyalty.domain.CouponFormat;

public class CouponCampaignProcessor {

    private static final Logger log = LoggerFactory.getLogger(CouponCampaignProcessor.class);

    public static void processCampaign(List<Campaign> campaigns, List<CouponFormat> formats, Boolean isoldFormat) {
        for (Campaign campaign : campaigns) {
            for (CampaignResult campaignResult : campaign.getResults()) {
                // Only COUPON results are touched; other result types pass through unchanged.
                if (campaignResult.getType() == CampaignResult.ResultType.COUPON) {
                    CampaignResultCoupon resultCoupon = (CampaignResultCoupon) campaignResult;
                    Boolean couponFind = false;
                    for (CouponFormat format : formats) {
                        // The first matching format wins; the comparison is null-safe, so two null
                        // IDs count as a match.
                        if (StringUtils.equals(format.getId(), resultCoupon.getXmlTemplateId())) {
                            // Runs of CR and LF characters are removed entirely, not replaced by
                            // spaces, so the format becomes one line.
                            resultCoupon.setXmlFormat(format.getFormat().replaceAll("[\r\n]+", ""));
                            resultCoupon.setOldFormat(isoldFormat);
                            couponFind = true;
                            break;
                        }
                    }
                    // A missing format is only logged; the result is left as it was and processing
                    // continues.
                    if (!couponFind) {
                        log.error("Coupon format not found. Format id = {}", resultCoupon.getXmlTemplateId());
                    }
                }
            }
        }
    }

    public static void process(List<CampaignGroup> groups, List<CouponFormat> formats, Boolean isoldFormat) {
        for (CampaignGroup group : groups) {
            processCampaign(group.getCampaigns(), formats, isoldFormat);
        }
    }
}
