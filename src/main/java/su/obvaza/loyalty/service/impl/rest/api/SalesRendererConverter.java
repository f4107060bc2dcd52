/*
 * Builds the REST sale document from a vpos Check. Header fields come from the check, a generated
 * document number and the current time. Each check position is then copied, in order, into an
 * InventPositionDto together with its discounts and earned bonuses. The single static method is
 * the entry point and keeps no state between calls.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.RandomUtils;
import org.joda.time.DateTime;

import su.obvaza.loyalty.domain.vpos.Check;
import su.obvaza.loyalty.domain.vpos.Discount;
import su.obvaza.loyalty.domain.vpos.EarnedBonuse;
import su.obvaza.loyalty.domain.vpos.Position;
import su.obvaza.loyalty.service.impl.rest.api.model.BonusPositionDto;
import su.obvaza.loyalty.service.impl.rest.api.model.CashDocumentDto;
import su.obvaza.loyalty.service.impl.rest.api.model.DiscountPositionDto;
import su.obvaza.loyalty.service.impl.rest.api.model.InventPositionDto;

public final class SalesRendererConverter {

    /**
     * Translates the numeric discount type of a Discount into the string name sent in
     * DiscountPositionDto. A code other than 1 to 5 yields null, because get on an immutable map
     * returns null for an absent key.
     */
    private static final Map<Integer,String> DISCOOUNT_TYPES = ImmutableMap.of(1,"percent",2,"summ",3,"index",4,"price",5,"bonus");
    // Продажа товара
    private static final int SALE_DOC_TYPE = 1;

    private SalesRendererConverter(){}

    public static CashDocumentDto convert(Check model){
        CashDocumentDto dto = new CashDocumentDto();
        // The document number is a random value from 0 to 99, since the upper bound is exclusive;
        // nothing in the check feeds it.
        dto.setDocNum(RandomUtils.nextInt(0,100));
        // Start and end times come from two separate now() calls, so the end is equal to or
        // slightly after the start.
        dto.setTimeBeg(DateTime.now().toString());
        dto.setTimeEnd(DateTime.now().toString());
        dto.setDocSum(model.getSum());
        dto.setDocType(SALE_DOC_TYPE);
        dto.setIdentifier(model.getIdentifier());
        List<InventPositionDto> postions = new ArrayList<>();
        // Positions are iterated without a null check, so the check must carry a non-null position
        // list. Discount and bonus lists may be null and then become empty lists.
        for (Position position : model.getPositions()) {
            List<DiscountPositionDto> discounts = new ArrayList<>();
            if (position.getDiscounts() != null) {
                for (Discount discount : position.getDiscounts()) {
                    discounts.add(new DiscountPositionDto(
                            discount.getDiscountRate(),
                            discount.getDiscountSum(),
                            DISCOOUNT_TYPES.get(discount.getDiscountType())));
                }
            }
            List<BonusPositionDto> bonuses = new ArrayList<>();
            if (position.getEarnedBonuses() != null) {
                for (EarnedBonuse bonus : position.getEarnedBonuses()) {
                    bonuses.add(new BonusPositionDto(
                            bonus.getAmount(),
                            bonus.getCardNumber(),
                            bonus.getIsPositionBonus()));
                }
            }
            postions.add(new InventPositionDto(
                    position.getCode(),
                    position.getName(),
                    position.getQuant(),
                    position.getPrice(),
                    position.getSumWithoutDiscounts(),
                    position.getSum(),
                    discounts,
                    bonuses));
        }
        dto.setInventPositions(postions);
        return dto;
    }
}
