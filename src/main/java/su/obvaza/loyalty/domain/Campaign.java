/*
 * Collects the fields that every campaign kind shares: links to a parent and to a composite
 * campaign, state, dates, qualifiers, conditions, results, catalogs, and product and card groups.
 * The conditions and results lists stay null until the first add call creates them, while
 * shopGroupLabels starts empty. campaignType gets no Lombok setter, so code can read it but not
 * set it; the subclass constructor supplies it.
 */
package su.obvaza.loyalty.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.annotation.Id;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;
import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.domain.template.ResultTemplate;

/**
 * Базовый класс акции. Каждый подкласс хранится в своей коллекции Mongo (и шаблоны акций в
 * коллекции с суффиксом Template). Тип акции задаётся подклассом и сохраняется в поле campaignType.
 */
@Data
public abstract class Campaign {

    @Id
    private String id;
    private String code;
    private String name;
    /** Идентификатор исходной акции, если это черновик изменений активной акции. */
    private String parentId;
    /** Идентификатор составной акции ({@link CompositeCampaign}). */
    private String compositeParentId;
    private String groupId;
    private CampaignState state;
    private Date begin;
    private Date end;
    private Date create;
    @Setter(AccessLevel.NONE)
    private CampaignType campaignType;
    private CampaignObjectType objectType;
    private Boolean actualWithAll;
    /**
     * Primitive, so it defaults to false, while the Boolean flags below may be null.
     */
    private boolean manualActivate;
    private Boolean noCertificate;
    private Boolean noCounterCertificate;
    private Boolean minPriceIgnored;
    private Set<Qualifiers> qualifiers;
    private List<CampaignCondition> conditions;
    private List<CampaignResult> results;
    private ResultTemplate resultTemplate;
    private List<Catalog> campaignCatalogs;
    private List<ShopGroupLabel> shopGroupLabels = new ArrayList<>();
    private Map<String, List<CampaignProductGroup>> productGroups;
    private Map<String, List<SimpleCardGroup>> simpleCardGroups;
    private String shopIdForProductGroup;
    private List<CampaignTimeLimit> multipleTimeLimits;

    /**
     * The class is abstract, so instances come only from subclasses, and each subclass passes its
     * own type.
     */
    protected Campaign(CampaignType campaignType) {
        this.campaignType = campaignType;
    }

    /**
     * Creates the list on first use, so a campaign that has no conditions can still take one.
     */
    public void addCondition(CampaignCondition condition) {
        if (conditions == null) {
            conditions = new ArrayList<>();
        }
        conditions.add(condition);
    }

    public void addResult(CampaignResult result) {
        if (results == null) {
            results = new ArrayList<>();
        }
        results.add(result);
    }

    /**
     * Expects conditions to be set and i to lie between 0 and size minus one; otherwise the list
     * access throws.
     */
    public CampaignCondition getCondition(int i) {
        return conditions.get(i);
    }

    /**
     * A null qualifier set counts as having no qualifiers, so the result is false.
     */
    public boolean hasQualifier(Qualifiers qualifier) {
        return qualifiers != null && qualifiers.contains(qualifier);
    }

    public boolean hasQualifierByValut() {
        return hasQualifier(Qualifiers.BY_VALUT);
    }

    public boolean hasQualifierByAfterClose() {
        return hasQualifier(Qualifiers.AFTER_CLOSE);
    }

    /**
     * Each constant carries the display name that getLocalName returns.
     */
    public enum CampaignType {
        DISCOUNT("Скидка"),
        BONUS("Бонусы"),
        BONUS_AUTO_ACCRUE("Периодическое начисление бонусов"),
        LIMIT("Ограничение"),
        ADVERTISING("Рекламная акция"),
        COUPON("Купоны");

        private final String localName;

        CampaignType(String localName) {
            this.localName = localName;
        }

        public String getLocalName() {
            return localName;
        }
    }
}
