/*
 * Builds an in-memory catalogue of bonus-accrual result templates, keyed by string id, and serves
 * it to callers. init creates the map and fills it in two passes, initMain and then
 * initClientTemplates. Each template is assembled with a ResultTemplateBuilder from several parts:
 * condition and result expression strings with ${...} placeholders, an HTML description, declared
 * variables with optional rules, a sequence of static and live text items, and tags. It is then
 * registered through addTemplate, which rejects a repeated id. After init, getTemplates returns
 * only active templates, while getAllTemplates and getTemplate read the full map; any getter
 * called before init fails because the map is still null.
 */
package su.obvaza.loyalty.service.template.result;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.CampaignObjectType;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.DiscountRate;
import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.domain.template.ConditionType;
import su.obvaza.loyalty.domain.template.CounterTemplate;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.domain.template.VariableType;

/**
 * Templates are defined in code: adding one means a new builder block in one of the two init
 * methods, with an id no other block uses, or init throws.
 */
public class BonusResultTemplateServiceMain {

    private final static Logger log = LoggerFactory.getLogger(BonusResultTemplateServiceMain.class);

    /**
     * Map from template id to template; null until init runs, replaced by a new map on every init
     * call, and read by all three getters.
     */
    private Map<String, ResultTemplate> templates;

    /**
     * Must run before any getter. Because a fresh map is created first, a second call rebuilds the
     * whole catalogue instead of tripping the duplicate-id check. Ids from initMain are registered
     * first, so a clash with a client template is reported from initClientTemplates, leaving the
     * map partly filled.
     */
    public void init() {
        templates = new HashMap<>();
        initMain();
        initClientTemplates();
    }

    /**
     * Registers four active templates: two percentage bonuses per position filtered by product
     * options, and two fixed bonuses computed once per check.
     */
    private void initMain() {

        /**
         *
         * Бонусы на товары с признаком
         *
         */
        String templateName = "Процентный бонус с коэффициентом на товары с признаком";
        // POSITION templates evaluate their expression per receipt line through object[...], while
        // the CHECK templates below read check[...] for the whole purchase.
        ResultTemplateBuilder builder = ResultTemplateBuilder.getInstance("1006", templateName, CampaignObjectType.POSITION).withActive(true);
        // Passes all selected options in one list, so a line matches when it has any of them, as
        // the description states; template 1001 instead tests each option separately.
        builder.addCondition("cf.hasInventOptions([${productOptions}])");
        builder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
        // Rounds the per-unit bonus before applying the multiplier and quantity. Example with
        // percentValue 10, price 200, riseRoundValue 0, roundValue 2, impactMultiplier 1.5, bquant
        // 3: round(0.1*200 + 0, 2) = 20.0, then 20.0 * 1.5 * 3 = 90 points. The 100.0 literal
        // keeps the division fractional.
        builder.withExpression("round(${percentValue}/100.0 * object['price'] + ${riseRoundValue}, ${roundValue}) * ${impactMultiplier} * object['bquant']");

        StringBuilder description = new StringBuilder();
        description.append("На каждую позицию, в которой у товара указан заданный признак, будут начислены бонусные баллы");
        description.append(" в размере указанного процента от стоимости позиции. Величина процента умножается на указанный коэффициент.");
        description.append(" Применение коэффициента происходит уже после округления. Коэффициент может быть дробным, например: 1,5");

        description.append("<br/>");
        description.append("<br/>Если указано несколько признаков, то достаточно наличия в товаре хотя бы одного из них.");
        description.append("<br/>Размер бонусных баллов для каждой позиции округляется до знака после запятой, указанного в настройках.");
        builder.withDescription(description.toString());

        // The MAX rule with value 100 bounds the percentage; impactMultiplier is declared DOUBLE
        // with no rule, leaving fractional values such as 1.5 open, as the description allows.
        builder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
        builder.addVariable("impactMultiplier", new TemplateVariable(VariableType.DOUBLE));
        builder.addVariable("productOptions", new TemplateVariable(VariableType.PRODUCT_OPTIONS, "выберите признаки..."));

        // Static phrases and live items alternate in call order; each addLiveTextItem names one of
        // the variables declared above.
        builder.addStaticText("На карту покупателя будут начислены бонусные баллы в размере");
        builder.addLiveTextItem("percentValue");
        builder.addStaticText("% от стоимости товаров с признаком");
        builder.addLiveTextItem("productOptions");
        builder.addStaticText("Баллы будут умножены на");
        builder.addLiveTextItem("impactMultiplier");
        builder.addTags(ResultTemplate.ResultTemplateTag.PERCENT);
        builder.addTags(ResultTemplate.ResultTemplateTag.PRODUCT_OPTION);

        addTemplate(builder.build());


        /**
         *
         * Бонусы на товары со всеми признаками
         *
         */
        templateName = "Процентный бонус на товары со всеми признаками";
        // Same shape as template 1006 but without a multiplier and with a stricter option test.
        builder = ResultTemplateBuilder.getInstance("1001", templateName, CampaignObjectType.POSITION).withActive(true);
        // Builds one hasInventOptions call per selected option and requires all of them to be
        // true, so a line needs every option. From the description example with priznak2, priznak6
        // and priznak7: a line with only priznak2 and priznak6 gets nothing, while one with all
        // three plus priznak555 gets the bonus.
        builder.addCondition("all([cf.hasInventOptions([item]) for item in [${productOptions}]])");
        builder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
        // With 3% on a price of 333, riseRoundValue 0 and roundValue 2: round(0.03*333, 2) = 9.99
        // per unit, then multiplied by bquant.
        builder.withExpression("round(${percentValue}/100.0 * object['price'] + ${riseRoundValue}, ${roundValue}) * object['bquant']");

        description = new StringBuilder();
        description.append("На каждую позицию, в которой у товара присутствует все указаные признаки, будут начислены бонусные баллы");
        description.append(" в размере указанного процента от стоимости позиции.");
        description.append("<br/>Размер бонусных баллов для каждой позиции округляется до знака после запятой, указанного в настройках.");
        description.append("<br/>Например:");
        description.append("<br/><i>На карту покупателя будут начислены бонусные баллы в размере 3% от стоимости");
        description.append(" товаров, у которых присутствуют все признаки: \"priznak2\", \"priznak6\", \"priznak7\"</i>");
        description.append("<br/>Пример чека(в скобках признаки у товара):<pre>");
        description.append("1 111(priznak2,priznak6)                      -");
        description.append("<br/>2 222(priznak2,priznak6,priznak555)           -");
        description.append("<br/>3 333(priznak2,priznak6,priznak7)             3%");
        description.append("<br/>4 444(priznak2,priznak6,priznak7,priznak555)  3%");
        description.append("<br/>5 555                                         -");
        description.append("</pre>");
        builder.withDescription(description.toString());

        builder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
        builder.addVariable("productOptions", new TemplateVariable(VariableType.PRODUCT_OPTIONS, "выберите признаки..."));

        builder.addStaticText("На карту покупателя будут начислены бонусные баллы в размере");
        builder.addLiveTextItem("percentValue");
        builder.addStaticText("% от стоимости товаров со всеми признаками");
        builder.addLiveTextItem("productOptions");

        builder.addTags(ResultTemplate.ResultTemplateTag.PERCENT);
        builder.addTags(ResultTemplate.ResultTemplateTag.PRODUCT_OPTION);

        addTemplate(builder.build());



        /**
         *
         * Фиксированные бонусы за товар
         *
         */
        templateName = "Фиксированные бонусы за товар";
        // A CHECK template: the condition looks for the product code anywhere on the receipt, and
        // the expression is the bare fixed value. The result therefore does not depend on how many
        // matching lines or units exist; both receipt examples in the description yield 50.
        builder = ResultTemplateBuilder.getInstance("1004", templateName, CampaignObjectType.CHECK).withActive(true);
        builder.addCondition("cf.inventInCheckByCode([${productCode}])");
        builder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM).withExpression("${fixedValue}");

        description = new StringBuilder();
        description.append("На всю покупку будет начислено указанное количество бонусных баллов,");
        description.append(" если в чеке присутствует как минимум один товар с указанным кодом. Количество баллов фиксированное и");
        description.append(" не зависит от количества товара в чеке.");
        description.append("<br/>Например:");
        description.append("<br/><i>При наличии в чеке товара с кодом \"21783648\" будет начислено 50 бонусных баллов</i>");
        description.append("<br/>Пример чека 1:<pre>");
        description.append("1  111       2 шт");
        description.append("<br/>2  21783648  1 шт");
        description.append("<br/>3  333       4 шт");
        description.append("</pre>");
        description.append("Результат: 50 баллов");

        description.append("<br/>Пример чека 2:<pre>");
        description.append("1  222       1 шт");
        description.append("<br/>2  555       3 шт");
        description.append("<br/>3  21783648  2 шт");
        description.append("<br/>4  333       1 шт");
        description.append("<br/>5  21783648  1 шт");
        description.append("</pre>");
        description.append("Результат: 50 баллов");
        builder.withDescription(description.toString());

        builder.addVariable("fixedValue", new TemplateVariable(VariableType.DOUBLE));
        builder.addVariable("productCode", new TemplateVariable(VariableType.CODE));

        builder.addStaticText("При наличии в чеке товара с кодом");
        builder.addLiveTextItem("productCode");
        builder.addStaticText("будет начислено");
        builder.addLiveTextItem("fixedValue");
        builder.addStaticText("бонусных баллов");
        builder.addTags(ResultTemplate.ResultTemplateTag.SPECIFIED);

        addTemplate(builder.build());




        /**
         *
         * Фиксированные бонусы за каждую N-ую сумму в чеке
         *
         */
        templateName = "Фиксированные бонусы за каждую N-ую сумму в чеке";
        builder = ResultTemplateBuilder.getInstance("1008", templateName, CampaignObjectType.CHECK).withActive(true);
        // Skips checks smaller than one step, where the floor division below would give zero.
        builder.addCondition("check['sumb'] >= ${everySum}");
        builder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
        // // is floor division, so only whole steps count: sumb 1730 with everySum 500 gives 1730
        // // 500 = 3, and 3 * 10 points = 30, matching the description.
        builder.withExpression("(check['sumb'] // ${everySum}) * ${fixedValue}");

        description = new StringBuilder();
        description.append("За каждую указанную сумму в чеке будет начислено заданное количество баллов.");
        description.append("<br/>Например:");
        description.append("<br/><i>За каждые 500 руб. в чеке будет начислено 10 бонусных баллов</i>");
        description.append("<br/>Пример чека:<pre>");
        description.append("1       333   2 шт   480  р.");
        description.append("<br/>2       111   1 шт   860  р.");
        description.append("<br/>3       222   4 шт   390  р.");
        description.append("<br/>итого                1730 р.");
        description.append("</pre>");
        description.append("В данном случае, если чек на сумму 1730 руб (без учета скидок), то будет начислоно 30 баллов");
        builder.withDescription(description.toString());

        builder.addVariable("fixedValue", new TemplateVariable(VariableType.DOUBLE));
        builder.addVariable("everySum", new TemplateVariable(VariableType.DOUBLE));

        builder.addStaticText("За каждые");
        builder.addLiveTextItem("everySum");
        builder.addStaticText("руб. в чеке будет начислено");
        builder.addLiveTextItem("fixedValue");
        builder.addStaticText("бонусных баллов");
        builder.addTags(ResultTemplate.ResultTemplateTag.SPECIFIED);

        addTemplate(builder.build());

    }

    /**
     * Registers seven templates. 1018, 1020 and 1021 are built with withActive(false), so
     * getTemplates leaves them out while getAllTemplates and getTemplate still return them.
     */
    private void initClientTemplates() {

        /**
         *
         * Бонусы на товары с признаком с множителем
         *
         */
        String templateName = "Процентный бонус с множителем на товары с признаком";
        ResultTemplateBuilder builder = ResultTemplateBuilder.getInstance("1018", templateName, CampaignObjectType.POSITION).withActive(false);
        builder.addCondition("cf.hasInventOptions([${productOptions}])");
        builder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
        // The multiplier comes from rf.getMultiplicator() rather than a template variable, plus
        // one more when the line's extendetoptions contains the quoted literal. Example with
        // percentValue 5, price 100, riseRoundValue 0, roundValue 2, a multiplicator of 2 and the
        // literal present: round(5.0, 2) * (2 + 1) = 15 per unit, times bquant.
        builder.withExpression("round(${percentValue}/100.0 * object['price'] + ${riseRoundValue}, ${roundValue}) *" +
                " (rf.getMultiplicator() + (1 if '3122AC' in object['extendetoptions'] else 0)) * object['bquant']");

        StringBuilder description = new StringBuilder();
        description.append("Процентный бонус на товары с указанным признаком. Расчитанные бонусы будут умножены");
        description.append(" на величину указанную в карте (multiplicator).");

        description.append("<br/>Размер бонусных баллов для каждой позиции округляется до указанного в настройках значения.");
        description.append("<br/>Округление происходит до применение множетеля.");
        builder.withDescription(description.toString());

        builder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
        // Declared without the hint text given to productOptions in templates 1006 and 1001;
        // percentValue keeps the MAX 100 rule.
        builder.addVariable("productOptions", new TemplateVariable(VariableType.PRODUCT_OPTIONS));

        builder.addStaticText("На карту покупателя будут начислены бонусные баллы в размере");
        builder.addLiveTextItem("percentValue");
        builder.addStaticText("% от стоимости всех товаров с признаком");
        builder.addLiveTextItem("productOptions");
        builder.addStaticText(", баллы будут умножены на множитель из карты");
        builder.addTags(ResultTemplate.ResultTemplateTag.PERCENT);
        builder.addTags(ResultTemplate.ResultTemplateTag.PRODUCT_OPTION);

        addTemplate(builder.build());





        /**
         *
         * Индивидуальное предложение
         *
         */
        templateName = "Индивидуальное предложение";
        builder = ResultTemplateBuilder.getInstance("1020", templateName, CampaignObjectType.POSITION).withActive(false);
        // Takes every parameter from the customer card instead of template variables. Each
        // comma-separated client field is split into a list and passed to hasInventOptions, and
        // both calls must hold. The condition is registered with an empty second argument and
        // ConditionType.CARD, unlike the single-argument conditions elsewhere.
        builder.addCondition("cf.hasInventOptions(card['card']['client']['specialdate1name'].split(','))" +
                " and cf.hasInventOptions(card['card']['client']['specialdate2name'].split(','))", "", ConditionType.CARD);
        builder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
        // float() parses the client's specialdate3name text as the percentage. A value of 7 on a
        // price of 300 with riseRoundValue 0 gives round(0.07*300, roundValue) = 21 per unit
        // before bquant. The float on the left already makes the /100 fractional.
        builder.withExpression("round(float(card['card']['client']['specialdate3name'])/100 * object['price'] + ${riseRoundValue}, ${roundValue}) * object['bquant']");


        description = new StringBuilder();
        description.append("На карту покупателя будут начислены бонусные баллы в процентном размере указанном в поле specialdate3name");
        description.append(" от цены товаров с признаками указанными в полях specialdate1name и specialdate2name");
        builder.withDescription(description.toString());

        // No variables are declared for this template, so its display text has no live items.
        builder.addStaticText("Процентные бонусные баллы из поля specialdate3name на цену товаров с признаками указанными в полях specialdate1name и specialdate2name");

        addTemplate(builder.build());

        /**
         *
         * Дополнительные бонусы на товары с признаком
         *
         */
        templateName = "Дополнительные бонусы на товары с признаком";
        builder = ResultTemplateBuilder.getInstance("1019", templateName, CampaignObjectType.POSITION).withActive(true);
        builder.addCondition("cf.hasInventOptions([${productOptions}])");
        builder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
        // The per-unit amount is read from the product's remain field under tmc, so no percent or
        // rounding placeholders appear; a line of 4 units with remain 2.5 yields 10 points.
        builder.withExpression("object['bquant'] * object['tmc']['remain']");

        description = new StringBuilder();
        description.append("За каждый товар в чеке, у которого присутствует заданный признак будет начислено указанное в товаре (в поле <i>remain</i>)");
        description.append("<br/>Например:");
        description.append("<br/><i>За каждый товар с признаком \"bonus\" будут начислены бонусные баллы в размере, указанном в товаре</i>");
        description.append("<br/>Если указано несколько признаков, то достаточно наличие в товаре хотя бы одного признака");
        builder.withDescription(description.toString());

        builder.addVariable("productOptions", new TemplateVariable(VariableType.PRODUCT_OPTIONS), "Список признаков товаров");
        builder.addStaticText("За каждый товар с признаком");
        builder.addLiveTextItem("productOptions");
        builder.addStaticText("будут начислены бонусные баллы в размере, указанном в товаре");
        builder.addTags(ResultTemplate.ResultTemplateTag.PRODUCT_OPTION);

        addTemplate(builder.build());





        /**
         *
         * Процентное начисление бонусов на чек
         *
         */
        templateName = "Процентное начисление бонусов на чек";
        // No condition is added for this template; the expression is evaluated against the check
        // total.
        builder = ResultTemplateBuilder.getInstance("1021", templateName, CampaignObjectType.CHECK).withActive(false);
        builder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
        // Rounds the whole bonus once rather than per line: with 50% and sumb 220, round(0.5*220 +
        // riseRoundValue, roundValue) = 110, as in the description.
        builder.withExpression("round(${percentValue}/100.0 * check['sumb'] + ${riseRoundValue}, ${roundValue})");

        description = new StringBuilder();
        description.append("На всю покупку будут начислены бонусные баллы в размере указанного процента от стоимости чека.");
        description.append("<br/>Размер бонусных баллов округляется до знака после запятой, указаннго в настройках.");

        description.append("<br/>Например, если округление указано до 1-го знака после запятой, а результат:");
        description.append("<br/><i>На карту покупателя будут начислены бонусные баллы в размере 50% от суммы покупки</i>");
        description.append("<br/>и следующий чек:");
        description.append("<pre>");
        description.append("Масло   2шт   100р.  -");
        description.append("<br/>Кефир   3шт   70р.   -");
        description.append("<br/>Молоко  5шт   50р.   -");
        description.append("<br/>Итого:        220р.  110 баллов");
        description.append("</pre>");
        description.append("Итоговаря сумма чека 220 руб., значит будет начислено 110 бонусных баллов.");
        builder.withDescription(description.toString());

        builder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), "Величина начисления в процентах", new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
        builder.addStaticText("На всю покупку будет начислены бонусы в размере");
        builder.addLiveTextItem("percentValue");
        builder.addStaticText("%");
        builder.addTags(ResultTemplate.ResultTemplateTag.PERCENT);

        addTemplate(builder.build());





        /**
         *
         * Процентное начисление бонусов при накоплении суммы покупок
         *
         */
        templateName = "Процентное начисление бонусов при накоплении суммы покупок";
        builder = ResultTemplateBuilder.getInstance("1038", templateName, CampaignObjectType.POSITION).withActive(true);

        // The >= 0 test passes for any non-negative index returned, and the same lookup in the
        // expression below picks the rate. The u'' prefix makes the substituted counter id a
        // unicode string literal.
        builder.addCondition("cf.countersQuantByAccumulation(u'${idCounter}', [${ranges}], 0) >= 0");
        // Paired with RateType.PERCENT, unlike the SUM templates above. The list starts with
        // percentValue followed by the accumulationDiscountValues entries, and the counter
        // lookup's result is the index: 0 selects percentValue, 1 the first accumulation value,
        // and so on.
        builder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.PERCENT)
                .withExpression("[${percentValue},${accumulationDiscountValues}][rf.countersQuantByAccumulation(u'${idCounter}', [${ranges}], 0)]");

        // The counter id is generated (isGenerateCounterId TRUE) and referenced through the
        // ${idCounter} placeholder; the value fed to the counter is the check total check['sumb'].
        CounterTemplate counterTemplate = new CounterTemplate();
        counterTemplate.setIsGenerateCounterId(Boolean.TRUE);
        counterTemplate.setCounterId("idCounter");
        counterTemplate.setGeneratedCounterId("${idCounter}");
        counterTemplate.setExpression("check['sumb']");
        builder.addCounterTemplate(counterTemplate);

        description = new StringBuilder();
//        описание

        description.append("<br/><i>На всю покупку будут начислены бонусные баллы в соответствии с настройкой.</i>");
        description.append("<br/>Сумма накоплений у покупателя бессрочна, т.е. не обнуляется");
        description.append("<br/>При накоплении определенной суммы покупок процент начисления будет изменен.");
        description.append("<br/>Например:");
        description.append("<table><thead><tr><td><b>Накопления</b></td><td><b>Размер начислений</b></td></tr></thead><tbody>");
        description.append("<tr><td><center>0 - 10 000</center></td> <td><center>3%</center></td></tr>");
        description.append("<tr><td><center>10 000 - 15 000</center></td> <td><center>5%</center></td></tr>");
        description.append("<tr><td><center>15 000 - 20 000</center></td> <td><center>7%</center></td></tr>");
        description.append("</tbody></table>");

        builder.withDescription(description.toString());

        // ranges has ACCUMULATION type. idCounter is not declared as a variable here, unlike
        // template 1040.
        builder.addVariable("ranges", new TemplateVariable(VariableType.ACCUMULATION), "Накопления");
        builder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), "Размер бонусов в процентах", new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));

        builder.addStaticText("На всю покупку будут начислены бонусы в соответствии с настройкой");
        builder.addLiveTextItem("ranges");
        builder.addStaticText("при отсутсвии связи покупателю будут начислены бонусы");
        builder.addLiveTextItem("percentValue");
        builder.addStaticText("%");
        builder.addTags(ResultTemplate.ResultTemplateTag.PERCENT, ResultTemplate.ResultTemplateTag.COUNTERS);

        // template is reused as a local for templates 1040 and 1041 below.
        ResultTemplate template = builder.build();
        addTemplate(template);



        /**
         *
         * Процентное начисление бонусов при накоплении суммы покупок со счетчиком
         *
         */
        templateName = "Процентное начисление бонусов при накоплении суммы покупок со счетчиком";
        builder = ResultTemplateBuilder.getInstance("1040", templateName, CampaignObjectType.POSITION).withActive(true);

        builder.addCondition("cf.countersQuantByAccumulation(u'${idCounter}', [${ranges}], 0) >= 0");
        builder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.PERCENT)
                .withExpression("[${percentValue},${accumulationDiscountValues}][rf.countersQuantByAccumulation(u'${idCounter}', [${ranges}], 0)]");

        // Unlike 1038, isGenerateCounterId is never set here. Instead, idCounter is declared below
        // as a TEXT variable and shown in the display text.
        CounterTemplate accumulationCounterTemplate = new CounterTemplate();
        accumulationCounterTemplate.setCounterId("idCounter");
        accumulationCounterTemplate.setGeneratedCounterId("${idCounter}");
        accumulationCounterTemplate.setExpression("check['sumb']");
        builder.addCounterTemplate(accumulationCounterTemplate);

        description = new StringBuilder();
//        описание

        description.append("<br/><i>На всю покупку будут начислены бонусные баллы в соответствии с настройкой.</i>");
        description.append("<br/>Сумма накоплений у покупателя бессрочна, т.е. не обнуляется");
        description.append("<br/>При накоплении определенной суммы покупок процент начисления будет изменен.");
        description.append("<br/>Например:");
        description.append("<table><thead><tr><td><b>Накопления</b></td><td><b>Размер начислений</b></td></tr></thead><tbody>");
        description.append("<tr><td><center>0 - 10 000</center></td> <td><center>3%</center></td></tr>");
        description.append("<tr><td><center>10 000 - 15 000</center></td> <td><center>5%</center></td></tr>");
        description.append("<tr><td><center>15 000 - 20 000</center></td> <td><center>7%</center></td></tr>");
        description.append("</tbody></table>");

        builder.withDescription(description.toString());

        builder.addVariable("ranges", new TemplateVariable(VariableType.ACCUMULATION), "Накопления");
        builder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), "Размер бонусов в процентах", new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
        builder.addVariable("idCounter", new TemplateVariable(VariableType.TEXT), "");

        builder.addStaticText("На всю покупку будут начислены бонусы в соответствии с настройкой");
        builder.addLiveTextItem("ranges");
        builder.addStaticText("при отсутсвии связи покупателю будут начислены бонусы");
        builder.addLiveTextItem("percentValue");
        builder.addStaticText("% со счетчиком");
        builder.addLiveTextItem("idCounter");
        builder.addTags(ResultTemplate.ResultTemplateTag.PERCENT, ResultTemplate.ResultTemplateTag.COUNTERS);

        template = builder.build();
        addTemplate(template);


        /**
         *
         * Процентное начисление бонусов при накоплении суммы покупок не более N раз
         *
         */
        templateName = "Процентное начисление бонусов при накоплении суммы покупок не более N раз";
        builder = ResultTemplateBuilder.getInstance("1041", templateName, CampaignObjectType.POSITION).withActive(true);

        // Reads the accumulation level, which picks the rate in the expression, from the counter
        // named by oldIdCounter; idCounter is a separate counter used for the purchase limit.
        builder.addCondition("cf.countersQuantByAccumulation(u'${oldIdCounter}', [${ranges}], 0) >= 0");
        // Allows the bonus only while the purchase counter is below countBuying, with a missing
        // counter treated as 0. With countBuying 3, values 0, 1 and 2 pass and 3 fails, capping
        // the bonus at three checks.
        builder.addCondition("check['counters'].get('${idCounter}', 0) < ${countBuying}");
        // Tests the same counter against a single range from 0 to countBuying, passing 1 as the
        // third argument where the accumulation lookups pass 0.
        builder.addCondition("cf.countersQuantByAccumulation(u'${idCounter}', [(0, ${countBuying})], 1) >= 0");

        builder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.PERCENT)
                .withExpression("[${percentValue},${accumulationDiscountValues}][rf.countersQuantByAccumulation(u'${oldIdCounter}', [${ranges}], 0)]");

        // The counter gets a generated id, a lifetime named by the lifeLimit variable, and an
        // expression of 1, so each counted check contributes one. Its own two conditions repeat
        // the template's purchase-limit conditions.
        counterTemplate = new CounterTemplate();
        counterTemplate.setIsGenerateCounterId(Boolean.TRUE);
        counterTemplate.setLifeLimitVarName("lifeLimit");
        counterTemplate.setCounterId("idCounter");
        counterTemplate.setGeneratedCounterId("${idCounter}");
        counterTemplate.setExpression("1");
        // These two ConditionTemplate objects carry the same expressions as the second and third
        // addCondition calls above; keep both copies in step when editing either.
        ConditionTemplate counterConditionTemplate = new ConditionTemplate();
        counterConditionTemplate.setExpression("cf.countersQuantByAccumulation(u'${idCounter}', [(0, ${countBuying})], 1) >= 0");

        ConditionTemplate countCondition = new ConditionTemplate();
        countCondition.setExpression("check['counters'].get('${idCounter}', 0) < ${countBuying}");
        counterTemplate.addCondition(counterConditionTemplate);
        counterTemplate.addCondition(countCondition);
        builder.addCounterTemplate(counterTemplate);

        description = new StringBuilder();
//        описание

        description.append("<br/><i>На всю покупку будут начислены бонусные баллы не более N раз в соответствии с настройкой.</i>");
        description.append("<br/>Сумма накоплений у покупателя задается настройкой.");
        description.append("<br/>При накоплении определенной суммы покупок процент начисления будет изменен.");
        description.append("<br/>Например:");
        description.append("<table><thead><tr><td><b>Накопления</b></td><td><b>Размер начислений</b></td></tr></thead><tbody>");
        description.append("<tr><td><center>0 - 10 000</center></td> <td><center>3%</center></td></tr>");
        description.append("<tr><td><center>10 000 - 15 000</center></td> <td><center>5%</center></td></tr>");
        description.append("<tr><td><center>15 000 - 20 000</center></td> <td><center>7%</center></td></tr>");
        description.append("</tbody></table>");

        builder.withDescription(description.toString());

        builder.addVariable("ranges", new TemplateVariable(VariableType.ACCUMULATION), "Накопления");
        builder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), "Размер бонусов в процентах", new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
        builder.addVariable("oldIdCounter", new TemplateVariable(VariableType.TEXT), "");
        builder.addVariable("countBuying", new TemplateVariable(VariableType.DOUBLE), "");
        // lifeLimit uses the LIFE_LIMIT type and is the name passed to setLifeLimitVarName above,
        // so renaming one requires renaming the other.
        builder.addVariable("lifeLimit", new TemplateVariable(VariableType.LIFE_LIMIT), "Время жизни счетчика");

        builder.addStaticText("На всю покупку будут начислены бонусы в соответствии с настройкой");
        builder.addLiveTextItem("ranges");
        builder.addStaticText("при отсутсвии связи покупателю будут начислены бонусы");
        builder.addLiveTextItem("percentValue");
        builder.addStaticText("% на основании счетчика");
        builder.addLiveTextItem("oldIdCounter");
        builder.addStaticText("не более ");
        builder.addLiveTextItem("countBuying");
        builder.addStaticText("раз в период со сроком жизни");
        builder.addLiveTextItem("lifeLimit");
        builder.addTags(ResultTemplate.ResultTemplateTag.PERCENT, ResultTemplate.ResultTemplateTag.COUNTERS);

        template = builder.build();
        addTemplate(template);
    }

    /**
     * Builds a new map on each call holding only templates whose isActive is true, keyed by getId
     * as in addTemplate. With the current definitions that is eight of the eleven templates.
     * Changing the returned map does not touch the catalogue, though the template objects
     * themselves are the same instances.
     */
    public Map<String, ResultTemplate> getTemplates() {
        HashMap<String, ResultTemplate> activeTemplates = new HashMap<>();
        for (ResultTemplate template : templates.values()) {
            if (template.isActive())
                activeTemplates.put(template.getId(), template);
        }
        return activeTemplates;
    }

    /**
     * Returns the internal map itself, inactive templates included, so changes made through it
     * affect what getTemplates and getTemplate see.
     */
    public Map<String, ResultTemplate> getAllTemplates() {
        return templates;
    }

    /**
     * Looks up any template, active or not; returns null for an unknown id.
     */
    public ResultTemplate getTemplate(String id) {
        return templates.get(id);
    }

    /**
     * Keys by getId. When the id is already present, logs the existing and the new template and
     * throws, which aborts init and leaves the map holding only the templates added before the
     * clash.
     */
    private void addTemplate(ResultTemplate template) {
        if (!templates.keySet().contains(template.getId())) {
            templates.put(template.getId(), template);
        } else {
            log.error("Duplicate result template old: {}", templates.get(template.getId()));
            log.error("Duplicate result template new: {}", template);
            throw new RuntimeException("Duplicate result template ids");
        }
    }
}
