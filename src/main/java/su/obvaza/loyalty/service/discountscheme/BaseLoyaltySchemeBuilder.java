/*
 * Builds LoyaltySystem trees (discount, second discount, bonus, bonus auto-accrue and limit) from
 * campaign groups that each typed CampaignService supplies through the subclass's
 * getCampaignGroups. Each build method passes its tree to ReplaceCampaignService.replaceExpression
 * with the shared replaceValues map, which prepareVariables fills from properties. The map is
 * mutable instance state. buildBonusYaml overwrites roundValue and riseRoundValue with the bonus
 * scale and does not restore them, so buildBonusAccrueYaml and buildLimitYaml, which never call
 * prepareVariables, see whatever the previous build left. The discount and bonus builds also
 * append a counters group derived from their own groups.
 */
package su.obvaza.loyalty.service.discountscheme;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import su.obvaza.loyalty.domain.AdvertisingCampaign;
import su.obvaza.loyalty.domain.BonusAutoAccrueCampaign;
import su.obvaza.loyalty.domain.BonusCampaign;
import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignGroup;
import su.obvaza.loyalty.domain.CouponCampaign;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.LimitCampaign;
import su.obvaza.loyalty.domain.LoyaltySystem;
import su.obvaza.loyalty.domain.converter.DiscountToStringConverter;
import su.obvaza.loyalty.service.dao.CouponFormatRepository;
import su.obvaza.loyalty.service.CampaignService;
import su.obvaza.loyalty.service.misc.CounterCampaignConverter;
import su.obvaza.loyalty.service.misc.CouponCampaignProcessor;
import su.obvaza.loyalty.service.misc.ReplaceCampaignService;
import su.obvaza.loyalty.util.service.PropertyService;
import su.obvaza.loyaltylib.domain.java.discountsystem.DiscountSystem;

/** Базовый класс реализации строителя дисконтной схемы из кампаний */
abstract class BaseLoyaltySchemeBuilder {

  /**
   * Log pattern shared by the three discount-tree builders.
   */
  private static final String ORIGIN_LOYALTY_DISCOUNT_SYSTEM = "origin loyalty discount system: {}";
  private static final Logger log = LoggerFactory.getLogger(BaseLoyaltySchemeBuilder.class);

  private final CampaignService<DiscountCampaign> discountCampaignService;
  private final CampaignService<BonusCampaign> bonusCampaignService;
  private final CampaignService<BonusAutoAccrueCampaign> bonusAutoAccrueCampaignService;
  private final CampaignService<LimitCampaign> limitCampaignService;
  private final CampaignService<AdvertisingCampaign> advertisingCampaignService;
  private final CampaignService<CouponCampaign> couponCampaignService;
  private final PropertyService propertyService;
  private final CouponFormatRepository couponFormatRepository;

  /**
   * Overwritten on every prepareVariables call and read only there.
   */
  private Integer discountScale;
  private Boolean calculateAnyway;

  /**
   * Placeholder map with keys roundValue, riseRoundValue and calculateAnyway, handed to every
   * replaceExpression call; discount and bonus builds write different values into the same keys.
   */
  private Map<String, String> replaceValues;

  /**
   * Field injection happens after the constructor runs, so this is still null inside it; only
   * addCountersGroup uses it.
   */
  @Autowired
  private CounterCampaignConverter counterCampaignConverter;

  /**
   * prepareVariables runs here so the map is filled before any build; values.discount.round must
   * parse as an integer, since Integer.valueOf throws NumberFormatException on null or non-numeric
   * text.
   */
  public BaseLoyaltySchemeBuilder(
      CampaignService<DiscountCampaign> discountCampaignService,
      CampaignService<BonusCampaign> bonusCampaignService,
      CampaignService<BonusAutoAccrueCampaign> bonusAutoAccrueCampaignService,
      CampaignService<LimitCampaign> limitCampaignService,
      CampaignService<AdvertisingCampaign> advertisingCampaignService,
      CampaignService<CouponCampaign> couponCampaignService,
      PropertyService propertyService,
      CouponFormatRepository couponFormatRepository) {
    this.discountCampaignService = discountCampaignService;
    this.bonusCampaignService = bonusCampaignService;
    this.bonusAutoAccrueCampaignService = bonusAutoAccrueCampaignService;
    this.limitCampaignService = limitCampaignService;
    this.advertisingCampaignService = advertisingCampaignService;
    this.couponCampaignService = couponCampaignService;
    this.propertyService = propertyService;
    this.couponFormatRepository = couponFormatRepository;
    replaceValues = new HashMap<>();
    prepareVariables();
  }

  /**
   * Single-tree layout: advertising groups, then processed coupon groups, then discount groups;
   * replacement covers all of them, but the counters group is built from the discount groups only.
   */
  public LoyaltySystem buildDiscountYamlOld() {
    LoyaltySystem discSchema = new LoyaltySystem();
    discSchema.addGroups(getCampaignGroups(advertisingCampaignService));

    List<CampaignGroup> couponGroups = getCampaignGroups(couponCampaignService);
    log.trace("Coupon group before yaml: {}", couponGroups);

    // Called for its effect on couponGroups before they are added; Boolean.valueOf gives false for
    // a missing property or any text other than "true", ignoring case.
    CouponCampaignProcessor.process(
        couponGroups,
        couponFormatRepository.findAll(),
        Boolean.valueOf(propertyService.getProperty("coupon.oldFormat")));

    discSchema.addGroups(couponGroups); // add processed coupon campaign group

    // Restores the discount rounding values, which a previous buildBonusYaml may have replaced.
    prepareVariables();
    List<CampaignGroup> discGroup = getCampaignGroups(discountCampaignService);
    discSchema.addGroups(discGroup);

    ReplaceCampaignService.replaceExpression(discSchema, replaceValues);
    addCountersGroup(discGroup, discSchema);

    log.debug(ORIGIN_LOYALTY_DISCOUNT_SYSTEM, discSchema);
    return discSchema;
  }

  /**
   * Two-tree layout: advertising and coupon groups move to buildSecondDiscountYaml, so this tree
   * holds only discount groups plus counters.
   */
  public LoyaltySystem buildDiscountYamlNew() {
    LoyaltySystem discSchema = new LoyaltySystem();

    prepareVariables();
    List<CampaignGroup> discGroup = getCampaignGroups(discountCampaignService);

    discSchema.addGroups(discGroup);

    ReplaceCampaignService.replaceExpression(discSchema, replaceValues);
    addCountersGroup(discGroup, discSchema);

    log.debug(ORIGIN_LOYALTY_DISCOUNT_SYSTEM, discSchema);
    return discSchema;
  }

  /**
   * Returns null when the second tree is disabled; convertLoyaltySystemToYaml turns that null into
   * a null YAML string.
   */
  public LoyaltySystem buildSecondDiscountYaml() {

    if (!propertyService.isBuildSecondTree()) {
      return null;
    }

    LoyaltySystem discSchema = new LoyaltySystem();
    discSchema.addGroups(getCampaignGroups(advertisingCampaignService));

    List<CampaignGroup> couponGroups = getCampaignGroups(couponCampaignService);
    log.trace("Coupon group before yaml: {}", couponGroups);

    CouponCampaignProcessor.process(
        couponGroups,
        couponFormatRepository.findAll(),
        Boolean.valueOf(propertyService.getProperty("coupon.oldFormat")));

    discSchema.addGroups(couponGroups); // add processed coupon campaign group

    // Resets the discount values before replacement, because this tree may be built right after
    // the bonus one.
    prepareVariables();
    ReplaceCampaignService.replaceExpression(discSchema, replaceValues);

    log.debug(ORIGIN_LOYALTY_DISCOUNT_SYSTEM, discSchema);
    return discSchema;
  }

  public LoyaltySystem buildBonusYaml() {
    LoyaltySystem bonusSchema = new LoyaltySystem();
    List<CampaignGroup> bonusGroup = getCampaignGroups(bonusCampaignService);
    bonusSchema.addGroups(bonusGroup);

    // Example: values.bonus.round = 2 gives roundValue "2" and riseRoundValue
    // String.valueOf(1e-4), which is "1.0E-4"; a scale of 0 gives "0.01".
    Integer bonusScale = Integer.valueOf(propertyService.getProperty("values.bonus.round"));
    // A negative scale falls back to 1, not 0.
    if (bonusScale < 0) {
      log.warn("Scale can`t be negative: {}", bonusScale);
      bonusScale = 1;
    }
    replaceValues.put("roundValue", String.valueOf(bonusScale));
    replaceValues.put("riseRoundValue", String.valueOf(Math.pow(10, -(bonusScale + 2))));

    ReplaceCampaignService.replaceExpression(bonusSchema, replaceValues);

    log.debug("origin loyalty bonus system: {}", bonusSchema);

    // Counters are added after replacement, so the counters group never passes through
    // replaceExpression.
    addCountersGroup(bonusGroup, bonusSchema);

    return bonusSchema;
  }

  /**
   * Picks the top-level groups named default, additional and kit; a missing one is passed as null,
   * and if a name repeats, the last group with it wins. The converted group is always appended.
   */
  private void addCountersGroup(List<CampaignGroup> campaignGroups, LoyaltySystem schema) {
    // собираем группы для построения счетчиков
    CampaignGroup defaultGroup = null;
    CampaignGroup additionalGroup = null;
    CampaignGroup kitGroup = null;

    for (CampaignGroup group : campaignGroups) {
      if ("default".equals(group.getName())) {
        defaultGroup = group;
      } else if ("additional".equals(group.getName())) {
        additionalGroup = group;
      } else if ("kit".equals(group.getName())) {
        kitGroup = group;
      }
    }

    CampaignGroup countersGroup =
        counterCampaignConverter.convertCounterCampaignGroup(defaultGroup, additionalGroup, kitGroup);
    log.trace("Counter group: {}", countersGroup);
    schema.addGroup(countersGroup);
  }

  public LoyaltySystem buildBonusAccrueYaml() {
    LoyaltySystem bonusAccrueSchema = new LoyaltySystem();
    // setCampaignGroups replaces the group list instead of appending to it. No prepareVariables
    // call is made here, so the rounding values are whatever the last build left.
    bonusAccrueSchema.setCampaignGroups(getCampaignGroups(bonusAutoAccrueCampaignService));

    ReplaceCampaignService.replaceExpression(bonusAccrueSchema, replaceValues);

    log.debug("origin loyalty bonus accrue system: {}", bonusAccrueSchema);

    return bonusAccrueSchema;
  }

  public LoyaltySystem buildDiscountYaml() {
    boolean secondDiscount = propertyService.isBuildSecondTree();
    // isBuildSecondTree selects the layout: true uses the discount-only tree, false uses the
    // combined tree.
    if (BooleanUtils.isTrue(secondDiscount)) {
      return buildDiscountYamlNew();
    }

    return buildDiscountYamlOld();
  }

  public LoyaltySystem buildLimitYaml() {
    LoyaltySystem limitSchema = new LoyaltySystem();
    limitSchema.setCampaignGroups(getCampaignGroups(limitCampaignService));

    ReplaceCampaignService.replaceExpression(limitSchema, replaceValues);
    log.debug("origin loyalty limit system: {}", limitSchema);
    return limitSchema;
  }

  /**
   * Subclasses decide how a service's campaigns become groups; every build method relies on this.
   */
  protected abstract <T extends Campaign> List<CampaignGroup> getCampaignGroups(
      CampaignService<T> campaignService);

  public String getDiscountSystemAsString(DiscountSystem ds) {
    log.debug("converted yuki discount system: {}", ds);

    return DiscountToStringConverter.convert(ds);
  }

  private void prepareVariables() {
    // Example: values.discount.round = 2 gives roundValue "2" and riseRoundValue "1.0E-4";
    // calculateAnyway is written as capitalised "True" or "False", and it is "False" when the
    // property is missing.
    discountScale = Integer.valueOf(propertyService.getProperty("values.discount.round"));
    calculateAnyway =
        Boolean.valueOf(propertyService.getProperty("values.counter.calculateimpact"));

    if (discountScale < 0) {
      log.warn("Scale can`t be negative: {}", discountScale);
      discountScale = 1;
    }

    replaceValues.put("roundValue", String.valueOf(discountScale));
    replaceValues.put("riseRoundValue", String.valueOf(Math.pow(10, -(discountScale + 2))));
    replaceValues.put("calculateAnyway", calculateAnyway ? "True" : "False");
  }
}
