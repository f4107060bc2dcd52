package su.obvaza.loyalty.domain;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Результат-купон: печать купона по формату {@link CouponFormat}.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CampaignResultCoupon extends CampaignResult {
    private String code;
    /** Значения переменных шаблона результата. */
    private Map<String, String> values;
    /** Идентификатор формата купона ({@link CouponFormat#getId()}). */
    private String xmlTemplateId;
    /** Текст формата, подставляется при выгрузке. */
    private String xmlFormat;
    /**
     * Boxed, so it stays null when not set rather than false.
     */
    private Boolean oldFormat;

    @Override
    public ResultType getType() {
        return ResultType.COUPON;
    }

    /**
     * Кроме общих свойств переносит выбранный пользователем формат купона.
     */
    @Override
    public void copyProperiesOfState(CampaignResult old) {
        super.copyProperiesOfState(old);
        // The format is copied only when the old result is also a coupon; otherwise xmlTemplateId
        // is left unchanged.
        if (old instanceof CampaignResultCoupon) {
            this.xmlTemplateId = ((CampaignResultCoupon) old).getXmlTemplateId();
        }
    }
}
