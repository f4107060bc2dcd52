/*
 * Base unloader that asks its builder for five LoyaltySystem trees, lets a subclass encode them
 * into an EncodedDiscount, and has the subclass write the result to properties before the property
 * profile is saved. setBuilder must be called before buildDiscount(shopInfo); the factory does
 * this. apiUser holds API credentials read from properties and is rebuilt whenever the username or
 * password property changes, so subclasses always send the current pair.
 */
package su.obvaza.loyalty.service.discountscheme;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import su.obvaza.loyalty.domain.LoyaltySystem;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.converter.DiscountToStringConverter;
import su.obvaza.loyalty.domain.converter.LoyaltyToDiscountConverter;
import su.obvaza.loyalty.service.impl.RestCampaignDataService;
import su.obvaza.loyalty.service.impl.model.EncodedDiscount;
import su.obvaza.loyalty.service.impl.rest.api.model.ShopInfoDto;
import su.obvaza.loyalty.util.service.PropertyService;
import su.obvaza.loyaltylib.domain.java.discountsystem.DiscountSystem;

/** Базовая реализация схемы скидок */
@Component
@Scope("prototype")
public abstract class DiscountScheme implements IDiscountScheme, IDiscountSchemeBuilder {
  private static final Logger log = LoggerFactory.getLogger(DiscountScheme.class);

  @Autowired protected RestCampaignDataService restCampaignDataService;
  @Autowired protected PropertyService propertyService;

  protected LoyaltyUser apiUser;

  private BaseLoyaltySchemeBuilder builder;

  /**
   * Runs after injection, so propertyService is available; changes to any other property are
   * ignored by this listener.
   */
  @PostConstruct
  private void init() {
    initApiUser();

    propertyService.addPropertyChangeListener(
        changedProperty -> {
          if (Arrays.asList("api.username", "api.password")
              .contains(changedProperty.getPropertyName())) {
            initApiUser();
          }
        });
  }

  /**
   * Получение текущей даты и времени для фиксации событий
   *
   * @return текущие дата и время в формате dd.MM.yyyy HH:mm
   */
  protected String getDateNow() {
    // Uses minute precision and the JVM's default time zone.
    DateTimeFormatter discountDateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    return LocalDateTime.now().format(discountDateTimeFormatter);
  }

  /**
   * Конвертация системы лояльности в yaml.
   *
   * @param loyaltySystem определение системы лояльности к конвертации
   * @return yaml описание настроечной схемы параметров лояльности
   */
  protected String convertLoyaltySystemToYaml(LoyaltySystem loyaltySystem) {
    // A null tree, such as a disabled second tree, becomes a null YAML string instead of failing.
    if (loyaltySystem == null) {
      return null;
    }

    return getDiscountSystemAsString(LoyaltyToDiscountConverter.convert(loyaltySystem));
  }

  private String getDiscountSystemAsString(DiscountSystem ds) {
    return DiscountToStringConverter.convert(ds);
  }

  @Override
  public EncodedDiscount buildDiscount(ShopInfoDto shopInfo) {

    if (builder == null) {
      throw new UnsupportedOperationException("Loyalty system builder was not defined");
    }

    // Call order matters because the builder's placeholder map is shared: the bonus build changes
    // the rounding values that the accrue and limit builds then use, while the discount builds
    // reset them first.
    LoyaltySystem discountSystem = builder.buildDiscountYaml();
    LoyaltySystem secondTreeSystem = builder.buildSecondDiscountYaml();
    LoyaltySystem bonusSystem = builder.buildBonusYaml();
    LoyaltySystem bonusPeriodicSystem = builder.buildBonusAccrueYaml();
    LoyaltySystem limitSystem = builder.buildLimitYaml();

    return buildDiscount(
        discountSystem, secondTreeSystem, bonusSystem, bonusPeriodicSystem, limitSystem, shopInfo);
  }

  @Override
  public void save(String shopId, EncodedDiscount encodedDiscount) {

    saveDiscountYamlToProperty(shopId, encodedDiscount);

    // The subclass only sets properties; this call persists them under the current profile.
    propertyService.saveProperties(propertyService.getProfile());

    log.info("save yaml to mongo - {}. Type unloader - {}", getDateNow(), getTypeUnloader());
  }

  @Override
  public boolean isDiscountChanged() {
    // Always reports no change.
    return false;
  }

  @Override
  public String getTypeUnloader() {
    return getClass().getSimpleName();
  }

  @Override
  public IDiscountScheme getUnloader() {
    return this;
  }

  /**
   * Encodes trees that were built earlier, so one set of trees can be encoded without calling the
   * builder again.
   */
  @Override
  public EncodedDiscount buildUnloaderDiscount(
      LoyaltySystem discountSystem,
      LoyaltySystem secondTreeSystem,
      LoyaltySystem bonusSystem,
      LoyaltySystem bonusPeriodicSystem,
      LoyaltySystem limitSystem,
      ShopInfoDto shopInfo) {

    return buildDiscount(
        discountSystem, secondTreeSystem, bonusSystem, bonusPeriodicSystem, limitSystem, shopInfo);
  }

  private void initApiUser() {
    String login = propertyService.getProperty("api.username");
    String password = propertyService.getProperty("api.password");

    // The whole user object is replaced, not mutated, and missing properties pass through to the
    // builder as they are.
    apiUser = LoyaltyUser.builder().userName(login).password(password).build();
  }

  public abstract void saveDiscountYamlToProperty(String shopId, EncodedDiscount encodedDiscount);

  public abstract EncodedDiscount buildDiscount(
      LoyaltySystem discountSystem,
      LoyaltySystem secondTreeSystem,
      LoyaltySystem bonusSystem,
      LoyaltySystem bonusPeriodicSystem,
      LoyaltySystem limitSystem,
      ShopInfoDto shopInfo);

  public void setBuilder(BaseLoyaltySchemeBuilder builders) {
    this.builder = builders;
  }
}
