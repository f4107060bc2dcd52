/*
 * Maps the LoyaltySystem campaign tree onto the loyalty library's DiscountSystem model, one field
 * at a time. convert starts from the top groups, and convertGroup recurses into nested groups.
 * Each campaign becomes a DiscountAction, and its results, kit items, gifts and counters are
 * converted by their own methods. The helpers at the bottom handle nulls: stream treats a null
 * collection as empty and drops null elements, name returns null for a null enum, and expressions
 * keeps only non-null expressions. As a result, every list the converter sets is non-null, though
 * it may be empty.
 */
package su.obvaza.loyalty.domain.converter;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignCondition;
import su.obvaza.loyalty.domain.CampaignGroup;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.CampaignResultCoupon;
import su.obvaza.loyalty.domain.CampaignResultImpact;
import su.obvaza.loyalty.domain.CampaignResultKitObject;
import su.obvaza.loyalty.domain.CampaignResultKitObjectItem;
import su.obvaza.loyalty.domain.CampaignResultMessage;
import su.obvaza.loyalty.domain.Counter;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.DiscountRate;
import su.obvaza.loyalty.domain.DiscountRateIndex;
import su.obvaza.loyalty.domain.DiscountRatePercent;
import su.obvaza.loyalty.domain.DiscountRatePrice;
import su.obvaza.loyalty.domain.DiscountRateSum;
import su.obvaza.loyalty.domain.Gift;
import su.obvaza.loyalty.domain.LoyaltySystem;
import su.obvaza.loyaltylib.domain.java.discountsystem.DiscountAction;
import su.obvaza.loyaltylib.domain.java.discountsystem.DiscountCounter;
import su.obvaza.loyaltylib.domain.java.discountsystem.DiscountGift;
import su.obvaza.loyaltylib.domain.java.discountsystem.DiscountGroup;
import su.obvaza.loyaltylib.domain.java.discountsystem.DiscountKitItem;
import su.obvaza.loyaltylib.domain.java.discountsystem.DiscountResult;
import su.obvaza.loyaltylib.domain.java.discountsystem.DiscountSystem;

/**
 * Преобразование дерева кампаний (LoyaltySystem) в модель дисконтной схемы библиотеки лояльности.
 * Условия и результаты переносятся выражениями, уже заполненными шаблонами и заменой техпараметров;
 * перечисления пишутся по имени. Пустые (null) группы и кампании пропускаются.
 */
public final class LoyaltyToDiscountConverter {

    private LoyaltyToDiscountConverter() {
    }

    /**
     * A null loyaltySystem throws NullPointerException. A null group list gives a system with an
     * empty group list.
     */
    public static DiscountSystem convert(LoyaltySystem loyaltySystem) {
        DiscountSystem system = new DiscountSystem();
        system.setGroups(convertGroups(loyaltySystem.getCampaignGroups()));
        return system;
    }

    private static List<DiscountGroup> convertGroups(List<CampaignGroup> groups) {
        // Called for the top groups and again from convertGroup for nested ones; the recursion
        // stops at groups whose groups list is null or empty.
        return stream(groups).map(LoyaltyToDiscountConverter::convertGroup).collect(Collectors.toList());
    }

    private static DiscountGroup convertGroup(CampaignGroup group) {
        DiscountGroup result = new DiscountGroup();
        result.setName(group.getName());
        // Written as the enum constant name, or null when the group has no interaction type, in
        // which case the YAML writer omits the key.
        result.setInteraction(name(group.getInteractionType()));
        result.setCampaigns(stream(group.getCampaigns())
                .map(LoyaltyToDiscountConverter::convertCampaign).collect(Collectors.toList()));
        result.setGroups(convertGroups(group.getGroups()));
        return result;
    }

    private static DiscountAction convertCampaign(Campaign campaign) {
        DiscountAction action = new DiscountAction();
        action.setId(campaign.getId());
        action.setCode(campaign.getCode());
        action.setName(campaign.getName());
        action.setType(name(campaign.getCampaignType()));
        action.setObjectType(name(campaign.getObjectType()));
        // Only DiscountCampaign carries a priority; for other campaign types the action's priority
        // is not set here.
        if (campaign instanceof DiscountCampaign) {
            action.setPriority(((DiscountCampaign) campaign).getPriority());
        }
        action.setBegin(campaign.getBegin());
        action.setEnd(campaign.getEnd());
        // Built by string concatenation of the two bounds, so a null bound appears as the text
        // null in the window.
        action.setTimeLimits(stream(campaign.getMultipleTimeLimits())
                .map(limit -> limit.getDateTimeStart() + "-" + limit.getDateTimeEnd()).collect(Collectors.toList()));
        action.setActualWithAll(campaign.getActualWithAll());
        action.setNoCertificate(campaign.getNoCertificate());
        action.setMinPriceIgnored(campaign.getMinPriceIgnored());
        action.setQualifiers(names(campaign.getQualifiers()));
        action.setConditions(expressions(campaign.getConditions()));
        // Null results are dropped by stream before convertResult runs, so convertResult never
        // receives null.
        action.setResults(stream(campaign.getResults())
                .map(LoyaltyToDiscountConverter::convertResult).collect(Collectors.toList()));
        return action;
    }

    private static DiscountResult convertResult(CampaignResult result) {
        DiscountResult converted = new DiscountResult();
        // These common fields are filled for every result; the instanceof chain below then adds
        // the fields of at most one subtype.
        converted.setType(name(result.getType()));
        converted.setName(result.getName());
        converted.setConditions(expressions(result.getConditions()));
        converted.setCounters(stream(result.getCounters())
                .map(LoyaltyToDiscountConverter::convertCounter).collect(Collectors.toList()));

        if (result instanceof CampaignResultImpact) {
            CampaignResultImpact impact = (CampaignResultImpact) result;
            DiscountRate rate = impact.getRate();
            // An impact result with no rate still gets its gifts; rateType, calculationType and
            // expression stay unset.
            if (rate != null) {
                converted.setRateType(name(rate.getType()));
                converted.setCalculationType(name(rate.getCalculationType()));
                converted.setExpression(rateExpression(rate));
            }
            converted.setGifts(stream(impact.getGifts())
                    .map(LoyaltyToDiscountConverter::convertGift).collect(Collectors.toList()));
        } else if (result instanceof CampaignResultKitObject) {
            // The null written for an unspecified repeat count is dropped by
            // DiscountToStringConverter, so the key is absent rather than zero.
            CampaignResultKitObject kit = (CampaignResultKitObject) result;
            // Не заданное число повторений набора не выгружается.
            converted.setMaxTimes(kit.isMaxTimesNotSpecified() ? null : kit.getMaxtimes());
            converted.setKitItems(stream(kit.getKitItems())
                    .map(LoyaltyToDiscountConverter::convertKitItem).collect(Collectors.toList()));
        } else if (result instanceof CampaignResultCoupon) {
            CampaignResultCoupon coupon = (CampaignResultCoupon) result;
            converted.setCode(coupon.getCode());
            converted.setXmlFormat(coupon.getXmlFormat());
            converted.setOldFormat(coupon.getOldFormat());
        } else if (result instanceof CampaignResultMessage) {
            // Any other result type carries only the common fields set above.
            converted.setMessage(((CampaignResultMessage) result).getMessage());
        }
        return converted;
    }

    private static DiscountKitItem convertKitItem(CampaignResultKitObjectItem item) {
        DiscountKitItem converted = new DiscountKitItem();
        converted.setName(item.getName());
        converted.setCatalog(item.getCatalog());
        converted.setCount(item.getCount());
        // Only the type and expression of a kit item's rate are carried; calculationType is not
        // copied for kit items.
        if (item.getRate() != null) {
            converted.setRateType(name(item.getRate().getType()));
            converted.setExpression(rateExpression(item.getRate()));
        }
        converted.setConditions(expressions(item.getConditions()));
        return converted;
    }

    private static DiscountGift convertGift(Gift gift) {
        DiscountGift converted = new DiscountGift();
        converted.setCatalogCode(gift.getCatalogCode());
        converted.setCount(gift.getCount());
        converted.setMinCount(gift.getMinCount());
        converted.setCanCancel(gift.isCanCancel());
        converted.setAsGoods(gift.isAsGoods());
        return converted;
    }

    private static DiscountCounter convertCounter(Counter counter) {
        DiscountCounter converted = new DiscountCounter();
        converted.setId(counter.getId());
        converted.setName(counter.getName());
        converted.setCalculation(counter.getCalculation());
        converted.setCalcWhenLessLimit(counter.getCalcWhenLessLimit());
        converted.setTypeLife(counter.getTypeLife());
        // Counter qualifiers go out as enum constant names, the same way as campaign qualifiers.
        converted.setQualifiers(names(counter.getQualifiers()));
        converted.setConditions(expressions(counter.getConditions()));
        return converted;
    }

    /** Выражение скидки; для фиксированной скидки без выражения - ее значение. */
    private static String rateExpression(DiscountRate rate) {
        // An explicit calculation expression takes precedence over the fixed value. For example, a
        // DiscountRatePercent with no expression and the BigDecimal value 10.50 gives "10.50".
        if (rate.getCalculateExpression() != null) {
            return rate.getCalculateExpression();
        }
        Object value = null;
        if (rate instanceof DiscountRatePercent) {
            value = ((DiscountRatePercent) rate).getValue();
        } else if (rate instanceof DiscountRateSum) {
            value = ((DiscountRateSum) rate).getValue();
        } else if (rate instanceof DiscountRatePrice) {
            value = ((DiscountRatePrice) rate).getValue();
        } else if (rate instanceof DiscountRateIndex) {
            value = ((DiscountRateIndex) rate).getValue();
        }
        // toPlainString avoids exponent notation: a BigDecimal equal to 1E+3 gives "1000", not
        // "1E+3".
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        // Any other rate subtype, or a null value, gives null, so the expression key is left out
        // of the YAML.
        return value == null ? null : value.toString();
    }

    private static List<String> expressions(List<CampaignCondition> conditions) {
        // Conditions without an expression are dropped rather than written as null entries. For
        // example, three conditions, one of which has a null expression, give two strings.
        return stream(conditions).map(CampaignCondition::getExpression).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private static List<String> names(Collection<? extends Enum<?>> values) {
        return stream(values).map(Enum::name).collect(Collectors.toList());
    }

    private static String name(Enum<?> value) {
        return value == null ? null : value.name();
    }

    private static <T> Stream<T> stream(Collection<T> values) {
        // Null elements are filtered out here, so each mapper above can use its argument without a
        // null check.
        return values == null ? Stream.empty() : values.stream().filter(Objects::nonNull);
    }
}
