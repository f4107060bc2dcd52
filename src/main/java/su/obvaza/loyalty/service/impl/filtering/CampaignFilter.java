/*
 * Mutable bean holding the criteria for selecting advertising campaigns. Lombok's @Data generates
 * the getters, setters, equals, hashCode and toString, and @NoArgsConstructor supplies the empty
 * constructor. Callers build a filter by calling setters or by adding to the sets.
 */
package su.obvaza.loyalty.service.impl.filtering;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;
import su.obvaza.loyalty.domain.AdvertisingCampaign;
import su.obvaza.loyalty.domain.CampaignObjectType;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.ShopLabel;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.domain.utils.DayOfWeek;

/**
 * Фильтр (критерии выборки) для рекламных кампаний
 */
@Data
@NoArgsConstructor
public class CampaignFilter {

	private String campaignGroupId;
	private String name;
	private String nameLike;
	private Date activeAfter;
	private Date activeBefore;
	private Date activeAt;
	private String parentId;
	private String compositeParentId;
	/**
	 * Every collection criterion starts as an empty HashSet, so callers can add to it through its
	 * getter without a null check; the generated setters can still replace it, even with null.
	 */
	private Set<String> codes = new HashSet<>();
	private Set<CampaignState> states = new HashSet<>();
	private Set<CampaignState> statesExcluded = new HashSet<>();
	/**
	 * Boxed Boolean, so it can be null as well as true or false.
	 */
	private Boolean countStatesEvenIfStatesSetIsEmpty;
	private Set<CollectionDescriptor> collections = new HashSet<>();
	private Set<ResultTemplate.ResultTemplateTag> templateTags = new HashSet<>();
	private Set<CampaignResult.ResultType> resultTypes = new HashSet<>();
	private Set<CampaignObjectType> campaignObjectTypes = new HashSet<>();
	private Set<String> campaignResultTemplateIds = new HashSet<>();
	private Set<String> campaignConditionTemplateIds = new HashSet<>();
	private Set<String> campaignFields = new HashSet<>();
	private Set<DayOfWeek> weekDays = new HashSet<>();
	private Set<ShopLabel> shopLabels = new HashSet<>();
	/**
	 * Stays null unless set.
	 */
	private AdvertisingCampaign.Order order;

}
