package su.obvaza.loyalty.service.template.result;

import static su.obvaza.loyalty.domain.CampaignObjectType.KIT_OBJECT;
import static su.obvaza.loyalty.domain.CampaignObjectType.POSITION;
import static su.obvaza.loyalty.domain.DiscountRate.RateType.PERCENT;
import static su.obvaza.loyalty.domain.DiscountRate.RateType.SUM;
import static su.obvaza.loyalty.domain.lifelimit.BeginCondition.BEGIN_NEXT;
import static su.obvaza.loyalty.domain.lifelimit.IntervalMetric.MONTH;
import static su.obvaza.loyalty.domain.template.ConditionType.CARD;
import static su.obvaza.loyalty.domain.template.TemplateVariable.RuleType.MAX;
import static su.obvaza.loyalty.domain.template.VariableID.LIFE_COUNTER;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.CampaignResult.ResultType;
import su.obvaza.loyalty.domain.lifelimit.EndCondition;
import su.obvaza.loyalty.domain.lifelimit.LifeLimit;
import su.obvaza.loyalty.domain.template.CounterTemplate;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.domain.template.ResultTemplate.ResultTemplateTag;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.domain.template.VariableType;

/**
 * Builds the main discount result templates and registers them.
 */
public class DiscountResultTemplateServiceMain
{
    private final static Logger log = LoggerFactory.getLogger(DiscountResultTemplateServiceMain.class);

    /**
     * Replaced with a new empty map on every init() call, so templates registered by an earlier
     * call are dropped rather than merged.
     */
    private Map<String, ResultTemplate> templates;

    public void init() {
        // The map is created before either init step runs, so both template groups land in the
        // same fresh registry.
        templates = new HashMap<>();
        initMain();
        initClientTemplates();
    }

    private void initMain() {
        final String percentDiscountOnAllPositionsWithButtonCode = "Процентная скидка на всю покупку введенная кассиром";
        final String percentDiscountOnCurrentPositionWithButtonCode = "Процентная скидка на позицию введенная кассиром";
        final String percentByProductOption = "При покупке N шт. товаров с признаком, процентная скидка на M шт. из них";
        final String specialPriceByLimit = "Специальная цена на ограниченное количество товаров из списка";
        final String takeNThingsDiscountOnNext = "Купи товар кратно N штукам и получи на это количество процентную скидку";
        final String discountByCard = "Процентная скидка по карте на товары с признаком";
        final String fixedPrice = "Фиксированная цена на товар с кодом";
        final String percentDiscountWithProductCode = "Процентная скидка на товар с кодом";
        final String percentDiscountOnAllByOption = "Процентная скидка на все товары с признаком при покупке больше N шт.";
        final String accumalationSkidka = "Процентная скидка при накоплении суммы покупок за предыдущий месяц";
        final String discountOnOptionProductWithLimitMaxCount = "Процентная скидка на дешевый товар из списка при покупке всех товаров из другого списка";
        final String percentSkidkaForAllPositionWithMinCount = "Пороговая процентная скидка на товары из списка";
        final String discountServiceProductOption = "Суммовая скидка на товары из списка";
        final String discountServiceProduct = "Суммовая скидка на товары с кодом";

        // One builder variable is reused for every template below; each block starts from
        // getInstance, so settings never carry over from the previous block.
        ResultTemplateBuilder rtb;
        // A new StringBuilder is made for each template, so one template's description text never
        // leaks into the next.
        StringBuilder descriptionBuilder;

        // Процентная скидка на всю покупку введенная кассиром
        rtb = ResultTemplateBuilder.getInstance("1000", percentDiscountOnAllPositionsWithButtonCode, POSITION)
                .withActive(true);
        // Reads the button from the whole check, so every position gets the discount. Template
        // 1003 reads the same keys from the current position instead.
        rtb.addCondition("check['button']['code'] == ${buttonCode}");
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(PERCENT);
        // The rate type is PERCENT, so the value typed on the button is taken as the percentage
        // itself.
        rtb.withExpression("check['button']['inputvalue']");
        descriptionBuilder = new StringBuilder();
        descriptionBuilder.append("На всю покупку (на каждую позицию в чеке) будет предоставлена процентная скидка.");
        descriptionBuilder.append(" Размер этой скидки должен быть указан (заранее настроен) в кнопке, которую нажмет кассир.");
        descriptionBuilder.append(" Кнопку можно настроить так, что величина будет всегда фиксированна, например 10%,");
        descriptionBuilder.append(" а можно настроить так, что эту величину кассир будет вводить явно после каждого нажатия кнопки.");
        rtb.withDescription(descriptionBuilder.toString());
        // The variable name must match the ${buttonCode} placeholder in the condition and the live
        // text item. Renaming one without the others leaves the placeholder unfilled.
        rtb.addVariable("buttonCode", new TemplateVariable(VariableType.INT), "Код кнопки");
        rtb.addStaticText("На всю покупку будет предоставлена процентная скидка в размере введенном кассиром по кнопке с кодом");
        rtb.addLiveTextItem("buttonCode");
        rtb.addTags(ResultTemplateTag.PERCENT);
        addTemplate(rtb.build());

        // Процентная скидка на покупаемую позицию введенная кассиром
        rtb = ResultTemplateBuilder.getInstance("1003", percentDiscountOnCurrentPositionWithButtonCode, POSITION)
                .withActive(true);
        // Matches the button stored on the current position, so only that position is discounted.
        rtb.addCondition("object['button']['code'] == ${buttonCode}");
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(PERCENT);
        rtb.withExpression("object['button']['inputvalue']");
        descriptionBuilder = new StringBuilder();
        descriptionBuilder.append("На текущую позицию будет предоставлена процентная скидка.");
        descriptionBuilder.append(" Размер этой скидки должен быть указан (заранее настроен) в кнопке, которую нажмет кассир.");
        descriptionBuilder.append(" Кнопку можно настроить так, что величина будет всегда фиксированна, например 10%,");
        descriptionBuilder.append(" а можно настроить так, что эту величину кассир будет вводить явно после каждого нажатия кнопки.");
        rtb.withDescription(descriptionBuilder.toString());
        rtb.addVariable("buttonCode", new TemplateVariable(VariableType.INT), "Код кнопки");
        rtb.addStaticText("На позицию будет предоставлена процентная скидка в размере введенном кассиром по кнопке с кодом");
        rtb.addLiveTextItem("buttonCode");
        rtb.addTags(ResultTemplateTag.PERCENT);
        addTemplate(rtb.build());

        // Процентная скидка на N самых дешевых позиций среди покупаемых товаров с признаком P
        rtb = ResultTemplateBuilder.getInstance("1005", percentByProductOption, POSITION)
                .withActive(false);
        // Uses the same call and arguments as the expression below. The expression indexes that
        // result by object['posnum'], so this condition admits only positions that appear in it.
        // Keep both argument lists identical.
        rtb.addCondition("object['posnum'] in cf.cheapGoodsWithOptions(${productCount}, [${productOptions}], ${percentValue}, ${productCount2}, True)");
        // The rate is SUM even though the template is a percentage discount. percentValue is
        // passed into the call, and the value read from its result is applied as an amount.
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(SUM);
        // Looks up this position's entry by posnum in the result computed for the whole check.
        rtb.withExpression("rf.cheapGoodsWithOptions(${productCount}, [${productOptions}], ${percentValue}, ${productCount2}, True)[object['posnum']]");
        descriptionBuilder = new StringBuilder();
        descriptionBuilder.append("Например:");
        descriptionBuilder.append("<br/><i>При покупке от 5 единиц товара признаком \"Discount\" на 3 самых дешевых единиц данного товара будет предоставлена процентная скидка в размере 70%</i>");
        rtb.withDescription(descriptionBuilder.toString());
        rtb.addVariable("productCount", new TemplateVariable(VariableType.DOUBLE), "Количество товара");
        rtb.addVariable("productOptions", new TemplateVariable(VariableType.PRODUCT_OPTIONS), "Cписок опций товаров");
        rtb.addVariable("productCount2", new TemplateVariable(VariableType.DOUBLE), "Количество товара");
        // The MAX rule caps the entered percentage at 100. The same rule is repeated on every
        // percent variable below.
        rtb.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), "Размер скидки в процентах", new TemplateVariable.Rule(MAX, "100"));
        rtb.addStaticText("При покупке");
        rtb.addLiveTextItem("productCount");
        rtb.addStaticText("единиц товара с признаком");
        rtb.addLiveTextItem("productOptions");
        rtb.addStaticText("на");
        rtb.addLiveTextItem("productCount2");
        rtb.addStaticText("самых дешевых единиц данного товара будет предоставлена процентная скидка в размере");
        rtb.addLiveTextItem("percentValue");
        rtb.addStaticText("%");
        rtb.addTags(ResultTemplateTag.PERCENT, ResultTemplateTag.PRODUCT_OPTION, ResultTemplateTag.COUNT);
        addTemplate(rtb.build());

        // Специальная цена на N первых количеств M позиций из списка
        rtb = ResultTemplateBuilder.getInstance("1007", specialPriceByLimit, POSITION)
                .withActive(true);
        // The catalog id is placed inside a quoted unicode literal, so it is passed as a string.
        // Product options elsewhere are inserted bare into the list.
        rtb.addCondition("cf.hasInventCatalogs([u'${productCatalog}'])");
        // This must use the same maxProductCount and indexValue as the expression, which indexes
        // the result by posnum. In the description, 6 juice units with a limit of 5 discount the
        // first 4 units at 30 each (120) and 1 unit of the second line (30).
        rtb.addCondition("object['posnum'] in cf.limitCount(${maxProductCount}, ${indexValue})");
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(SUM);
        // The rate is SUM, so the per-position value read here is applied as an amount, not as a
        // new price.
        rtb.withExpression("rf.limitCount(${maxProductCount}, ${indexValue})[object['posnum']]");
        descriptionBuilder = new StringBuilder();
        descriptionBuilder.append("На ограниченное количество товаров в чеке из списка будет установлена спец. цена. <b>Важно</b> понимать, ");
        descriptionBuilder.append("что ограничение работает только в пределах одного чека. Если покупку совершить например двумя чеками, ");
        descriptionBuilder.append("то ограничение количества будет применено к каждому чеку в отдельности");
        descriptionBuilder.append("<br/>Например:<br/><i>На первыe 5 товаров в чеке из списка \"Сок\" будет установлена спец. цена № \"2\"</i>");
        descriptionBuilder.append("<br/>Основная цена Сока равна <i>100</i> руб, а спец. цена №2 равна <i>70</i> руб");
        descriptionBuilder.append("<br/>Пример исходного чека:");
        descriptionBuilder.append("<table><thead><tr><td><b>Название</b></td><td><b>Кол-во</b></td><td><b>Стоимость</b></td></tr></thead><tbody>");
        descriptionBuilder.append("<tr><td>Молоко</td> <td>1 шт</td>   <td>50.00</td></tr>");
        descriptionBuilder.append("<tr><td>Сок</td>    <td>4 шт</td>   <td>400.00</td></tr>");
        descriptionBuilder.append("<tr><td>Хлеб</td>   <td>2 шт</td>   <td>60.00</td></tr>");
        descriptionBuilder.append("<tr><td>Сок</td>    <td>2 шт</td>   <td>200.00</td></tr>");
        descriptionBuilder.append("</tbody></table>");
        descriptionBuilder.append("Чек после применения скидки:");
        descriptionBuilder.append("<table><thead><tr><td><b>Название</b></td><td><b>Кол-во</b></td><td><b>Стоимость</b></td><td><b>Скидка</b></td></tr></thead><tbody>");
        descriptionBuilder.append("<tr><td>Молоко</td>     <td>1 шт</td>   <td>50.00</td>          <td>0</td></tr>");
        descriptionBuilder.append("<tr><td><i>Сок</i></td> <td>4 шт</td>   <td><i>280.00</i></td>  <td><i>120</i></td></tr>");
        descriptionBuilder.append("<tr><td>Хлеб</td>       <td>2 шт</td>   <td>60.00</td>          <td>0</td></tr>");
        descriptionBuilder.append("<tr><td><i>Сок</i></td> <td>2 шт</td>   <td>170.00</td>         <td><i>30</i></td></tr>");
        descriptionBuilder.append("</tbody></table>");
        rtb.withDescription(descriptionBuilder.toString());
        rtb.addVariable("maxProductCount", new TemplateVariable(VariableType.DOUBLE), "Количество товара");
        rtb.addVariable("productCatalog", new TemplateVariable(VariableType.PRODUCT_LIST), "Идентификатор списка товаров");
        rtb.addVariable("indexValue", new TemplateVariable(VariableType.INT), "Номер специальной цены");
        rtb.addStaticText("На первые");
        rtb.addLiveTextItem("maxProductCount");
        rtb.addStaticText("товаров в чеке из списка");
        rtb.addLiveTextItem("productCatalog");
        rtb.addStaticText("будет установлена спец. цена №");
        rtb.addLiveTextItem("indexValue");
        rtb.addTags(ResultTemplateTag.INDEX, ResultTemplateTag.COUNT);
        addTemplate(rtb.build());

        // Купи товар кратно N штукам и получи на это количество процентную скидку
        rtb = ResultTemplateBuilder.getInstance("1009", takeNThingsDiscountOnNext, KIT_OBJECT)
                .withActive(false);
        // This is a KIT_OBJECT result, so no condition or expression is set. The discount comes
        // entirely from the kit item below.
        rtb.withResultType(ResultType.KIT_OBJECT)
                .withMaxTimes(null);
        // The placeholders are filled from productCatalog, everyProductCount and percentValue.
        // With everyProductCount 3 and 7 units of one product, 6 units get the percentage and 1
        // stays at full price, as the description shows.
        rtb.addKitItem("${productCatalog}", "${everyProductCount}", PERCENT, "${percentValue}");
        descriptionBuilder = new StringBuilder();
        descriptionBuilder.append("На каждое указанное количество товаров из списка в чеке будет предоставлена заданная процентная скидка.");
        descriptionBuilder.append(" Список может содержать один или несколько товаров.");
        descriptionBuilder.append("<br/>Например:");
        descriptionBuilder.append("<br/><i>На каждые 3 шт товара из списка \"Молочный\" будет предоставлена процентная скидка в размере 7%</i>");
        descriptionBuilder.append("<br/>В списке \"Молочный\" перечислены следующие товары: Молоко, Кефир, Масло.");
        descriptionBuilder.append("<br/>Пример чека 1:");
        descriptionBuilder.append("<pre>");
        descriptionBuilder.append("Масло  2шт");
        descriptionBuilder.append("<br/>Кефир  3шт");
        descriptionBuilder.append("<br/>Молоко 5шт");
        descriptionBuilder.append("</pre>");
        descriptionBuilder.append("Скидка 7% будет предоставлена на 2шт Масла, 3шт Кефира и 4шт Молока. На 1 шт Молока будет полная стоимость.");
        descriptionBuilder.append("<br/>Пример чека 2:");
        descriptionBuilder.append("<pre>");
        descriptionBuilder.append("Масло  2шт");
        descriptionBuilder.append("<br/>Кефир  3шт");
        descriptionBuilder.append("</pre>");
        descriptionBuilder.append("Скидка 7% будет предоставлена на 2шт Масла, 1шт Кефира. На 2шт. Кефира будет полная стоимость.");
        descriptionBuilder.append("<br/>Пример чека 3:");
        descriptionBuilder.append("<pre>");
        descriptionBuilder.append("Молоко 7шт");
        descriptionBuilder.append("</pre>");
        descriptionBuilder.append("Скидка 7% будет предоставлена на 6шт Молока. На 1шт. Молока будет полная стоимость.");
        rtb.withDescription(descriptionBuilder.toString());
        rtb.addVariable("productCatalog", new TemplateVariable(VariableType.PRODUCT_LIST), "Идентификатор списка товаров");
        rtb.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), "Размер скидки в процентах", new TemplateVariable.Rule(MAX, "100"));
        rtb.addVariable("everyProductCount", new TemplateVariable(VariableType.DOUBLE), "Количество товара");
        rtb.addStaticText("На каждые");
        rtb.addLiveTextItem("everyProductCount");
        rtb.addStaticText("единиц товара из списка");
        rtb.addLiveTextItem("productCatalog");
        rtb.addStaticText("будет предоставлена процентная скидка в размере");
        rtb.addLiveTextItem("percentValue");
        rtb.addStaticText("%");
        rtb.addTags(ResultTemplateTag.PERCENT, ResultTemplateTag.PRODUCT_LIST, ResultTemplateTag.COUNT);
        addTemplate(rtb.build());

        // Процентная скидка по карте на товары с признаком
        rtb = ResultTemplateBuilder.getInstance("1010", discountByCard, POSITION)
                .withActive(false);
        // The condition text is constant True, so its effect comes only from its CARD type and the
        // label marking a card as applied.
        rtb.addCondition("True", "Карта применена", CARD);
        // Both conditions must hold, so the card percentage reaches only positions whose product
        // carries one of the listed options.
        rtb.addCondition("cf.hasInventOptions([${productOptions}])");
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(PERCENT);
        // The percentage is read from the applied card, not from a template variable, so no
        // percent variable is declared.
        rtb.withExpression("card['card']['discountpercent']");
        descriptionBuilder = new StringBuilder();
        descriptionBuilder.append("Процентная скидка по карте на товары с признаком");
        rtb.withDescription(descriptionBuilder.toString());
        rtb.addVariable("productOptions", new TemplateVariable(VariableType.PRODUCT_OPTIONS), "Идентификатор списка признаков товаров");
        rtb.addStaticText("На товары с признаком");
        rtb.addLiveTextItem("productOptions");
        rtb.addStaticText("будет предоставлена процентная скидка в размере, взятом из карты");
        rtb.addTags(ResultTemplateTag.PERCENT, ResultTemplateTag.CARD, ResultTemplateTag.PRODUCT_OPTION);
        addTemplate(rtb.build());

        // Фиксированная цена на товар с кодом
        rtb = ResultTemplateBuilder.getInstance("1011", fixedPrice, POSITION)
                .withActive(true);
        // The code is compared exactly with the position's product code. Positions with other
        // codes are left untouched.
        rtb.addCondition("object['tmc']['code'] == ${productCode}");
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(SUM);
        // The discount amount is the per-unit gap to the fixed price times the position quantity.
        // For example, price 120, fixed price 100 and bquant 3 give (120 - 100) * 3 = 60.
        rtb.withExpression("(object['price'] - ${fixedValue}) * object['bquant']");
        descriptionBuilder = new StringBuilder();
        descriptionBuilder.append("Фиксированная цена на товар с кодом");
        rtb.withDescription(descriptionBuilder.toString());
        rtb.addVariable("productCode", new TemplateVariable(VariableType.CODE), "Код товара");
        rtb.addVariable("fixedValue", new TemplateVariable(VariableType.DOUBLE), "Фиксированная цена");
        rtb.addStaticText("На товар с кодом");
        rtb.addLiveTextItem("productCode");
        rtb.addStaticText("будет установлена цена в размере");
        rtb.addLiveTextItem("fixedValue");
        rtb.addStaticText("руб.");
        rtb.addTags(ResultTemplateTag.SPECIFIED);
        addTemplate(rtb.build());

        // Процентная скидка на товар с кодом
        rtb = ResultTemplateBuilder.getInstance("1012", percentDiscountWithProductCode, POSITION)
                .withActive(false);
        rtb.addCondition("object['tmc']['code'] == ${productCode}");
        // The expression is just the entered percentage, so every matching position gets the same
        // rate whatever its quantity.
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(PERCENT)
                .withExpression("${percentValue}");
        descriptionBuilder = new StringBuilder();
        descriptionBuilder.append("На все товары с указанным кодом будет предоставлена процентная скидка");
        descriptionBuilder.append("<br/>Например:");
        descriptionBuilder.append("<br/>На товар с кодом \"7123681234\" будет процентная скидка в размере 15%");
        rtb.withDescription(descriptionBuilder.toString());
        rtb.addVariable("productCode", new TemplateVariable(VariableType.CODE), "Код товара");
        rtb.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), "Размер скидки в процентах", new TemplateVariable.Rule(MAX, "100"));
        rtb.addStaticText("На товар с кодом");
        rtb.addLiveTextItem("productCode");
        rtb.addStaticText("будет процентная скидка в размере");
        rtb.addLiveTextItem("percentValue");
        rtb.addStaticText("%");
        rtb.addTags(ResultTemplateTag.PERCENT);
        addTemplate(rtb.build());

        // Процентная скидка на все товары с признаком при покупке больше N шт.
        rtb = ResultTemplateBuilder.getInstance("1013", percentDiscountOnAllByOption, POSITION)
                .withActive(false);
        rtb.addCondition("cf.hasInventOptions([${productOptions}])");
        // The quantity is summed over the whole check for all listed options, not per position.
        // Once the threshold is reached, every matching position qualifies.
        rtb.addCondition("cf.inventQuantInCheckByOption([${productOptions}]) >= ${minProductCount}");
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(PERCENT)
                .withExpression("${percentValue}");
        descriptionBuilder = new StringBuilder();
        descriptionBuilder.append("Процентная скидка на все товары с признаком при покупке больше N шт.");
        rtb.withDescription(descriptionBuilder.toString());
        rtb.addVariable("minProductCount", new TemplateVariable(VariableType.DOUBLE), "Количество товара");
        rtb.addVariable("productOptions", new TemplateVariable(VariableType.PRODUCT_OPTIONS), "Список признаков товаров");
        rtb.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), "Размер скидки в процентах", new TemplateVariable.Rule(MAX, "100"));
        rtb.addStaticText("При покупке от");
        rtb.addLiveTextItem("minProductCount");
        rtb.addStaticText("единиц товара с признаком");
        rtb.addLiveTextItem("productOptions");
        rtb.addStaticText("будет предоставлена процентная скидка в размере");
        rtb.addLiveTextItem("percentValue");
        rtb.addStaticText("% на весь данный товар в чеке");
        rtb.addTags(ResultTemplateTag.PERCENT, ResultTemplateTag.PRODUCT_OPTION);
        addTemplate(rtb.build());

        // Процентная скидка на дешевый товар из списка при покупке всех товаров из другого списка
        rtb = ResultTemplateBuilder.getInstance("1014", discountOnOptionProductWithLimitMaxCount, POSITION)
                .withActive(true);
        // All configured codes must appear among the check's product codes. Duplicates and
        // quantities do not matter. An empty code list yields an empty set, which is a subset of
        // anything, so the condition passes.
        rtb.addCondition("set([${productCatalog}]).issubset(set([item['tmc']['code'] for item in check['goodsitems']]))");
        // The result-list quantity is truncated by int() before it is passed as a count, so 2.5
        // units count as 2. Keep these arguments identical to those in the expression, which
        // indexes the same result by posnum.
        rtb.addCondition("object['posnum'] in cf.cheapGoodsFromCatalog(int(cf.inventQuantInCheckByCatalog([u'${productCatalog2}'])), [${productCatalog2}], ${percentValue}, 1, True)");
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(SUM);
        // riseRoundValue is added before rounding, and roundValue is the number of digits passed
        // to round. The rounding applies to the whole amount of the position.
        rtb.withExpression("round(rf.cheapGoodsFromCatalog(int(rf.inventQuantInCheckByCatalog([u'${productCatalog2}'])), [${productCatalog2}], ${percentValue}, 1, True)[object['posnum']] + ${riseRoundValue},${roundValue})");
        descriptionBuilder = new StringBuilder();
        descriptionBuilder.append("При покупке всех товаров из списка товаров-условий на один самый дешевый товар в чеке из другого списка товаров-результатов ");
        descriptionBuilder.append("будет предоставлена процентная скидка.");
        descriptionBuilder.append("<br/>Например");
        descriptionBuilder.append("<br/><i>При покупке от 3 единиц товара из списка \"Самое необходимое\" будет предоставлена процентная скидка в размере 50% на один самый дешевый товар в чеке из списка \"Подарки\"</i>");
        descriptionBuilder.append("<br/>Если товар входит в оба списка, то он будет участвовать в формировании минимального колличества и на него будет предоставлена скидка.");
        descriptionBuilder.append("<br/>Акция срабатывает на каждый N-ый товар, т.е. если в чеке 9 товаров-условий, то на 3 товара-результата будет предоставлена скидка,");
        descriptionBuilder.append(" при условии, что в чеке присутствуют 3 товара-результата. Если товаров результатов меньше 3-х, например 2 шт, то скидку будет только на 2 шт.");
        rtb.withDescription(descriptionBuilder.toString());
        rtb.addVariable("productCatalog", new TemplateVariable(VariableType.MULTI_STRING, "коды товаров"), "Список товаров-условий");
        rtb.addVariable("productCatalog2", new TemplateVariable(VariableType.PRODUCT_LIST), "Список товаров-результатов");
        rtb.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), "Размер скидки в процентах", new TemplateVariable.Rule(MAX, "100"));
        rtb.addStaticText("При покупке всех товаров из списка");
        rtb.addLiveTextItem("productCatalog");
        rtb.addStaticText("будет предоставлена процентная скидка в размере");
        rtb.addLiveTextItem("percentValue");
        rtb.addStaticText("% на один самый дешевый товар из списка");
        rtb.addLiveTextItem("productCatalog2");
        rtb.addTags(ResultTemplateTag.PERCENT, ResultTemplateTag.COUNT, ResultTemplateTag.PRODUCT_LIST);
        addTemplate(rtb.build());

        // Пороговая процентная скидка на товары из списка
        rtb = ResultTemplateBuilder.getInstance("1015", percentSkidkaForAllPositionWithMinCount, POSITION)
                .withActive(false);
        // initCount must be strictly below maxCount. If they are equal, the template never
        // applies.
        rtb.addCondition("${maxCount} > ${initCount}");
        rtb.addCondition("cf.hasInventCatalogs([u'${productCatalog}'])");
        // Counts only units with this position's own code, so each product reaches the threshold
        // separately. This also guarantees the second argument of min in the expression is never
        // negative.
        rtb.addCondition("cf.inventQuantInCheckByCode([object['tmc']['code']]) >= ${initCount}");

        rtb.withResultType(ResultType.IMPACT)
                .withRateType(PERCENT);
        // Percent = step * (1 + min(maxCount - initCount, quantity - initCount)). With initCount
        // 3, maxCount 5 and step 10: 3 units give 10%, 4 give 20%, and 9 give 10 * (1 + min(2, 6))
        // = 30%, which is the cap.
        rtb.withExpression("${percentLevel} * (1 + min(${maxCount} - ${initCount}, rf.inventQuantInCheckByCode([object['tmc']['code']]) - ${initCount}))");
        descriptionBuilder = new StringBuilder();
        descriptionBuilder.append("На каждый товар из указанного списка при превышении минимального количества на данный товар будет предоставлена процентная скидка в зависимости от этого количества.");
        descriptionBuilder.append(" Скидка будет увеличиваться с указанным шагом при увеличении количества. При достижении указанного максимального количества ");
        descriptionBuilder.append("скидка перестанет увеличиваться. Скидка будет предоставлена на весь товар (набравший мин. количество) в чеке.");
        descriptionBuilder.append(" Количество товаров из списка подсчитывается отдельно для каждого товара.");
        descriptionBuilder.append("<br/>Допустим указаны значения: мин. кол-во = 2, макс. кол-во = 3, шаг скидки = 10%, в списке товары с кодами 111");
        descriptionBuilder.append("<br/><br/>Примеры чеков:");
        descriptionBuilder.append("<pre>");
        descriptionBuilder.append("1  111  1шт     1  111  1шт  10%      1  111  1шт  20%     1  111  1шт  20%");
        descriptionBuilder.append("<br/>                2  111  1шт  10%      2  111  1шт  20%     2  111  1шт  20%");
        descriptionBuilder.append("<br/>                                      3  111  1шт  20%     3  111  1шт  20%");
        descriptionBuilder.append("<br/>                                                           4  111  1шт  20%");
        descriptionBuilder.append("</pre>");
        descriptionBuilder.append("<br/>Допустим указаны значения: мин. кол-во = 3, макс. кол-во = 5, шаг скидки = 10%, в списке товары с кодами 111 и 222");
        descriptionBuilder.append("<br/><br/>Пример чека 1:");
        descriptionBuilder.append("<pre>");
        descriptionBuilder.append("1  111  1шт");
        descriptionBuilder.append("<br/>2  111  1шт");
        descriptionBuilder.append("<br/>3  222  1шт");
        descriptionBuilder.append("<br/>4  333  3шт");
        descriptionBuilder.append("<br/>5  333  2шт");
        descriptionBuilder.append("<br/>6  333  1шт");
        descriptionBuilder.append("</pre>");
        descriptionBuilder.append("Ни на один товар из списка не предоставляется скидка, т.к. не набрано мин. количество 3шт, а товар 333 не из списка.");
        descriptionBuilder.append("<br/><br/>Пример чека 2:");
        descriptionBuilder.append("<pre>");
        descriptionBuilder.append("1  111  1шт  30%");
        descriptionBuilder.append("<br/>2  111  1шт  30%");
        descriptionBuilder.append("<br/>3  222  2шт");
        descriptionBuilder.append("<br/>4  111  1шт  30%");
        descriptionBuilder.append("<br/>5  111  1шт  30%");
        descriptionBuilder.append("<br/>6  333  4шт");
        descriptionBuilder.append("<br/>7  111  1шт  30%");
        descriptionBuilder.append("</pre>");
        descriptionBuilder.append("На товар 111 дается скидка 30% на все 5шт, т.к. за 3-ий товар - скидка увеличивается до 10%, за 4-ый - до 20%, за 5-ый - до 30%.");
        descriptionBuilder.append("На товар 222 не дается скидка, т.к. его всего 2шт., а товар 333 не из списка, хоть его и 4шт.");
        descriptionBuilder.append("<br/><br/>Пример чека 3:");
        descriptionBuilder.append("<pre>");
        descriptionBuilder.append("1  111  9шт  30%");
        descriptionBuilder.append("<br/>2  222  3шт  10%");
        descriptionBuilder.append("</pre>");
        descriptionBuilder.append("Товара 111 в чеке 9шт, но скидка дается только 30%, т.к. за 3-ий товар - скидка увеличивается до 10%, а за 5-ый - до 30%. За последующие товары скидка перестает увеличиваться.");
        descriptionBuilder.append(" На товар 222 дается скидка 10%, т.к. его минимальное количество 3шт.");
        rtb.withDescription(descriptionBuilder.toString());
        rtb.addVariable("productCatalog",
                new TemplateVariable(VariableType.PRODUCT_LIST, "коды товаров"),
                "Список товаров-условий");
        rtb.addVariable("initCount", new TemplateVariable(VariableType.DOUBLE), "Минимальное количество товара, от которого скидка начинает увеличиваться");
        rtb.addVariable("maxCount", new TemplateVariable(VariableType.DOUBLE), "Максимальное количество товара, до которого скидка увеличивается");
        rtb.addVariable("percentLevel", new TemplateVariable(VariableType.DOUBLE), "Шаг увеличения процента скидки");
        rtb.addStaticText("При покупке товаров из списка");
        rtb.addLiveTextItem("productCatalog");
        rtb.addStaticText("в количестве начиная от");
        rtb.addLiveTextItem("initCount");
        rtb.addStaticText("за каждый следующий товар скидка будет увеличиваться на");
        rtb.addLiveTextItem("percentLevel");
        rtb.addStaticText("%, но до количества");
        rtb.addLiveTextItem("maxCount");
        rtb.addStaticText(", после которого скидка перестанет увеличиваться");
        rtb.addTags(ResultTemplateTag.PERCENT, ResultTemplateTag.COUNT, ResultTemplateTag.PRODUCT_LIST);
        addTemplate(rtb.build());

        // Пороговая процентная скидка на товары из списка, предоставляемая суммой с округлением
        rtb = ResultTemplateBuilder.getInstance("1016", percentSkidkaForAllPositionWithMinCount, POSITION)
                .withActive(true);
        // These conditions repeat 1015 unchanged, so both templates admit exactly the same
        // positions.
        rtb.addCondition("${maxCount} > ${initCount}");
        rtb.addCondition("cf.hasInventCatalogs([u'${productCatalog}'])");
        rtb.addCondition("cf.inventQuantInCheckByCode([object['tmc']['code']]) >= ${initCount}");
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(SUM);
        // Same stepped percent as 1015, turned into a per-unit amount of the product price,
        // rounded, then multiplied by quantity. For example, 30% of 47.00 is 14.1, which rounds to
        // 14 with zero digits and no rise, and 2 units give 28. Because rounding happens per unit,
        // any rounding difference is multiplied by the quantity.
        rtb.withExpression("round((${percentLevel} * (1 + min(${maxCount} - ${initCount}, rf.inventQuantInCheckByCode([object['tmc']['code']]) - ${initCount})))/100.0 * object['tmc']['price'] + ${riseRoundValue}, ${roundValue}) * object['cquant']");
        descriptionBuilder = new StringBuilder();
        descriptionBuilder.append("На каждый товар из указанного списка при превышении минимального количества на данный товар будет предоставлена процентная скидка в зависимости от этого количества.");
        descriptionBuilder.append(" Скидка будет увеличиваться с указанным шагом при увеличении количества. При достижении указанного максимального количества скидка перестанет увеличиваться.");
        descriptionBuilder.append(" Скидка будет предоставлена на весь товар (набравший мин. количество) в чеке.");
        descriptionBuilder.append(" Количество товаров из списка подсчитывается отдельно для каждого товара.");
        descriptionBuilder.append("<br/>Допустим указаны значения: мин. кол-во = 2, макс. кол-во = 3, шаг скидки = 10%, в списке товары с кодами 111");
        descriptionBuilder.append("<br/><br/>Примеры чеков:");
        descriptionBuilder.append("<pre>");
        descriptionBuilder.append("1  111  1шт     1  111  1шт  10%      1  111  1шт  20%     1  111  1шт  20%");
        descriptionBuilder.append("<br/>                2  111  1шт  10%      2  111  1шт  20%     2  111  1шт  20%");
        descriptionBuilder.append("<br/>                                      3  111  1шт  20%     3  111  1шт  20%");
        descriptionBuilder.append("<br/>                                                           4  111  1шт  20%");
        descriptionBuilder.append("</pre>");
        descriptionBuilder.append("<br/>Допустим указаны значения: мин. кол-во = 3, макс. кол-во = 5, шаг скидки = 10%, в списке товары с кодами 111 и 222");
        descriptionBuilder.append("<br/><br/>Пример чека 1:");
        descriptionBuilder.append("<pre>");
        descriptionBuilder.append("1  111  1шт");
        descriptionBuilder.append("<br/>2  111  1шт");
        descriptionBuilder.append("<br/>3  222  1шт");
        descriptionBuilder.append("<br/>4  333  3шт");
        descriptionBuilder.append("<br/>5  333  2шт");
        descriptionBuilder.append("<br/>6  333  1шт");
        descriptionBuilder.append("</pre>");
        descriptionBuilder.append("Ни на один товар из списка не предоставляется скидка, т.к. не набрано мин. количество 3шт, а товар 333 не из списка.");
        descriptionBuilder.append("<br/><br/>Пример чека 2:");
        descriptionBuilder.append("<pre>");
        descriptionBuilder.append("1  111  1шт  30%");
        descriptionBuilder.append("<br/>2  111  1шт  30%");
        descriptionBuilder.append("<br/>3  222  2шт");
        descriptionBuilder.append("<br/>4  111  1шт  30%");
        descriptionBuilder.append("<br/>5  111  1шт  30%");
        descriptionBuilder.append("<br/>6  333  4шт");
        descriptionBuilder.append("<br/>7  111  1шт  30%");
        descriptionBuilder.append("</pre>");
        descriptionBuilder.append("На товар 111 дается скидка 30% на все 5шт, т.к. за 3-ий товар - скидка увеличивается до 10%, за 4-ый - до 20%, за 5-ый - до 30%.");
        descriptionBuilder.append("На товар 222 не дается скидка, т.к. его всего 2шт., а товар 333 не из списка, хоть его и 4шт.");
        descriptionBuilder.append("<br/><br/>Пример чека 3:");
        descriptionBuilder.append("<pre>");
        descriptionBuilder.append("1  111  9шт  30%");
        descriptionBuilder.append("<br/>2  222  3шт  10%");
        descriptionBuilder.append("</pre>");
        descriptionBuilder.append("Товара 111 в чеке 9шт, но скидка дается только 30%, т.к. за 3-ий товар - скидка увеличивается до 10%, а за 5-ый - до 30%. За последующие товары скидка перестает увеличиваться.");
        descriptionBuilder.append(" На товар 222 дается скидка 10%, т.к. его минимальное количество 3шт.");
        rtb.withDescription(descriptionBuilder.toString());
        rtb.addVariable("productCatalog",
                new TemplateVariable(VariableType.PRODUCT_LIST, "коды товаров"),
                "Список товаров-условий");
        rtb.addVariable("initCount", new TemplateVariable(VariableType.DOUBLE), "Минимальное количество товара, от которого скидка начинает увеличиваться");
        rtb.addVariable("maxCount", new TemplateVariable(VariableType.DOUBLE), "Максимальное количество товара, до которого скидка увеличивается");
        rtb.addVariable("percentLevel", new TemplateVariable(VariableType.DOUBLE), "Шаг увеличения процента скидки");
        rtb.addStaticText("При покупке товаров из списка");
        rtb.addLiveTextItem("productCatalog");
        rtb.addStaticText("в количестве начиная от");
        rtb.addLiveTextItem("initCount");
        rtb.addStaticText("за каждый следующий товар скидка будет увеличиваться на");
        rtb.addLiveTextItem("percentLevel");
        rtb.addStaticText("%, но до количества");
        rtb.addLiveTextItem("maxCount");
        rtb.addStaticText(", после которого скидка перестанет увеличиваться");
        rtb.addTags(ResultTemplateTag.PERCENT, ResultTemplateTag.COUNT, ResultTemplateTag.PRODUCT_LIST);
        addTemplate(rtb.build());

        // Суммовая скидка на товары с кодом
        rtb = ResultTemplateBuilder.getInstance("1024", discountServiceProduct, POSITION)
                .withActive(false);
        rtb.addCondition("object['tmc']['code'] == ${productCode}");
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(SUM)
                .withExpression("object['cquant'] * ${sumValue}");
        descriptionBuilder = new StringBuilder();
        descriptionBuilder.append("На каждый товар в чеке с указанным кодом будет предоставлена указанная суммовая скидка.").append("<br/>");
        descriptionBuilder.append("Если сумма скидки будет больше цены товара, то цена уменьшится до нуля или до минимальной цены товара.").append("<br/>");
        descriptionBuilder.append("Пример результата:").append("<br/>");
        descriptionBuilder.append("<i>На товар с кодом '3333' будет предоставлена суммовая скидка в размере 20</i>").append("<br/>");
        descriptionBuilder.append("<pre>");
        descriptionBuilder.append("Чек:").append("<br/><b>");
        descriptionBuilder.append("#   Название    Код    Цена     Кол-во   Стоимость").append("</b><br/>");
        descriptionBuilder.append("1   Футболка    1111   750.00   1шт      750.00").append("<br/>");
        descriptionBuilder.append("2   Носки       3333    45.00   3шт      135.00").append("<br/>");
        descriptionBuilder.append("3   Бейсболка   1112   230.00   1шт      230.00").append("<br/>");
        descriptionBuilder.append("4   Носки       3333    45.00   1шт       45.00").append("<br/>");
        descriptionBuilder.append("</pre>");
        descriptionBuilder.append("<pre>");
        descriptionBuilder.append("Чек после применения скидок:").append("<br/><b>");
        descriptionBuilder.append("#   Название    Код    Цена     Кол-во   Стоимость         ").append("<br/></b>");
        descriptionBuilder.append("1   Футболка    1111   750.00   1шт      750.00            ").append("<br/>");
        descriptionBuilder.append("2   Носки       3333    45.00   3шт       75.00 (скидка 60)").append("<br/>");
        descriptionBuilder.append("3   Бейсболка   1112   230.00   1шт      230.00            ").append("<br/>");
        descriptionBuilder.append("4   Носки       3333    45.00   1шт       25.00 (скидка 20)").append("<br/>");
        descriptionBuilder.append("</pre>");
        rtb.withDescription(descriptionBuilder.toString());
        rtb.addVariable("productCode", VariableType.CODE, "Код товара");
        rtb.addVariable("sumValue", VariableType.DOUBLE, "Размер скидки");
        rtb.addStaticText("На товар с кодом");
        rtb.addLiveTextItem("productCode");
        rtb.addStaticText("будет предоставлена суммовая скидка в размере");
        rtb.addLiveTextItem("sumValue");
        rtb.addTags(ResultTemplateTag.SUMM);
        addTemplate(rtb.build());

        // Суммовая скидка на товары из списка
        rtb = ResultTemplateBuilder.getInstance("1026", discountServiceProductOption, POSITION)
                .withActive(true);
        rtb.addCondition("cf.hasInventCatalogs([u'${productCatalog}'])");
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(SUM);
        // Unlike 1016, rounding here is applied to the total for the position, after multiplying
        // by quantity. For example, 30 * 3 units = 90 before rounding.
        rtb.withExpression("round(${sumValue} * object['cquant'] + ${riseRoundValue}, ${roundValue})");
        descriptionBuilder = new StringBuilder();
        descriptionBuilder.append("На все товары в чеке, которые перечислены в указанном списке, ");
        descriptionBuilder.append(" будет предоставлена указанная суммовая (абсолютная) скидка.").append("<br/>");
        descriptionBuilder.append("Например:").append("<br/>");
        descriptionBuilder.append("<i>На товары из списка 'Сок моя семья' будет предоставлена суммовая скидка 30</i>").append("<br/>").append("<br/>");
        descriptionBuilder.append("Если в списке 'Сок моя семья' перечислены следующие коды товаров: 111, 222, 333").append("<br/>");
        descriptionBuilder.append("то пример чека может выглядеть следующим образом:");
        descriptionBuilder.append("<pre>");
        descriptionBuilder.append("Чек:").append("<br/><b>");
        descriptionBuilder.append("#   Код   Название     Цена   Кол-во   Стоимость").append("<br/></b>");
        descriptionBuilder.append("1   99    Молоко      35.00   2 шт      70.00   ").append("<br/>");
        descriptionBuilder.append("2   111   Сок 1Л      60.00   3 шт     180.00   ").append("<br/>");
        descriptionBuilder.append("3   333   Сок 2Л     100.00   2 шт     200.00   ").append("<br/>");
        descriptionBuilder.append("4   88    Хлеб        30.00   1 шт      30.00   ").append("<br/>");
        descriptionBuilder.append("</pre>");
        descriptionBuilder.append("<pre>");
        descriptionBuilder.append("Чек после применения скидок:").append("<br/><b>");
        descriptionBuilder.append("#   Код   Название     Цена   Кол-во   Стоимость (скидка)").append("<br/></b>");
        descriptionBuilder.append("1   99    Молоко      35.00   2 шт      70.00            ").append("<br/>");
        descriptionBuilder.append("2   111   Сок 1Л      60.00   3 шт      90.00 (90 = 30*3)").append("<br/>");
        descriptionBuilder.append("3   333   Сок 2Л     100.00   2 шт     140.00 (60 = 30*2)").append("<br/>");
        descriptionBuilder.append("4   88    Хлеб        30.00   1 шт      30.00            ").append("<br/>");
        descriptionBuilder.append("</pre>");
        rtb.withDescription(descriptionBuilder.toString());
        rtb.addVariable("productCatalog", new TemplateVariable(VariableType.PRODUCT_LIST), "Идентификатор списка товаров");
        rtb.addVariable("sumValue", new TemplateVariable(VariableType.DOUBLE), "Размер скидки");
        rtb.addStaticText("На товары из списка");
        rtb.addLiveTextItem("productCatalog");
        rtb.addStaticText("будет предоставлена суммовая скидка в размере");
        rtb.addLiveTextItem("sumValue");
        rtb.addTags(ResultTemplateTag.SUMM, ResultTemplateTag.PRODUCT_LIST);
        addTemplate(rtb.build());
        // Процентная скидка при накоплении суммы покупок за предыдущий месяц
        rtb = ResultTemplateBuilder.getInstance("1033", accumalationSkidka, POSITION)
                .withActive(true);
        // The same call drives the expression below. The condition rejects any negative result, so
        // only a non-negative index reaches the list lookup.
        rtb.addCondition("cf.countersQuantByAccumulation(u'${idCounter}', [${ranges}], 0) >= 0");
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(PERCENT)
                .withExpression("[${percentValue},${accumulationDiscountValues}][rf.countersQuantByAccumulation(u'${idCounter}', [${ranges}], 0)]");

        // The counter accumulates check['sumb'] for each check. Its id is generated from the
        // ${idCounter} placeholder, so it matches the id used in the condition and expression
        // above.
        CounterTemplate ct = new CounterTemplate();
        ct.setIsGenerateCounterId(Boolean.TRUE);
        // This is the variable name that holds the generated counter id. It must stay the same as
        // the placeholder name in the generated id below.
        ct.setCounterId("idCounter");
        ct.setGeneratedCounterId("${idCounter}");
        ct.setExpression("check['sumb']");

        // The counter's lifetime begins with the next month and ends one month later. This matches
        // the description: one month's purchases set the discount for the following month.
        LifeLimit ll = new LifeLimit();
        ll.setId(LIFE_COUNTER.getName());
        ll.setBeginIntervalCondition(BEGIN_NEXT);
        ll.setBeginIntervalValue(0);
        // Only the next-month begin metric is given. The other begin metrics and the calculated
        // dates are left null.
        ll.setBeginIntervalMetric(null);
        ll.setBeginDateWithBeginNextMetric(MONTH);
        ll.setBeginDateWithBeginCurrentMetric(null);
        ll.setBeginDateCalculate(null);
        ll.setEndIntervalCondition(EndCondition.THROUGH);
        ll.setEndIntervalValue(1);
        ll.setEndIntervalMetric(MONTH);
        ll.setEndDateCalculate(null);
        ct.setLifeLimit(ll);
        rtb.addCounterTemplate(ct);
        descriptionBuilder = new StringBuilder();
        descriptionBuilder.append("<br/><i>Процентная скидка на покупку при накоплении определенной суммы покупок за предыдущий месяц.</i>");
        descriptionBuilder.append("<br/>Каждый месяц у покупателя копится сумма покупок.");
        descriptionBuilder.append("<br/>В начале нового месяца сумма обнуляется и начинает копиться заново, но результат накоплений прошлого месяца влияет на размер скидки в текущем.");
        descriptionBuilder.append("<br/>Например:");
        descriptionBuilder.append("<table>" +
                "<thead><tr>" +
                "<td><b>Накопления в предыдущем месяце</b></td>" +
                "<td><b>Размер скидки в текущем месяце</b></td>" +
                "</tr></thead><tbody>");
        descriptionBuilder.append("<tr><td><center>0 - 10 000</center></td> <td><center>3%</center></td></tr>");
        descriptionBuilder.append("<tr><td><center>10 000 - 15 000</center></td> <td><center>5%</center></td></tr>");
        descriptionBuilder.append("<tr><td><center>15 000 - 20 000</center></td> <td><center>7%</center></td></tr>");
        descriptionBuilder.append("</tbody></table>");
        rtb.withDescription(descriptionBuilder.toString());
        // The ranges variable supplies the bounds passed as [${ranges}] to the counter call. In
        // the described setup, 12 000 accumulated last month falls in the 10 000 - 15 000 band and
        // gives 5%.
        rtb.addVariable("ranges", new TemplateVariable(VariableType.ACCUMULATION), "Накопительная скидка за предыдущий месяц");
        rtb.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), "Размер скидки в процентах", new TemplateVariable.Rule(MAX, "100"));
        rtb.addStaticText("Покупателю будет предоставлена скидка в соответствии с настройкой");
        rtb.addLiveTextItem("ranges");
        rtb.addStaticText("при отсутсвии связи покупателю будет предоставлена скидка");
        rtb.addLiveTextItem("percentValue");
        rtb.addStaticText("%");
        rtb.addTags(ResultTemplateTag.PERCENT, ResultTemplateTag.COUNTERS);
        addTemplate(rtb.build());
    }

}
