/*
 * Builds, unloads and records a discount for a single shop, using propertyService,
 * restCampaignDataService, apiUser, getDateNow and convertLoyaltySystemToYaml inherited from
 * DiscountScheme. buildDiscount turns five loyalty systems into YAML strings packed into an
 * EncodedDiscount. unloadToCS and unloadToVPos send that object to two different targets.
 * saveDiscountYamlToProperty stores the unloaded YAML pieces and the unload date in properties, so
 * later runs can see what was last sent.
 */
package su.obvaza.loyalty.service.discountscheme;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import su.obvaza.loyalty.commoncore.exception.CommonLoyaltyException;
import su.obvaza.loyalty.domain.LoyaltySystem;
import su.obvaza.loyalty.service.exeptions.UnloadDiscountException;
import su.obvaza.loyalty.service.impl.DiscountUnloadService;
import su.obvaza.loyalty.service.impl.model.EncodedDiscount;
import su.obvaza.loyalty.service.impl.rest.api.model.ShopInfoDto;
import su.obvaza.loyalty.service.impl.ReplaceDiscountSystemCommand;
import su.obvaza.loyalty.service.ServiceLoyaltyRestException;
import su.obvaza.loyalty.vpos.service.VPosDataService;

@Component
class DiscountSchemeSingleShop extends DiscountScheme {
  private final static Logger log = LoggerFactory.getLogger(DiscountSchemeSingleShop.class);

  @Autowired
  private VPosDataService vPosDataService;

  @Override
  public void saveDiscountYamlToProperty(String shopId, EncodedDiscount encodedDiscount) {
    // The date is taken once, before any property is written, so every value written here belongs
    // to the same unload.
    String dateUnload = getDateNow();
    //как выгружалось
    propertyService.setProperty("last.discount.date", dateUnload);
    propertyService.setProperty("last.discount.scheme", encodedDiscount.getDiscountSystem());
    // Only the second-discount scheme goes through defaultString, so a null second tree is stored
    // as an empty string while the other schemes are stored exactly as the getters return them.
    propertyService
        .setProperty("last.seconddiscount.scheme", StringUtils.defaultString(encodedDiscount.getSecondDiscountSystem()));
    propertyService.setProperty("last.bonusearn.scheme", encodedDiscount.getBonusEarnSystem());
    propertyService.setProperty("last.bonuslimit.scheme", encodedDiscount.getBonusLimitSystem());
    propertyService.setProperty("last.bonusperiodic.scheme", encodedDiscount.getBonusPeriodicSystem());

  }

  @Override
  public boolean unloadToCS(EncodedDiscount encodedDiscount, String shopId) {
    try {
      // The schema upload and the generation run share one try, so an exception from either, even
      // after the upload succeeded, ends in false; only the shop id is logged.
      restCampaignDataService.unloadSchema(encodedDiscount.encode(), apiUser);
      restCampaignDataService.runGenerateDiscount(apiUser, DiscountUnloadService.RunCommand.DISC_SYSTEM);
      return true;
    } catch (Exception e) {
      log.error(String.format("Error unloading a discount to shop %s", shopId));
      return false;
    }
  }

  @Override
  public void unloadToVPos(EncodedDiscount encodedDiscount) {
    // Each description goes through defaultString, so a null scheme is sent as an empty string;
    // the periodic bonus scheme is not part of this command.
    ReplaceDiscountSystemCommand replaceDiscountSystemCommand = new ReplaceDiscountSystemCommand();
    replaceDiscountSystemCommand.setDiscsystemdesc(StringUtils.defaultString(encodedDiscount.getDiscountSystem()));
    replaceDiscountSystemCommand.setLimitbonussystemdesc(StringUtils.defaultString(encodedDiscount.getBonusLimitSystem()));
    replaceDiscountSystemCommand.setEarnbonussystemdesc(StringUtils.defaultString(encodedDiscount.getBonusEarnSystem()));
    replaceDiscountSystemCommand.setSeconddiscsystemdesc(StringUtils.defaultString(encodedDiscount.getSecondDiscountSystem()));

    // Only ServiceLoyaltyRestException and CommonLoyaltyException are wrapped into
    // UnloadDiscountException with an English and a Russian message; any other runtime exception
    // propagates unchanged.
    try {
      vPosDataService.sendDiscount(replaceDiscountSystemCommand);
    } catch (ServiceLoyaltyRestException | CommonLoyaltyException e) {
      log.error("Ошибка выгрузки дисконта на демо кассу");
      throw new UnloadDiscountException("Error unloading a discount to VPos",
          "Ошибка выгрузки дисконта на демо кассу", e);
    }
  }

  @Override
  public EncodedDiscount buildDiscount(LoyaltySystem discountSystem,
                                       LoyaltySystem secondTreeSystem,
                                       LoyaltySystem bonusSystem,
                                       LoyaltySystem bonusPeriodicSystem,
                                       LoyaltySystem limitSystem,
                                       ShopInfoDto shopInfo) {
    // Each system is converted on its own; note that the EncodedDiscount constructor takes
    // limitYaml before bonusPeriodicYaml, the reverse of this method's parameter order.
    String discountYaml = convertLoyaltySystemToYaml(discountSystem);
    String secondTreeYaml = convertLoyaltySystemToYaml(secondTreeSystem);
    String bonusYaml = convertLoyaltySystemToYaml(bonusSystem);
    String bonusPeriodicYaml = convertLoyaltySystemToYaml(bonusPeriodicSystem);
    String limitYaml = convertLoyaltySystemToYaml(limitSystem);
    return new EncodedDiscount(discountYaml, secondTreeYaml, bonusYaml, limitYaml, bonusPeriodicYaml);
  }
}
