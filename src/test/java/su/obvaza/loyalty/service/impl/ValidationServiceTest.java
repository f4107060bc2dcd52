/*
 * Tests the static rules of ValidationService one by one, feeding each a hand-built campaign,
 * template or value and checking whether it passes and the exact message it gives. Most rules
 * throw ClientException, and rejected() runs such a call and compares the message. checkAllUi
 * instead returns the list of all messages, and checkCampaignQualifiers returns a
 * ValidationResult. Results come from message(), which fakes a CampaignResult of any type, or from
 * the concrete result classes.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import su.obvaza.loyalty.domain.AdvertisingCampaign;
import su.obvaza.loyalty.domain.BonusCampaign;
import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignObjectType;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.CampaignResultCoupon;
import su.obvaza.loyalty.domain.CampaignResultImpact;
import su.obvaza.loyalty.domain.CampaignResultKitObject;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.CampaignTimeLimit;
import su.obvaza.loyalty.domain.CompositeCampaign;
import su.obvaza.loyalty.domain.CouponCampaign;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.DiscountRateSum;
import su.obvaza.loyalty.domain.Qualifiers;
import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.domain.catalogs.CatalogItem;
import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.domain.template.VariableType;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.service.impl.utils.ValidationResult;

/**
 * Правила ValidationService и их сообщения пользователю (позиционные условия - в
 * ValidationServiceConditionTest).
 */
public class ValidationServiceTest {

    /**
     * Runnable cannot throw the checked ClientException, so the lambdas given to rejected() use
     * this interface.
     */
    private interface Check {
        void run() throws ClientException;
    }

    /**
     * The AssertionError from fail is not a ClientException, so an accepted input escapes the
     * catch and fails the test with the expected message in its text.
     */
    private static void rejected(String message, Check check) {
        try {
            check.run();
            fail("accepted, expected: " + message);
        } catch (ClientException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Reads arguments as key, value pairs: inputs("a", "1") gives {a=1}; no arguments give an
     * empty map, and an odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, String> inputs(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void templateInputs() throws ClientException {
        ConditionTemplate template = new ConditionTemplate();
        template.setId("t");
        // count must be an integer from 2 to 10; both bounds are accepted below.
        template.addVariable("count", new TemplateVariable(VariableType.INT), new TemplateVariable.Rule(TemplateVariable.RuleType.MIN, "2"),
                new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "10"));
        template.addVariable("percent", new TemplateVariable(VariableType.DOUBLE));
        template.addVariable("name", new TemplateVariable(VariableType.STRING));

        // Two decimals ("12.50") and none ("12") both pass for a DOUBLE variable.
        ValidationService.checkTemplateInputs(template, inputs("count", "10", "percent", "12.50", "name", "x"));
        ValidationService.checkTemplateInputs(template, inputs("count", "2", "percent", "12", "name", "x"));
        // Two inputs for three variables: the count mismatch is expected before any name is looked
        // at.
        rejected("Количество значений не совпадает с их кол-вом в шаблоне",
                () -> ValidationService.checkTemplateInputs(template, inputs("count", "5", "percent", "1")));
        // Three inputs, but "other" replaces "name".
        rejected("Входящие значения не содержат значение с идентификатором name",
                () -> ValidationService.checkTemplateInputs(template, inputs("count", "5", "percent", "1", "other", "x")));
        // A value of a single space counts as empty.
        rejected("Входящее значение name пустое",
                () -> ValidationService.checkTemplateInputs(template, inputs("count", "5", "percent", "1", "name", " ")));
        // "5.0" is numeric but not an integer.
        rejected("Параметр count должен быть целочисленным",
                () -> ValidationService.checkTemplateInputs(template, inputs("count", "5.0", "percent", "1", "name", "x")));
        // The message prints the offending value as a double, so 11 appears as 11.0.
        rejected("Значение параметра count не может быть больше 10. Фактическое значение: 11.0",
                () -> ValidationService.checkTemplateInputs(template, inputs("count", "11", "percent", "1", "name", "x")));
        // Unlike the maximum message, the minimum message gives no actual value.
        rejected("Значение параметра count не может быть меньше 2.",
                () -> ValidationService.checkTemplateInputs(template, inputs("count", "1", "percent", "1", "name", "x")));
        rejected("Отрицательное значение параметра percent недопустимо.",
                () -> ValidationService.checkTemplateInputs(template, inputs("count", "5", "percent", "-1", "name", "x")));
        String doubleFormat = "Параметр percent должен быть дробным числом. Формат: до двух знаков после запятой через точку.";
        // Three decimals, a trailing point, a comma separator and Infinity all break the format
        // rule.
        for (String wrong : Arrays.asList("12.505", "12.", "1,5", "Infinity")) {
            rejected(doubleFormat,
                    () -> ValidationService.checkTemplateInputs(template, inputs("count", "5", "percent", wrong, "name", "x")));
        }
        // A null template is reported even though the inputs are an empty map.
        rejected("Шаблон = null.", () -> ValidationService.checkTemplateInputs(null, inputs()));
        rejected("Входные значения = null.", () -> ValidationService.checkTemplateInputs(template, null));
    }

    @Test
    public void codeDatesAndTimeLimits() throws ClientException {
        // With the flag true the code may exceed the int range: 3000000000 passes as a long but
        // fails against 2147483647 when the flag is false.
        ValidationService.checkCode("3000000000", true);
        rejected("Код акции должен быть целым числом до 2147483647", () -> ValidationService.checkCode("3000000000", false));
        // Non-numeric text fails with the long-range message.
        rejected("Код акции должен быть целым числом до 9223372036854775807", () -> ValidationService.checkCode("1a", true));

        // Dates 2000 and 1000 ms after the epoch: the start is later than the end.
        rejected("Дата начала действия акции позже даты окончания.",
                () -> ValidationService.checkDate(new Date(2000), new Date(1000)));

        DiscountCampaign campaign = new DiscountCampaign();
        // Ten days ahead, so the period is in the future and only the time limit can fail.
        Date day = new Date(System.currentTimeMillis() + 10L * 24 * 3600 * 1000);
        campaign.setBegin(day);
        campaign.setEnd(day);
        CampaignTimeLimit limit = new CampaignTimeLimit();
        // The limit runs from 18:00 to 09:00 the next day; with start and end on the same day it
        // overruns the period, and moving the end one day later makes it fit.
        limit.setDateTimeStart("18:00");
        limit.setDateTimeEnd("09:00");
        campaign.setMultipleTimeLimits(Collections.singletonList(limit));
        rejected("Временные ограничения выходят за период действия акции.", () -> ValidationService.checkTimeLimit(campaign));
        campaign.setEnd(new Date(day.getTime() + 24L * 3600 * 1000));
        ValidationService.checkTimeLimit(campaign);

        // An end one minute in the past.
        campaign.setEnd(new Date(System.currentTimeMillis() - 60_000));
        rejected("Дата окончания акции раньше текущей.", () -> ValidationService.checkOldDate(campaign));
    }

    @Test
    public void resultsOfCampaignTypes() throws ClientException {
        DiscountCampaign discount = new DiscountCampaign();
        // An empty list, so the first check is that some result exists.
        discount.setResults(new java.util.ArrayList<>());
        rejected("В акции отсутствует результат.", () -> ValidationService.checkResult(discount));
        discount.addResult(message(CampaignResult.ResultType.MESSAGEREPORT));
        // Two message results and no impact.
        discount.addResult(message(CampaignResult.ResultType.MESSAGEREPORT));
        rejected("В акции отсутствует результат воздействие или присутствует 2 таких результата.",
                () -> ValidationService.checkResult(discount));
        discount.addResult(new CampaignResultImpact());
        ValidationService.checkResult(discount);
        // A kit result next to the impact yields the same message as a missing or doubled impact.
        discount.addResult(new CampaignResultKitObject());
        rejected("В акции отсутствует результат воздействие или присутствует 2 таких результата.",
                () -> ValidationService.checkResult(discount));
        discount.addResult(new CampaignResultImpact());
        // A second impact changes the message to the explicit IMPACT count.
        rejected("В акции присутствуют более 1 результата с типом IMPACT", () -> ValidationService.checkResult(discount));

        CouponCampaign coupon = new CouponCampaign();
        coupon.addResult(message(CampaignResult.ResultType.MESSAGECASH));
        // A coupon campaign needs a coupon result.
        rejected("В акции отсутствует результат купон.", () -> ValidationService.checkResult(coupon));
        coupon.addResult(new CampaignResultCoupon());
        ValidationService.checkResult(coupon);
        coupon.addResult(message(CampaignResult.ResultType.MESSAGEREPORT));
        // MESSAGEREPORT is not allowed in a coupon campaign; the offending type is named in
        // brackets.
        rejected("Присутствует результат не подходящий данному типу акции [MESSAGEREPORT]",
                () -> ValidationService.checkResult(coupon));

        AdvertisingCampaign advertising = new AdvertisingCampaign();
        advertising.addResult(message(CampaignResult.ResultType.MESSAGECLIENT));
        ValidationService.checkResult(advertising);
        // A client message alone satisfies both advertising rules.
        ValidationService.checkAdvertMessage(advertising);
        advertising.addResult(new CampaignResultImpact());
        // An impact breaks both advertising rules, each with its own message.
        rejected("Присутствует результат не подходящий данному типу акции [IMPACT]",
                () -> ValidationService.checkResult(advertising));
        rejected("В рекламную акцию нельзя добавлять результаты отличные от сообщений.",
                () -> ValidationService.checkAdvertMessage(advertising));
    }

    @Test
    public void checkObjectRules() throws ClientException {
        DiscountCampaign campaign = new DiscountCampaign();
        campaign.setObjectType(CampaignObjectType.CHECK);
        campaign.setActualWithAll(false);
        CampaignResultImpact impact = new CampaignResultImpact();
        impact.setRate(new DiscountRateSum());
        campaign.addResult(impact);
        // A sum-rate impact on the whole check must be combined with other campaigns; with
        // actualWithAll true it passes.
        rejected("Акция с суммовым результатом на всю покупку должна суммироваться с другими акциями.",
                () -> ValidationService.checkSumRateInCheck(campaign));
        campaign.setActualWithAll(true);
        ValidationService.checkSumRateInCheck(campaign);

        campaign.addResult(message(CampaignResult.ResultType.POSITION_NOTIFICATION));
        // A position notification conflicts with the CHECK object type but is accepted once the
        // object is POSITION.
        rejected("Уведомление на позицию не может быть применено в акции с результатом на чек",
                () -> ValidationService.checkPositionNotificationAndCampaignObject(campaign));
        campaign.setObjectType(CampaignObjectType.POSITION);
        ValidationService.checkPositionNotificationAndCampaignObject(campaign);

        campaign.addResult(new CampaignResultKitObject());
        // Adding a kit result while actualWithAll is still true is refused.
        rejected("Наборную акцию нельзя суммировать с другими акциями.", () -> ValidationService.checkActualWithAll(campaign));
    }

    /** checkAllUi собирает сообщения всех нарушенных правил, не останавливаясь на первом. */
    @Test
    public void allUiChecksAreCollected() {
        AdvertisingCampaign campaign = new AdvertisingCampaign();
        campaign.setBegin(new Date(2000));
        campaign.setEnd(new Date(1000));
        campaign.setActualWithAll(true);
        campaign.addResult(new CampaignResultKitObject());
        // No exception here: all four messages come back in this order: dates, advertising
        // results, result type, kit combination.
        assertEquals(Arrays.asList("Дата начала действия акции позже даты окончания.",
                "В рекламную акцию нельзя добавлять результаты отличные от сообщений.",
                "Присутствует результат не подходящий данному типу акции [KIT_OBJECT]",
                "Наборную акцию нельзя суммировать с другими акциями."), ValidationService.checkAllUi(campaign));
    }

    @Test
    public void catalogsOfResult() throws ClientException {
        DiscountCampaign campaign = new DiscountCampaign();
        ResultTemplate template = new ResultTemplate();
        // The template names a CATALOG variable; the impact's value for it ("7") must match a
        // campaign catalog with that catalogId.
        template.addVariable("catalog", new TemplateVariable(VariableType.CATALOG));
        campaign.setResultTemplate(template);
        CampaignResultImpact impact = new CampaignResultImpact();
        impact.setValues(inputs("catalog", "7"));
        campaign.addResult(impact);
        CatalogItem item = CatalogItem.builder().code("100").price(10.0).maxcount(5.0).build();
        Catalog catalog = Catalog.builder().catalogId(7).catalogItems(Collections.singletonList(item)).build();
        campaign.setCampaignCatalogs(Collections.singletonList(catalog));
        // Valid item: code 100, price 10, max count 5.
        ValidationService.checkCatalogs(campaign);

        item.setPrice(-1.0);
        rejected("Отрицательная цена элемента каталога. Название параметра каталога catalog",
                () -> ValidationService.checkCatalogs(campaign));
        item.setPrice(10.0);
        // A max count of 0.01 is rejected with the greater-than-zero message.
        item.setMaxcount(0.01);
        rejected("Максимальное количество элемента каталога должна быть больше 0. Название параметра каталога catalog",
                () -> ValidationService.checkCatalogs(campaign));
        // A null max count is not checked, so the next failure is the multiplicity 0.5.
        item.setMaxcount(null);
        item.setMultiplicity(new java.math.BigDecimal("0.5"));
        rejected("Кратность элемента каталога должна быть больше 0. Название параметра каталога catalog",
                () -> ValidationService.checkCatalogs(campaign));
        item.setMultiplicity(null);
        // A blank code counts as empty.
        item.setCode(" ");
        rejected("Код элемента каталога пустой. Название параметра каталога catalog",
                () -> ValidationService.checkCatalogs(campaign));
        catalog.setCatalogItems(Collections.emptyList());
        rejected("Каталог пустой. Название параметра каталога catalog", () -> ValidationService.checkCatalogs(campaign));
        // No campaign catalog has id 8.
        impact.setValues(inputs("catalog", "8"));
        rejected("Не найден каталог. Название параметра каталога catalog", () -> ValidationService.checkCatalogs(campaign));
        // A non-integer id; this message names the parameter as type=name.
        impact.setValues(inputs("catalog", "x"));
        rejected("ИД каталога не целочисленное. Название параметра каталога CATALOG=catalog",
                () -> ValidationService.checkCatalogs(campaign));

        // список товаров (PRODUCT_LIST) проверяется только на коды
        template.getVariables().put("catalog", new TemplateVariable(VariableType.PRODUCT_LIST));
        // Same id, code and catalog restored, but the price stays negative.
        impact.setValues(inputs("catalog", "7"));
        item.setCode("100");
        item.setPrice(-1.0);
        catalog.setCatalogItems(Collections.singletonList(item));
        // The negative price that failed for CATALOG passes now, since only codes are checked.
        ValidationService.checkCatalogs(campaign);
    }

    @Test
    public void simpleValues() throws ClientException {
        // A leading # with six hex digits in mixed case passes; the same digits without # are
        // rejected.
        ValidationService.checkColor("#1a2B3c");
        rejected("Неверный HEX код цвета: 1a2b3c", () -> ValidationService.checkColor("1a2b3c"));
        rejected("Сообщение пустое", () -> ValidationService.checkMessage("  "));
        // Priorities 1 and 10 are both inside the range; 0 and 11 are outside.
        ValidationService.checkCampaignPriorityRange(1);
        ValidationService.checkCampaignPriorityRange(10);
        rejected("Приоритет акции должен быть в пределах диапазона [1;10]", () -> ValidationService.checkCampaignPriorityRange(0));
        rejected("Приоритет акции должен быть в пределах диапазона [1;10]", () -> ValidationService.checkCampaignPriorityRange(11));
        // A start condition without an end is allowed, the reverse is not.
        ValidationService.liveLimitChecker(BonusCampaign.BeginCondition.DATE, BonusCampaign.EndCondition.NOT_SET);
        rejected("Нельзя задать окончание действия без начала",
                () -> ValidationService.liveLimitChecker(BonusCampaign.BeginCondition.NOT_SET, BonusCampaign.EndCondition.DATE));
    }

    @Test
    public void compositeCampaigns() throws ClientException {
        DiscountCampaign onCheck = new DiscountCampaign();
        onCheck.setName("Чек");
        onCheck.setCode("5");
        onCheck.setObjectType(CampaignObjectType.CHECK);
        onCheck.setState(CampaignState.ACTIVE);
        onCheck.addResult(new CampaignResultImpact());
        List<Campaign> campaigns = Collections.singletonList(onCheck);
        // An active campaign on the check cannot join a composite with the MAXFORPOS interaction.
        rejected("Акция 'Чек' применяется на чек и не может быть выбрана с взаимодействием 'Максимум по позициям'",
                () -> ValidationService.checkCompositeResultsForActualWithAll(CompositeCampaign.InteractionType.MAXFORPOS, campaigns));
        onCheck.setState(CampaignState.CLOSE);
        // The same campaign in CLOSE state passes, as asserted.
        ValidationService.checkCompositeResultsForActualWithAll(CompositeCampaign.InteractionType.MAXFORPOS, campaigns);

        DiscountCampaign kit = new DiscountCampaign();
        kit.setName("Набор");
        kit.setCode("6");
        kit.addResult(new CampaignResultKitObject());
        // A kit result in any member campaign is refused; the message spans two lines.
        rejected("Акция 'Набор' использует наборный шаблон результата.\nНаборные шаблоны не могут быть использованы в составной акции.",
                () -> ValidationService.checkCompositeKitResults(Arrays.asList(onCheck, kit)));
        // Codes 5 and 6 differ; setting both to 5 makes them pass.
        rejected("Акции в составной должны иметь одинаковый код.",
                () -> ValidationService.checkCodesInCompositeCampaign(Arrays.asList(onCheck, kit)));
        kit.setCode("5");
        ValidationService.checkCodesInCompositeCampaign(Arrays.asList(onCheck, kit));
    }

    @Test
    public void currencyQualifiers() {
        DiscountCampaign campaign = new DiscountCampaign();
        campaign.setQualifiers(EnumSet.of(Qualifiers.BY_VALUT));
        campaign.addResult(new CampaignResultImpact());
        // A currency discount with only an impact succeeds.
        assertTrue(ValidationService.checkCampaignQualifiers(campaign).isSuccess());

        campaign.addResult(message(CampaignResult.ResultType.MESSAGECASH));
        campaign.setQualifiers(EnumSet.of(Qualifiers.BY_VALUT, Qualifiers.AFTER_CLOSE));
        // A cash message plus AFTER_CLOSE breaks two rules; the result joins both reasons, each
        // line starting with " - " and ending with " \n".
        ValidationResult result = ValidationService.checkCampaignQualifiers(campaign);
        assertEquals("Акция со скидкой по валюте не может быть сохранена: \n"
                + " - Сообщения не совместимы со скидкой по валюте. \n"
                + " - Акция со скидкой по валюте не будет работать после закрытия чека. \n", result.getErrorMessage());
    }

    /**
     * Anonymous subclass that only overrides getType, so a result of any type can be made without
     * a concrete class for it.
     */
    private static CampaignResult message(CampaignResult.ResultType type) {
        return new CampaignResult() {
            @Override
            public ResultType getType() {
                return type;
            }
        };
    }
}
