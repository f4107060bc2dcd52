package su.obvaza.loyalty.domain.converter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;

import su.obvaza.loyalty.domain.AdvertisingCampaign;
import su.obvaza.loyalty.domain.BonusAutoAccrueCampaign;
import su.obvaza.loyalty.domain.BonusCampaign;
import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignGroup;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.CompositeCampaign;
import su.obvaza.loyalty.domain.CouponCampaign;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.LimitCampaign;

/**
 * Раскладка кампаний по группам дисконтной схемы.
 * <p>
 * Скидочные, бонусные и бонусные периодические кампании делятся на группы верхнего уровня
 * (пустые группы не создаются, порядок всегда такой):
 * <ul>
 * <li>{@code default} - кампании, не суммирующиеся с другими;</li>
 * <li>{@code additional} - кампании с признаком actualWithAll ("суммируется с другими акциями");</li>
 * <li>{@code kit} - кампании с наборным результатом (KIT_OBJECT); набор не суммируется с другими,
 * поэтому признак actualWithAll для них не учитывается.</li>
 * </ul>
 * Кампании составной акции (compositeParentId совпадает с id CompositeCampaign) образуют вложенную
 * группу с именем - кодом составной акции и ее типом взаимодействия; вложенная группа кладется в
 * группу верхнего уровня первой своей кампании. Счетчики таких кампаний остаются в их результатах:
 * группа счетчиков строится только из прямых кампаний групп верхнего уровня. Кампания, чья составная
 * акция не найдена, считается обычной. Прочие кампании, в т.ч. со счетчиками, лежат прямо в
 * группах верхнего уровня, в исходном порядке.
 * <p>
 * Купонные, рекламные и лимитные кампании составных не имеют и кладутся в одну группу
 * {@code coupon}, {@code advertising} и {@code limit} соответственно.
 */
public final class CampaignGroupsUtils {

    public static final String DEFAULT_GROUP = "default";
    public static final String ADDITIONAL_GROUP = "additional";
    public static final String KIT_GROUP = "kit";
    public static final String COUNTERS_GROUP = "counters";

    private CampaignGroupsUtils() {
    }

    /**
     * All three fill methods share fillGroups. The campaigns list must not be null.
     * compositeCampaigns may be null, and then every campaign is treated as ordinary.
     */
    public static List<CampaignGroup> fillDiscountGroups(List<DiscountCampaign> campaigns,
                                                         List<CompositeCampaign> compositeCampaigns) {
        return fillGroups(campaigns, compositeCampaigns);
    }

    public static List<CampaignGroup> fillBonusGroups(List<BonusCampaign> campaigns,
                                                      List<CompositeCampaign> compositeCampaigns) {
        return fillGroups(campaigns, compositeCampaigns);
    }

    public static List<CampaignGroup> fillBonusAutoAccrueGroups(List<BonusAutoAccrueCampaign> campaigns,
                                                                List<CompositeCampaign> compositeCampaigns) {
        return fillGroups(campaigns, compositeCampaigns);
    }

    public static List<CampaignGroup> fillCouponGroups(List<CouponCampaign> campaigns) {
        return singleGroup("coupon", campaigns);
    }

    public static List<CampaignGroup> fillAdvertisingGroups(List<AdvertisingCampaign> campaigns) {
        return singleGroup("advertising", campaigns);
    }

    public static List<CampaignGroup> fillLimitGroups(List<LimitCampaign> campaigns) {
        return singleGroup("limit", campaigns);
    }

    /** Новая пустая группа счетчиков. */
    public static CampaignGroup initCountersGroup() {
        return newGroup(COUNTERS_GROUP);
    }

    private static List<CampaignGroup> fillGroups(List<? extends Campaign> campaigns,
                                                  List<CompositeCampaign> compositeCampaigns) {
        // Keyed by composite id. For a repeated id, the first composite wins.
        Map<String, CompositeCampaign> composites = compositeCampaigns == null ? new LinkedHashMap<>()
                : compositeCampaigns.stream().collect(Collectors.toMap(
                        CompositeCampaign::getId, Function.identity(), (first, second) -> first, LinkedHashMap::new));

        Map<String, CampaignGroup> topGroups = new LinkedHashMap<>();
        // The groups are created up front in this fixed order, so output is always default,
        // additional, kit.
        for (String name : new String[] {DEFAULT_GROUP, ADDITIONAL_GROUP, KIT_GROUP}) {
            topGroups.put(name, newGroup(name));
        }
        // Вложенные группы составных акций по id составной
        Map<String, CampaignGroup> compositeGroups = new LinkedHashMap<>();

        for (Campaign campaign : campaigns) {
            // The top group is decided per campaign, but for a composite it is used only when that
            // composite's nested group is first created.
            CampaignGroup topGroup = topGroups.get(topGroupName(campaign));
            CompositeCampaign composite =
                    campaign.getCompositeParentId() == null ? null : composites.get(campaign.getCompositeParentId());
            if (composite == null) {
                topGroup.addCampaign(campaign);
                continue;
            }
            // Later campaigns of the same composite join its nested group even if their own top
            // group differs. Example: A (default) and B (additional) of one composite both land
            // under default, and additional stays empty and is dropped.
            CampaignGroup compositeGroup = compositeGroups.get(composite.getId());
            if (compositeGroup == null) {
                compositeGroup = newGroup(composite.getCode());
                compositeGroup.setInteractionType(composite.getInteractionType());
                compositeGroups.put(composite.getId(), compositeGroup);
                topGroup.addGroups(compositeGroup);
            }
            compositeGroup.addCampaign(campaign);
        }

        // A top group is kept if it has direct campaigns or a non-null nested group list.
        return topGroups.values().stream()
                .filter(group -> !group.getCampaigns().isEmpty() || group.getGroups() != null)
                .collect(Collectors.toList());
    }

    private static String topGroupName(Campaign campaign) {
        // KIT_OBJECT is checked first, so a kit campaign goes to kit even when actualWithAll is
        // set. Null results and null entries are skipped.
        boolean kit = campaign.getResults() != null && campaign.getResults().stream()
                .anyMatch(result -> result != null && result.getType() == CampaignResult.ResultType.KIT_OBJECT);
        if (kit) {
            return KIT_GROUP;
        }
        // A null actualWithAll counts as false.
        return BooleanUtils.isTrue(campaign.getActualWithAll()) ? ADDITIONAL_GROUP : DEFAULT_GROUP;
    }

    private static List<CampaignGroup> singleGroup(String name, List<? extends Campaign> campaigns) {
        List<CampaignGroup> groups = new ArrayList<>();
        // Null or empty input yields an empty list, not an empty group. Campaigns are copied into
        // the group's own new list.
        if (campaigns != null && !campaigns.isEmpty()) {
            CampaignGroup group = newGroup(name);
            group.getCampaigns().addAll(campaigns);
            groups.add(group);
        }
        return groups;
    }

    private static CampaignGroup newGroup(String name) {
        CampaignGroup group = new CampaignGroup();
        group.setName(name);
        group.setCampaigns(new ArrayList<>());
        return group;
    }
}
