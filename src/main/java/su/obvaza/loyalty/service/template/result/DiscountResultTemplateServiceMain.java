/*
 * Builds a fixed set of discount result templates in memory and looks them up by string id. init()
 * creates the map, then fills it through initMain() and after that initClientTemplates(). Each
 * block in those two methods configures one ResultTemplateBuilder and passes its build() result to
 * addTemplate(), which throws on a repeated id. Each template is described by Python-syntax
 * condition and expression strings, a description, declared variables, live text and tags. Most
 * ${name} placeholders in the strings name variables declared in the same block. The getters read
 * the same map, so init() has to run before any of them.
 */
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

import su.obvaza.loyalty.domain.CampaignObjectType;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.DiscountRate;
import su.obvaza.loyalty.domain.template.ConditionType;
import su.obvaza.loyalty.domain.template.GiftTemplate;
import su.obvaza.loyalty.domain.template.VariableID;
import su.obvaza.loyalty.service.template.counter.CounterTemplateBuilder;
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
    /**
     * Used only by addTemplate. It logs both the stored template and the incoming one before a
     * duplicate id stops registration.
     */
    private final static Logger log = LoggerFactory.getLogger(DiscountResultTemplateServiceMain.class);

    /**
     * Holds every built template, active or not, keyed by getId(). The field is null until init()
     * runs, so calling getTemplates(), getAllTemplates() or getTemplate() earlier throws
     * NullPointerException.
     */
    private Map<String, ResultTemplate> templates;

    /**
     * Creates the map before either filler runs, because addTemplate() reads and writes it.
     * Calling init() again replaces the map with an empty one, so the rebuild does not trip the
     * duplicate check. Both fillers share one map and one duplicate check, so an id must be unique
     * across both groups.
     */
    public void init() {
        templates = new HashMap<>();
        // initMain runs first. On a clash between the groups, the "old" template in the log comes
        // from initMain and the "new" one from initClientTemplates. The exception leaves the map
        // holding whatever was registered before the clash.
        initMain();
        initClientTemplates();
    }

    /**
     * Registers the first group of templates, with ids between 1000 and 1033. One builder variable
     * and one description variable are reused across all blocks. Blocks that pass withActive(true)
     * are the only ones getTemplates() returns; the others are reachable only through
     * getAllTemplates() or getTemplate().
     */
    private void initMain() {
        // Display names for this method's templates, passed to getInstance() as the second
        // argument. Names do not have to be unique: percentSkidkaForAllPositionWithMinCount serves
        // both 1015 and 1016, because addTemplate compares only ids.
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

        // Both locals are reassigned at the start of every block. The new StringBuilder matters:
        // appending to the previous one would put the earlier template's description in front of
        // the next one.
        ResultTemplateBuilder rtb;
        StringBuilder descriptionBuilder;

        // Процентная скидка на всю покупку введенная кассиром
        rtb = ResultTemplateBuilder.getInstance("1000", percentDiscountOnAllPositionsWithButtonCode, POSITION)
                .withActive(true);
        // Compares the code under check['button'] with the INT variable buttonCode, so this
        // template matches only when the configured button is in the check. The placeholder text,
        // the variable name declared below and the live-text key are the same string, and that
        // shared string is what ties them together.
        rtb.addCondition("check['button']['code'] == ${buttonCode}");
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(PERCENT);
        // The percent is read from the button's entered value rather than from a template
        // variable. That is why this block declares no percent variable and has no MAX 100 rule.
        rtb.withExpression("check['button']['inputvalue']");
        descriptionBuilder = new StringBuilder();
        // Description text is shown to users and is not parsed. It only restates what the
        // button-driven condition and expression compute.
        descriptionBuilder.append("На всю покупку (на каждую позицию в чеке) будет предоставлена процентная скидка.");
        descriptionBuilder.append(" Размер этой скидки должен быть указан (заранее настроен) в кнопке, которую нажмет кассир.");
        descriptionBuilder.append(" Кнопку можно настроить так, что величина будет всегда фиксированна, например 10%,");
        descriptionBuilder.append(" а можно настроить так, что эту величину кассир будет вводить явно после каждого нажатия кнопки.");
        rtb.withDescription(descriptionBuilder.toString());
        // addVariable takes the name, a TemplateVariable of the given type, and the label. This
        // block has a single variable, so the live text has only one slot.
        rtb.addVariable("buttonCode", new TemplateVariable(VariableType.INT), "Код кнопки");
        // Static text and live-text items are added in reading order. The finished sentence is the
        // fixed phrase followed by the entered button code.
        rtb.addStaticText("На всю покупку будет предоставлена процентная скидка в размере введенном кассиром по кнопке с кодом");
        rtb.addLiveTextItem("buttonCode");
        rtb.addTags(ResultTemplateTag.PERCENT);
        addTemplate(rtb.build());

        // Процентная скидка на покупаемую позицию введенная кассиром
        rtb = ResultTemplateBuilder.getInstance("1003", percentDiscountOnCurrentPositionWithButtonCode, POSITION)
                .withActive(true);
        // Same as 1000, except both the test and the entered percent come from object['button']
        // rather than check['button']. The value is therefore taken from the position being
        // evaluated instead of from the whole check.
        rtb.addCondition("object['button']['code'] == ${buttonCode}");
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(PERCENT);
        // Reads the percent from the position's own button input, the counterpart of
        // check['button']['inputvalue'] in 1000.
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
        // Inactive, so getTemplates() leaves it out, although getTemplate("1005") still returns
        // it. A position passes only if its posnum is in the collection returned by the
        // cheapGoodsWithOptions call. The expression below repeats that call with identical
        // arguments and indexes the result by posnum. Both argument lists must be edited together;
        // otherwise a position could pass the test and then miss the lookup.
        rtb.addCondition("object['posnum'] in cf.cheapGoodsWithOptions(${productCount}, [${productOptions}], ${percentValue}, ${productCount2}, True)");
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(SUM);
        rtb.withExpression("rf.cheapGoodsWithOptions(${productCount}, [${productOptions}], ${percentValue}, ${productCount2}, True)[object['posnum']]");
        descriptionBuilder = new StringBuilder();
        descriptionBuilder.append("Например:");
        // The example corresponds to productCount 5, productOptions "Discount", productCount2 3
        // and percentValue 70.
        descriptionBuilder.append("<br/><i>При покупке от 5 единиц товара признаком \"Discount\" на 3 самых дешевых единиц данного товара будет предоставлена процентная скидка в размере 70%</i>");
        rtb.withDescription(descriptionBuilder.toString());
        // productCount and productCount2 share the label "Количество товара". Only their positions
        // in the live text tell the user which is the purchase threshold and which is the number
        // of discounted units.
        rtb.addVariable("productCount", new TemplateVariable(VariableType.DOUBLE), "Количество товара");
        rtb.addVariable("productOptions", new TemplateVariable(VariableType.PRODUCT_OPTIONS), "Cписок опций товаров");
        rtb.addVariable("productCount2", new TemplateVariable(VariableType.DOUBLE), "Количество товара");
        // The percent carries a MAX rule with bound "100". The two count variables have no rule.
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
        // Tagged PERCENT, PRODUCT_OPTION and COUNT, matching its three kinds of input: a percent,
        // an option list and two quantities.
        rtb.addTags(ResultTemplateTag.PERCENT, ResultTemplateTag.PRODUCT_OPTION, ResultTemplateTag.COUNT);
        addTemplate(rtb.build());

        // Специальная цена на N первых количеств M позиций из списка
        rtb = ResultTemplateBuilder.getInstance("1007", specialPriceByLimit, POSITION)
                .withActive(true);
        // The first condition tests list membership and the second tests posnum. The catalog id
        // sits inside u'...', so it enters the expression as a string literal, unlike option and
        // group values, which are placed bare into list literals.
        rtb.addCondition("cf.hasInventCatalogs([u'${productCatalog}'])");
        // limitCount receives maxProductCount and indexValue. The expression below calls it again
        // with the same two values and indexes the result by posnum.
        rtb.addCondition("object['posnum'] in cf.limitCount(${maxProductCount}, ${indexValue})");
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(SUM);
        // With SUM rate, the value looked up for the position is the discount amount. In the
        // description's example the limit is 5, juice costs 100 and special price 2 is 70. The
        // first juice line gets 4 × 30 = 120 off, the second line gets 30 on its one remaining
        // unit, and its other unit stays at full price.
        rtb.withExpression("rf.limitCount(${maxProductCount}, ${indexValue})[object['posnum']]");
        descriptionBuilder = new StringBuilder();
        descriptionBuilder.append("На ограниченное количество товаров в чеке из списка будет установлена спец. цена. <b>Важно</b> понимать, ");
        // The description tells users the limit resets per check. That matches the code: both
        // calls receive only template values, and no counter is attached.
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
        // maxProductCount is a DOUBLE, so fractional quantities such as kilograms can be entered.
        rtb.addVariable("maxProductCount", new TemplateVariable(VariableType.DOUBLE), "Количество товара");
        rtb.addVariable("productCatalog", new TemplateVariable(VariableType.PRODUCT_LIST), "Идентификатор списка товаров");
        // indexValue picks which special price number is used. It is the second argument of
        // limitCount in both the condition and the expression.
        rtb.addVariable("indexValue", new TemplateVariable(VariableType.INT), "Номер специальной цены");
        rtb.addStaticText("На первые");
        rtb.addLiveTextItem("maxProductCount");
        rtb.addStaticText("товаров в чеке из списка");
        rtb.addLiveTextItem("productCatalog");
        rtb.addStaticText("будет установлена спец. цена №");
        rtb.addLiveTextItem("indexValue");
        // Tagged INDEX and COUNT; this block adds no PRODUCT_LIST tag even though it declares a
        // product list variable.
        rtb.addTags(ResultTemplateTag.INDEX, ResultTemplateTag.COUNT);
        addTemplate(rtb.build());

        // Купи товар кратно N штукам и получи на это количество процентную скидку
        rtb = ResultTemplateBuilder.getInstance("1009", takeNThingsDiscountOnNext, KIT_OBJECT)
                .withActive(false);
        // KIT_OBJECT as the object type goes with ResultType.KIT_OBJECT. This template has no
        // condition and no expression; the single kit item below carries the result. withMaxTimes
        // receives null, not a number.
        rtb.withResultType(ResultType.KIT_OBJECT)
                .withMaxTimes(null);
        // Arguments: catalog placeholder, quantity per kit, rate type and rate value, all filled
        // from the variables declared below. With everyProductCount 3, a check of 7 milk makes 2
        // kits, so 6 units get 7% and one is charged in full. That is example 3 of the
        // description.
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
        // Example 1 counts across products: 2 butter + 3 kefir + 5 milk = 10 units make 3 kits of
        // 3, so 9 units are discounted and one milk is not.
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
        // Variables are declared in a different order from the live text. The label order in the
        // form follows these calls, while the sentence order follows the addStaticText and
        // addLiveTextItem calls.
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
        // The condition expression is the literal True, so it always holds. What it contributes is
        // its label and the ConditionType CARD passed as the third argument, which the
        // two-argument addCondition calls do not set.
        rtb.addCondition("True", "Карта применена", CARD);
        // productOptions is spliced into a bare list literal, so its substituted text becomes the
        // list items themselves.
        rtb.addCondition("cf.hasInventOptions([${productOptions}])");
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(PERCENT);
        // The percent is read from card['card']['discountpercent']. The only user input is
        // therefore the option list, and no percent variable or MAX rule exists.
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
        // Compares the position's object['tmc']['code'] with the unquoted ${productCode}, the same
        // form the other code-based templates use.
        rtb.addCondition("object['tmc']['code'] == ${productCode}");
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(SUM);
        // Turns a target price into a discount amount. Price 100, fixedValue 70 and bquant 3 give
        // (100 − 70) × 3 = 90 off, leaving each unit at 70. This formula uses object['price'] and
        // bquant, while the rounded SUM templates use object['tmc']['price'] or cquant.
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
        // SPECIFIED is the only tag, so neither PERCENT nor SUMM identifies this template even
        // though its rate type is SUM.
        rtb.addTags(ResultTemplateTag.SPECIFIED);
        addTemplate(rtb.build());

        // Процентная скидка на товар с кодом
        rtb = ResultTemplateBuilder.getInstance("1012", percentDiscountWithProductCode, POSITION)
                .withActive(false);
        // Inactive. It matches by code exactly like 1011, but returns a percent instead of an
        // amount.
        rtb.addCondition("object['tmc']['code'] == ${productCode}");
        // The calls chain because withRateType returns a builder that accepts withExpression. The
        // expression is the bare placeholder, so a percentValue of 15 yields 15 for the
        // description's 15%.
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
        // The first condition requires this position to carry one of the options. The second
        // counts flagged quantity across the whole check.
        rtb.addCondition("cf.hasInventOptions([${productOptions}])");
        // The comparison is >=, so reaching the threshold is enough. With minProductCount 5, two
        // flagged lines of 2 and 3 units total 5, and both positions receive percentValue.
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
        // Turns the productCatalog codes into a set and requires it to be a subset of the set of
        // goods item codes in the check. Every listed code must appear at least once, and
        // quantities do not affect this test. An empty code list passes, because the empty set is
        // a subset of any set.
        rtb.addCondition("set([${productCatalog}]).issubset(set([item['tmc']['code'] for item in check['goodsitems']]))");
        // The first argument is the check's quantity from productCatalog2, truncated by int(), so
        // 2.7 becomes 2. The literal 1 and True are passed through unchanged. The expression below
        // repeats this call under rf, and the two must stay identical.
        rtb.addCondition("object['posnum'] in cf.cheapGoodsFromCatalog(int(cf.inventQuantInCheckByCatalog([u'${productCatalog2}'])), [${productCatalog2}], ${percentValue}, 1, True)");
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(SUM);
        // Adds ${riseRoundValue} to the amount looked up by posnum and rounds with Python's round
        // to ${roundValue} digits. For example, 12.344 + 0.005 rounded to 2 digits gives 12.35
        // where plain rounding would give 12.34.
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
        // productCatalog is a MULTI_STRING of product codes rather than a PRODUCT_LIST. The
        // condition compares it directly with item codes, while productCatalog2 is a list id
        // handed to the catalog calls.
        rtb.addVariable("productCatalog", new TemplateVariable(VariableType.MULTI_STRING, "коды товаров"), "Список товаров-условий");
        rtb.addVariable("productCatalog2", new TemplateVariable(VariableType.PRODUCT_LIST), "Список товаров-результатов");
        rtb.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), "Размер скидки в процентах", new TemplateVariable.Rule(MAX, "100"));
        rtb.addStaticText("При покупке всех товаров из списка");
        rtb.addLiveTextItem("productCatalog");
        rtb.addStaticText("будет предоставлена процентная скидка в размере");
        rtb.addLiveTextItem("percentValue");
        rtb.addStaticText("% на один самый дешевый товар из списка");
        rtb.addLiveTextItem("productCatalog2");
        // Tagged PERCENT even though the rate type is SUM: the user enters a percent, and the
        // catalog call turns it into an amount.
        rtb.addTags(ResultTemplateTag.PERCENT, ResultTemplateTag.COUNT, ResultTemplateTag.PRODUCT_LIST);
        addTemplate(rtb.build());

        // Пороговая процентная скидка на товары из списка
        rtb = ResultTemplateBuilder.getInstance("1015", percentSkidkaForAllPositionWithMinCount, POSITION)
                .withActive(false);
        // Requiring maxCount > initCount keeps maxCount − initCount positive in the expression's
        // min. If the two are equal, this template never matches.
        rtb.addCondition("${maxCount} > ${initCount}");
        // The list test checks this position's product. The count below is per product code, not
        // for the list as a whole, which matches the description's rule that each product is
        // counted on its own.
        rtb.addCondition("cf.hasInventCatalogs([u'${productCatalog}'])");
        // Sums quantity for the position's own code across the check. Two lines of code 111 with 1
        // unit each count as 2.
        rtb.addCondition("cf.inventQuantInCheckByCode([object['tmc']['code']]) >= ${initCount}");

        rtb.withResultType(ResultType.IMPACT)
                .withRateType(PERCENT);
        // The percent is percentLevel × (1 + min(maxCount − initCount, qty − initCount)). With
        // initCount 3, maxCount 5 and percentLevel 10: qty 3 gives 10, qty 5 gives 30, and qty 9
        // gives min(2, 6) = 2, so still 30. The +1 means reaching the threshold already earns one
        // step.
        rtb.withExpression("${percentLevel} * (1 + min(${maxCount} - ${initCount}, rf.inventQuantInCheckByCode([object['tmc']['code']]) - ${initCount}))");
        descriptionBuilder = new StringBuilder();
        descriptionBuilder.append("На каждый товар из указанного списка при превышении минимального количества на данный товар будет предоставлена процентная скидка в зависимости от этого количества.");
        descriptionBuilder.append(" Скидка будет увеличиваться с указанным шагом при увеличении количества. При достижении указанного максимального количества ");
        descriptionBuilder.append("скидка перестанет увеличиваться. Скидка будет предоставлена на весь товар (набравший мин. количество) в чеке.");
        descriptionBuilder.append(" Количество товаров из списка подсчитывается отдельно для каждого товара.");
        // The first example uses initCount 2, maxCount 3 and step 10. Qty 2 gives 10 × (1 + 0) =
        // 10, qty 3 gives 20, and qty 4 still gives 20 because min(1, 2) = 1. Qty 1 fails the >=
        // condition.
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
        // initCount and maxCount have no MAX rule. Their order is checked only at evaluation time,
        // through the maxCount > initCount condition.
        rtb.addVariable("initCount", new TemplateVariable(VariableType.DOUBLE), "Минимальное количество товара, от которого скидка начинает увеличиваться");
        rtb.addVariable("maxCount", new TemplateVariable(VariableType.DOUBLE), "Максимальное количество товара, до которого скидка увеличивается");
        // percentLevel is the step per unit, not the final percent. A large step can push the
        // result above 100, because no MAX rule applies here.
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
        // Same display name, conditions, variables and description as 1015, but active and with
        // SUM rate, so the stepped percent becomes a rounded money amount.
        rtb.addCondition("${maxCount} > ${initCount}");
        rtb.addCondition("cf.hasInventCatalogs([u'${productCatalog}'])");
        rtb.addCondition("cf.inventQuantInCheckByCode([object['tmc']['code']]) >= ${initCount}");
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(SUM);
        // Computes round(step% / 100.0 × object['tmc']['price'] + riseRoundValue, roundValue) ×
        // cquant, so rounding happens per unit before scaling. Step 30, price 45.99, rise 0 and 2
        // digits give 13.797, rounded to 13.8, and cquant 3 gives about 41.4 off. Dividing by the
        // float 100.0 keeps the factor fractional even for integer steps.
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
        // Inactive. The discount is sumValue × cquant with no rounding.
        rtb.addCondition("object['tmc']['code'] == ${productCode}");
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(SUM)
                .withExpression("object['cquant'] * ${sumValue}");
        descriptionBuilder = new StringBuilder();
        descriptionBuilder.append("На каждый товар в чеке с указанным кодом будет предоставлена указанная суммовая скидка.").append("<br/>");
        // The floor at zero or at a minimum price that the description mentions is not part of
        // this expression. The expression only multiplies quantity by the amount.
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
        // This block calls the addVariable overload that takes a VariableType directly; the other
        // blocks wrap the type in a TemplateVariable.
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
        // The only condition is list membership, so every position from the list qualifies,
        // whatever its quantity.
        rtb.addCondition("cf.hasInventCatalogs([u'${productCatalog}'])");
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(SUM);
        // Computes round(sumValue × cquant + riseRoundValue, roundValue) per line. sumValue 30
        // gives 90 off 3 units and 60 off 2 units, as the description shows.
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
        // countersQuantByAccumulation receives the counter id as a string literal, the ranges
        // spliced into a list, and 0. The condition requires a result of at least 0 because the
        // expression uses it as a Python list index, and a negative index would count from the end
        // of the list instead of failing.
        rtb.addCondition("cf.countersQuantByAccumulation(u'${idCounter}', [${ranges}], 0) >= 0");
        // Builds a list whose element 0 is percentValue and whose remaining elements come from
        // ${accumulationDiscountValues}, then indexes it by the call's result. With percentValue 2
        // and further values 3, 5 and 7, a result of 0 picks 2 and a result of 2 picks 5.
        rtb.withResultType(ResultType.IMPACT)
                .withRateType(PERCENT)
                .withExpression("[${percentValue},${accumulationDiscountValues}][rf.countersQuantByAccumulation(u'${idCounter}', [${ranges}], 0)]");

        // The counter's id is generated and stored under the variable name idCounter. It is
        // referenced as ${idCounter}, the placeholder the condition and expression pass as a
        // string. The counter's expression is check['sumb'].
        CounterTemplate ct = new CounterTemplate();
        ct.setIsGenerateCounterId(Boolean.TRUE);
        ct.setCounterId("idCounter");
        ct.setGeneratedCounterId("${idCounter}");
        ct.setExpression("check['sumb']");

        // The life limit is fixed in code rather than taken from a LIFE_LIMIT variable, as 1036
        // and 1039 do. It begins with BEGIN_NEXT using the MONTH metric and ends THROUGH 1 MONTH;
        // the remaining begin and end fields are null or 0. Its id reuses LIFE_COUNTER's name.
        LifeLimit ll = new LifeLimit();
        ll.setId(LIFE_COUNTER.getName());
        ll.setBeginIntervalCondition(BEGIN_NEXT);
        ll.setBeginIntervalValue(0);
        ll.setBeginIntervalMetric(null);
        ll.setBeginDateWithBeginNextMetric(MONTH);
        ll.setBeginDateWithBeginCurrentMetric(null);
        ll.setBeginDateCalculate(null);
        ll.setEndIntervalCondition(EndCondition.THROUGH);
        ll.setEndIntervalValue(1);
        ll.setEndIntervalMetric(MONTH);
        ll.setEndDateCalculate(null);
        ct.setLifeLimit(ll);
        // The counter is attached only after its life limit is set, so the builder receives the
        // counter fully configured.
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
        // ranges is an ACCUMULATION variable spliced into the list argument of both counter calls.
        // The live text presents percentValue as the discount when there is no connection, which
        // is the element picked by index 0.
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

    /**
     * Registers the second group, each template inside its own brace block so that templateName
     * and templateBuilder can be redeclared per block. The qualified enum names used here are the
     * same constants initMain reaches through static imports. This method is package-private,
     * unlike initMain; a second call after init() would throw on its first id, 1017, because that
     * id is already stored.
     */
    void initClientTemplates() {
        {
            String templateName = "Процентная скидка на товары с признаками + скидкой из карты умноженная на коэффициент";
            // Active POSITION template. The card condition, added next with its label, gives it
            // the CARD condition type, as in 1010.
            final ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1017", templateName, CampaignObjectType.POSITION)
                    .withActive(true);
            // Условия
            templateBuilder.addCondition("True", "Карта применена", ConditionType.CARD);
            // Requires one of the listed options on this position. productOptions is spliced into
            // a bare list, as in 1010 and 1013.
            templateBuilder.addCondition("cf.hasInventOptions([${productOptions}])");
            // Результат
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.PERCENT);
            // Computes min(maxPercent, percentValue + coefficient × card percent). With
            // percentValue 20, coefficient 3 and a card at 20%, the sum is 20 + 60 = 80, which
            // maxPercent 70 caps to 70. That is the case the description works through.
            templateBuilder.withExpression("min(${maxPercent}, ${percentValue} + ${coefficient} * card['card']['discountpercent'])");
            // Описание
            final StringBuilder first = new StringBuilder();
            first.append("На каждый товар, у которого присутствует хотя бы один признак из указанного списка,");
            first.append(" будет начислена процетная скидка. ");
            first.append("<br/>Процентная скидка состоит из двух частей: фиксированной,");
            first.append("которая указывается явно и скидка из карты умноженная на коэффициент.");
            first.append("<br/>Так же указывается верхняя граница скидки - выше которой скидка не будет предоставлена.");
            // The description's advice to set the maximum to 100 matches the MAX rule on
            // maxPercent: 100 is the largest value the rule permits, so the min then never lowers
            // the sum below what the rule already allows.
            first.append("<br/>Если особое ограничение отсутствует, то рекомендуется макс. скидку устанавливать 100.");

            first.append("<br/><br/>Например:");
            first.append("<br/>При покупке товаров с указанным признаком <b>\"распродажа\"</b> ");
            first.append("будет предоставлена скидка рассчитанная как сумма начального процента <b>20%</b>");
            first.append("и коэффициента <b>3</b> умноженного на величину указанную в карте не более <b>70%</b>. ");
            first.append("<br/>Если скидка в карте указана <b>20%</b>, то итоговая скидка будет");
            first.append(" <b>20 + (20 * 3) = 20 + 60 = 80%</b>. Но так как есть ограничение <b>70%</b>,");
            first.append("то скидка на товары с признаком <b>\"распродажа\"</b> будет не 80, а <b>70%</b>.\"");
            templateBuilder.withDescription(first.toString());
            //Параметры
            templateBuilder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), "Размер скидки в процентах",
                    new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
            templateBuilder.addVariable("productOptions", new TemplateVariable(VariableType.PRODUCT_OPTIONS), "Список признаков товаров");
            // coefficient has no rule, so a large coefficient is held back only by maxPercent in
            // the min.
            templateBuilder.addVariable("coefficient", new TemplateVariable(VariableType.DOUBLE), "Коэффициент скидки по карте");
            templateBuilder.addVariable("maxPercent", new TemplateVariable(VariableType.DOUBLE), "Максимальный размер скидки",
                    new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
            // Варианты текста
            templateBuilder.addStaticText("При покупке товаров с указанным признаком");
            templateBuilder.addLiveTextItem("productOptions");
            templateBuilder.addStaticText("будет предоставлена скидка рассчитанная как сумма начального процента");
            templateBuilder.addLiveTextItem("percentValue");
            templateBuilder.addStaticText("и коэффициента ");
            templateBuilder.addLiveTextItem("coefficient");
            templateBuilder.addStaticText(" умноженного на величину указанную в карте не более");
            templateBuilder.addLiveTextItem("maxPercent");
            templateBuilder.addStaticText(" %.");
            // Теги
            templateBuilder.addTags(ResultTemplate.ResultTemplateTag.PERCENT, ResultTemplate.ResultTemplateTag.PRODUCT_OPTION);

            addTemplate(templateBuilder.build());
        }
        {
            final String templateName = "Суммовая скидка на M шт. товаров при покупке N шт. товаров из списка";
            // Inactive KIT_OBJECT template. It uses the same withMaxTimes(null) shape as 1009,
            // with two kit items instead of one.
            ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1022", templateName, CampaignObjectType.KIT_OBJECT).withActive(false);

            templateBuilder.withResultType(CampaignResult.ResultType.KIT_OBJECT).withMaxTimes(null);

            // Both kit items use the same catalog. The first has no rate and corresponds to the N
            // units in the live text. The second has SUM and sumValue and corresponds to the M
            // discounted units.
            templateBuilder.addKitItem("${productCatalog}", "${productCount}");
            templateBuilder.addKitItem("${productCatalog}", "${productCount2}", DiscountRate.RateType.SUM, "${sumValue}");

            // Описание
            final StringBuilder description = new StringBuilder();
            description.append("При покупке определенного количества (N) единиц товара (штук, килограмм, метров, литрова и т.д.) из указанного списка");
            description.append(" на следующие несколько (M) единиц будет предоставлена суммовая(абсолютная) скидка.").append("<br/>").append("<br/>");
            // The threshold N + M follows from the two kit items: one kit consumes productCount
            // units plus productCount2 units from the same list.
            description.append("Чтобы скидка 'сработала' в чеке должно быть количество товара равное или больше суммы M и N.");
            description.append(" Если указаны значения 'Скидка на 1 шт при покупке 2 шт', то количество товаров должно быть 3 и более.").append("<br/>").append("<br/>");
            description.append("Скидка будет предоставляться <i>циклично</i> на товары:").append("<br/>");
            description.append("'Скидка на 1 шт при покупке 2 шт' : на 3-ий, 6-ой, 9-ый и т.д.").append("<br/>");
            description.append("'Скидка на 2 шт при покупке 3 шт' : на 4-ый, 5-ый, 9-ый, 10-ый, 14-ый и т.д.").append("<br/>").append("<br/>");
            description.append(" Если у товаров в списке различная цена, то скидка будет применяться сначала к <i>самым дешевым</i>.").append("<br/>").append("<br/>");
            description.append("Например:").append("<br/>");
            description.append("<i>При покупке 4 шт товара из списка 'Сок 2Л в ассортименте' будет предоставлена суммовая скидка в размере 50 руб на еще 1 шт данного товара</i>");
            description.append("<pre>");
            description.append("Чек 1:").append("<br/><b>");
            description.append("#   Название        Код    Цена     Кол-во   Стоимость").append("</b><br/>");
            // Check 1 traced with N 4 and M 1: six units make one kit of 5. One unit drops from 95
            // to 45, four are paid in full, and the sixth is left over.
            description.append("1   Сок 2Л Яблоко   1111   95.00    6 шт     570.00").append("<br/>");
            description.append("</pre>");
            description.append("<pre>");
            description.append("Чек 1 после применения скидок:").append("<br/><b>");
            description.append("#   Название        Код    Цена     Кол-во   Стоимость").append("</b><br/>");
            description.append("1   Сок 2Л Яблоко   1111   95.00    1 шт      45.00 (скидка 50)").append("<br/>");
            description.append("2   Сок 2Л Яблоко   1111   95.00    4 шт     380.00").append("<br/>");
            description.append("3   Сок 2Л Яблоко   1111   95.00    1 шт      95.00").append("<br/>");
            description.append("</pre>");
            description.append("<pre>");
            description.append("Чек 2:").append("<br/><b>");
            description.append("#   Название        Код    Цена     Кол-во   Стоимость").append("</b><br/>");
            // Check 2: 9 + 5 = 14 units make two kits of 5. Two units get 50 off each, 100 in
            // total, eight are full price, and four are left over.
            description.append("1   Сок 2Л Яблоко   1111   95.00    9 шт     855.00").append("<br/>");
            description.append("2   Сок 2Л Яблоко   1111   95.00    5 шт     475.00").append("<br/>");
            description.append("</pre>");
            description.append("<pre>");
            description.append("Чек 2 после применения скидок:").append("<br/><b>");
            description.append("#   Название        Код    Цена     Кол-во   Стоимость").append("</b><br/>");
            description.append("1   Сок 2Л Яблоко   1111   95.00    2 шт      90.00 (скидка 100)").append("<br/>");
            description.append("2   Сок 2Л Яблоко   1111   95.00    8 шт     760.00").append("<br/>");
            description.append("3   Сок 2Л Яблоко   1111   95.00    4 шт     380.00").append("<br/>");
            description.append("</pre>");
            // If the amount exceeds the price, the description states the cost becomes 0.0. The
            // kit item definition itself carries no such bound.
            description.append("Если величина скидки будет больше цены товара, то итоговая стоимость товара будет: 0.0");

            templateBuilder.withDescription(description.toString());
            // Интерфейс
            templateBuilder.addVariable("productCount", new TemplateVariable(VariableType.DOUBLE), "Количество товара");
            templateBuilder.addVariable("productCatalog", new TemplateVariable(VariableType.PRODUCT_LIST), "Идентификатор списка товаров");
            templateBuilder.addVariable("sumValue", new TemplateVariable(VariableType.DOUBLE), "Размер скидки в абсолютных значениях");
            templateBuilder.addVariable("productCount2", new TemplateVariable(VariableType.DOUBLE), "Количество товара");

            // Варианты текста
            templateBuilder.addStaticText("При покупке");
            templateBuilder.addLiveTextItem("productCount");
            templateBuilder.addStaticText("единиц товара из списка");
            templateBuilder.addLiveTextItem("productCatalog");
            templateBuilder.addStaticText("будет предоставлена суммовая скидка в размере");
            templateBuilder.addLiveTextItem("sumValue");
            templateBuilder.addStaticText("на");
            templateBuilder.addLiveTextItem("productCount2");
            templateBuilder.addStaticText("единицы данного товара");

            // Теги
            templateBuilder.addTags(ResultTemplate.ResultTemplateTag.SUMM, ResultTemplate.ResultTemplateTag.PRODUCT_LIST, ResultTemplate.ResultTemplateTag.COUNT);

            addTemplate(templateBuilder.build());
        }
        {
            final String templateName = "Суммовая скидка на M шт. товаров из списка при покупке N шт. товаров из другого списка";
            ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1023", templateName, CampaignObjectType.KIT_OBJECT).withActive(false);

            // Same kit shape as 1022, but the discounted item draws on productCatalog2, so the
            // required units and the discounted units come from different lists.
            templateBuilder.withResultType(CampaignResult.ResultType.KIT_OBJECT).withMaxTimes(null);

            // Набор 1
            templateBuilder.addKitItem("${productCatalog}", "${productCount}");
            // Набор 2
            templateBuilder.addKitItem("${productCatalog2}", "${productCount2}", DiscountRate.RateType.SUM, "${sumValue}");

            // Описание
            final StringBuilder description = new StringBuilder();
            description.append("При покупке определенного количества (N) единиц товара (штук, килограмм, метров, литрова и т.д.) из указанного списка");
            description.append(" на следующие несколько (M) единиц из другого списка будет предоставлена суммовая(абсолютная) скидка.").append("<br/>").append("<br/>");
            // A kit needs productCount units from the first list and productCount2 units from the
            // second. Check 1 fails with only 1 unit of charcoal against M 2, however much meat
            // there is.
            description.append("Чтобы скидка 'сработала' в чеке должно быть количество товара не меньше N из первого списка и одновременно не меньше М из другого.");
            description.append(" Если количество товара из первого списка будет хотя бы на 1 меньше чем N, то скидка не 'сработает' при любом количестве товаров из другого списка.").append("<br/>").append("<br/>");
            description.append("Например:").append("<br/>");
            description.append("<i>При покупке 3 кг товара из списка 'Шашлык' будет предоставлена суммовая скидка в размере 100 руб на 2 шт товара из списка 'Уголь'</i>");
            description.append("<pre>");
            description.append("Чек 1:").append("<br/><b>");
            description.append("#   Название        Код    Цена     Кол-во   Стоимость").append("</b><br/>");
            description.append("1   Шашлык марин.   1111   160.00   5 кг     800.00").append("<br/>");
            description.append("2   Уголь древес.   2222    70.00   1 шт      70.00").append("<br/>");
            description.append("</pre>");
            description.append("Скидка предоставлена не будет, т.к. товара из списка 'Уголь' необходимо 2 шт.").append("<br/>");
            description.append("<pre>");
            description.append("Чек 2:").append("<br/><b>");
            description.append("#   Название        Код    Цена     Кол-во   Стоимость").append("</b><br/>");
            description.append("1   Шашлык марин.   1111   160.00   5 кг     800.00").append("<br/>");
            description.append("2   Уголь древес.   2222    70.00   3 шт     210.00").append("<br/>");
            description.append("</pre>");
            description.append("<pre>");
            description.append("Чек 2 после применения скидок:").append("<br/><b>");
            description.append("#   Название        Код    Цена      Кол-во   Стоимость").append("</b><br/>");
            description.append("1   Уголь древес.   2222    70.00    2 шт      40.00 (скидка 100)").append("<br/>");
            description.append("2   Шашлык марин.   1111   160.00    3 шт     480.00").append("<br/>");
            description.append("3   Уголь древес.   2222    70.00    1 шт      70.00").append("<br/>");
            description.append("4   Шашлык марин.   1111   160.00    2 шт     320.00").append("<br/>");
            description.append("</pre>");
            description.append("Позиции №1 и №2 в чеке являются M = 2 и N = 3 соответственно");
            description.append("<pre>");
            description.append("Чек 3:").append("<br/><b>");
            description.append("#   Название        Код    Цена     Кол-во   Стоимость").append("</b><br/>");
            description.append("1   Шашлык марин.   1111   160.00   7 кг     1120.00").append("<br/>");
            description.append("2   Уголь древес.   2222    70.00   4 шт      420.00").append("<br/>");
            description.append("</pre>");
            description.append("<pre>");
            description.append("Чек 3 после применения скидок:").append("<br/><b>");
            description.append("#   Название        Код    Цена      Кол-во   Стоимость").append("</b><br/>");
            // Check 3 with N 3 and M 2: 7 kg of meat and 4 charcoal make two kits, so 4 charcoal
            // get 2 × 100 = 200 off and 1 kg of meat is left over.
            description.append("1   Уголь древес.   2222    70.00    4 шт      80.00 (скидка 200)").append("<br/>");
            description.append("2   Шашлык марин.   1111   160.00    6 шт     960.00").append("<br/>");
            description.append("3   Шашлык марин.   1111   160.00    1 шт     160.00").append("<br/>");
            description.append("</pre>");
            description.append("Позиции №1 и №2 в чеке являются M = 4 и N = 6 соответственно, т.е. получилось дважды: 2 x (3 + 2), поэтому и скидка 200.");

            templateBuilder.withDescription(description.toString());
            // Интерфейс
            templateBuilder.addVariable("productCount", new TemplateVariable(VariableType.DOUBLE), "Количество товара");
            templateBuilder.addVariable("productCatalog", new TemplateVariable(VariableType.PRODUCT_LIST), "Идентификатор списка товаров");
            templateBuilder.addVariable("sumValue", new TemplateVariable(VariableType.DOUBLE), "Размер скидки в абсолютных значениях");
            templateBuilder.addVariable("productCount2", new TemplateVariable(VariableType.DOUBLE), "Количество товара");
            templateBuilder.addVariable("productCatalog2", new TemplateVariable(VariableType.PRODUCT_LIST), "Идентификатор списка товаров");

            // Варианты текста
            templateBuilder.addStaticText("При покупке");
            templateBuilder.addLiveTextItem("productCount");
            templateBuilder.addStaticText("единиц товара из списка");
            templateBuilder.addLiveTextItem("productCatalog");
            templateBuilder.addStaticText("будет предоставлена суммовая скидка в размере");
            templateBuilder.addLiveTextItem("sumValue");
            templateBuilder.addStaticText("на");
            templateBuilder.addLiveTextItem("productCount2");
            templateBuilder.addStaticText("единиц товара из списка");
            templateBuilder.addLiveTextItem("productCatalog2");

            // Теги
            templateBuilder.addTags(ResultTemplate.ResultTemplateTag.SUMM, ResultTemplate.ResultTemplateTag.PRODUCT_LIST, ResultTemplate.ResultTemplateTag.COUNT);

            addTemplate(templateBuilder.build());
        }
        {
            final String templateName = "Процентная скидка на товары из группы за исключением товаров из списка";
            ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1027", templateName, CampaignObjectType.POSITION).withActive(false);

            // The exclusion test comes first: the position must not be in the catalog and must
            // belong to at least one of the groups. The catalog id sits in u'...', while
            // productGroups goes bare into a list.
            templateBuilder.addCondition("not cf.hasInventCatalogs([u'${productCatalog}'])");
            templateBuilder.addCondition("cf.hasInventGroup([${productGroups}])");
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.PERCENT);
            // A flat percent: 20 on Pepsi at 136 takes 27.20 off. Coca-Cola gets nothing because
            // it is in the excluded list, and mineral water gets nothing because it is in no
            // listed group.
            templateBuilder.withExpression("${percentValue}");

            // Описание
            final StringBuilder description = new StringBuilder();
            description.append("На все товары в чеке, которые входят в хотя бы одну из указанных групп товаров, ");
            description.append("и при этом одновременно не входят в указанный список");
            description.append(" будет предоставлена указанная процентная скидка.").append("<br/>");
            description.append("Например:").append("<br/>");
            description.append("<i>На все товары из групп 'Газ.напитки,Соки,Морсы' кроме товаров из списка 'Coca-Cola' будет предоставлена процентная скидка в размере 20%</i>").append("<br/>");
            description.append("<pre>");
            description.append("Чек:").append("<br/><b>");
            description.append("#   Название         Цена     Кол-во   Стоимость   Группа     ").append("<br/></b>");
            description.append("1   Pepsi 0.33        34.00   4 шт     136.00      Газ.напитки").append("<br/>");
            description.append("2   Сок J7 Яблоко    112.00   1 шт     112.00      Соки       ").append("<br/>");
            description.append("3   Мин. вода 0.5     70.00   1 шт      70.00      Мин. вода  ").append("<br/>");
            description.append("4   Coca-Cola 1л      63.00   2 шт     126.00      Газ.напитки").append("<br/>");
            description.append("5   Сок J7 Клюкв.    112.00   2 шт     224.00      Соки       ");
            description.append("</pre>");
            description.append("<pre>");
            description.append("Чек после применения скидок:").append("<br/><b>");
            description.append("#   Название         Цена     Кол-во   Стоимость  Скидка(20%)  Группа     ").append("<br/></b>");
            description.append("1   Pepsi 0.33        34.00   4 шт     108.80     27.20        Газ.напитки").append("<br/>");
            description.append("2   Сок J7 Яблоко    112.00   1 шт      89.60     22.40        Соки       ").append("<br/>");
            description.append("3   Мин. вода 0.5     70.00   1 шт      70.00     0            Мин. вода  ").append("<br/>");
            description.append("4   Coca-Cola 1л      63.00   2 шт     126.00     0 (искл.)    Газ.напитки").append("<br/>");
            description.append("5   Сок J7 Клюкв.    112.00   2 шт     179.20     44.80        Соки       ");
            description.append("</pre>");
            templateBuilder.withDescription(description.toString());
            // Интерфейс
            templateBuilder.addVariable("productGroups", new TemplateVariable(VariableType.PRODUCT_GROUPS), "Список идентификаторов групп товаров");
            templateBuilder.addVariable("productCatalog", new TemplateVariable(VariableType.PRODUCT_LIST), "Идентификатор списка товаров-исключений");
            templateBuilder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), "Размер скидки в процентах",
                    new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));

            // Варианты текста
            templateBuilder.addStaticText("На все товары из групп");
            templateBuilder.addLiveTextItem("productGroups");
            templateBuilder.addStaticText("кроме товаров из списка");
            templateBuilder.addLiveTextItem("productCatalog");
            templateBuilder.addStaticText("будет предоставлена процентная скидка в размере");
            templateBuilder.addLiveTextItem("percentValue");
            templateBuilder.addStaticText("%");

            // Теги
            templateBuilder.addTags(ResultTemplate.ResultTemplateTag.PERCENT, ResultTemplate.ResultTemplateTag.PRODUCT_GROUP, ResultTemplate.ResultTemplateTag.EXCEPT);

            addTemplate(templateBuilder.build());
        }
        {
            final String templateName = "Суммовая скидка на товары из группы за исключением товаров из списка";
            ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1028", templateName, CampaignObjectType.POSITION).withActive(false);

            // Same exclusion and group conditions as 1027. Only the rate type and the expression
            // differ.
            templateBuilder.addCondition("not cf.hasInventCatalogs([u'${productCatalog}'])");
            templateBuilder.addCondition("cf.hasInventGroup([${productGroups}])");
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
            // Per line, round(sumValue × cquant + riseRoundValue, roundValue). sumValue 20 takes
            // 40 off two cherry juices and 20 off one peach juice.
            templateBuilder.withExpression("round(${sumValue} * object['cquant'] + ${riseRoundValue}, ${roundValue})");

            // Описание
            final StringBuilder description = new StringBuilder();
            description.append("На все товары в чеке, которые входят в хотя бы одну из указанных групп товаров, ");
            description.append("и при этом одновременно не входят в указанный список");
            description.append(" будет предоставлена указанная суммовая (абсолютная) скидка.").append("<br/>");
            description.append("Например:").append("<br/>");
            description.append("<i>На все товары из групп 'Соки' кроме товаров из списка 'J7' будет предоставлена скидка в размере 20</i>").append("<br/>");
            description.append("<pre>");
            description.append("Чек:").append("<br/><b>");
            description.append("#   Название           Цена   Кол-во   Стоимость   Группа     ").append("<br/></b>");
            description.append("1   FineLife Вишня    70.00   2 шт     140.00      Соки       ").append("<br/>");
            description.append("2   J7 Яблоко        112.00   1 шт     112.00      Соки       ").append("<br/>");
            description.append("3   J7 Томат         112.00   2 шт     224.00      Соки       ").append("<br/>");
            description.append("4   Pago Персик      133.00   1 шт     133.00      Соки       ").append("<br/>");
            description.append("5   Coca-Cola 1л      63.00   2 шт     126.00      Газ.напитки");
            description.append("</pre>");
            description.append("<pre>");
            description.append("Чек после применения скидок:").append("<br/><b>");
            description.append("#   Название           Цена   Кол-во   Стоимость  Скидка    Группа     ").append("<br/></b>");
            description.append("1   FineLife Вишня    70.00   2 шт     140.00     40.00     Соки       ").append("<br/>");
            description.append("2   J7 Яблоко        112.00   1 шт     112.00     0 (искл)  Соки       ").append("<br/>");
            description.append("3   J7 Томат         112.00   2 шт     224.00     0 (искл)  Соки       ").append("<br/>");
            description.append("4   Pago Персик      133.00   1 шт     133.00     20        Соки       ").append("<br/>");
            description.append("5   Coca-Cola 1л      63.00   2 шт     126.00     0         Газ.напитки");
            description.append("</pre>");
            templateBuilder.withDescription(description.toString());
            // Интерфейс
            templateBuilder.addVariable("productGroups", new TemplateVariable(VariableType.PRODUCT_GROUPS), "Список идентификаторов групп товаров");
            templateBuilder.addVariable("productCatalog", new TemplateVariable(VariableType.PRODUCT_LIST), "Идентификатор списка товаров-исключений");
            templateBuilder.addVariable("sumValue", new TemplateVariable(VariableType.DOUBLE), "Размер скидки");

            // Варианты текста
            templateBuilder.addStaticText("На все товары из групп");
            templateBuilder.addLiveTextItem("productGroups");
            templateBuilder.addStaticText("кроме товаров из списка");
            templateBuilder.addLiveTextItem("productCatalog");
            templateBuilder.addStaticText("будет предоставлена скидка в размере");
            templateBuilder.addLiveTextItem("sumValue");
            // Теги
            templateBuilder.addTags(ResultTemplate.ResultTemplateTag.SUMM, ResultTemplate.ResultTemplateTag.PRODUCT_GROUP, ResultTemplate.ResultTemplateTag.EXCEPT);

            addTemplate(templateBuilder.build());
        }

        {
            final String templateName = "Процентная скидка на всю покупку за исключением товаров из группы";
            ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1029", templateName, CampaignObjectType.POSITION).withActive(false);

            // Only the group exclusion remains, so every position outside those groups qualifies.
            // percentValue here has no MAX rule, unlike the percent variables in most other
            // templates.
            templateBuilder.addCondition("not cf.hasInventGroup([${productGroups}])");
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.PERCENT);
            templateBuilder.withExpression("${percentValue}");

            // Описание
            final StringBuilder description = new StringBuilder();
            description.append("На все товары в чеке, кроме товаров, которые входят в хотя бы одну из указанных групп товаров, ");
            description.append("будет предоставлена указанная процентная скидка").append("<br/>");
            description.append("Например:").append("<br/>");
            description.append("<i>На все товары, кроме товаров из групп 'Алкоголь,Сигареты', будет предоставлена процентная скидка в размере 10%</i>").append("<br/>");
            // Интерфейс
            templateBuilder.withDescription(description.toString());
            templateBuilder.addVariable("productGroups", new TemplateVariable(VariableType.PRODUCT_GROUPS), "Список идентификаторов групп товаров-исключений");
            // Declared without a TemplateVariable.Rule, so the form applies no upper bound to this
            // percent.
            templateBuilder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), "Размер скидки в процентах");
            // Варианты текста
            templateBuilder.addStaticText("На все товары, кроме товаров из групп");
            templateBuilder.addLiveTextItem("productGroups");
            templateBuilder.addStaticText("будет предоставлена процентная скидка в размере");
            templateBuilder.addLiveTextItem("percentValue");
            templateBuilder.addStaticText("%");
            // Теги
            templateBuilder.addTags(ResultTemplate.ResultTemplateTag.PERCENT, ResultTemplate.ResultTemplateTag.PRODUCT_GROUP, ResultTemplate.ResultTemplateTag.EXCEPT);

            addTemplate(templateBuilder.build());
        }
        {
            final String templateName = "Суммовая скидка на всю покупку за исключением товаров из группы";
            ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1030", templateName, CampaignObjectType.POSITION).withActive(false);

            // The same exclusion as 1029, paired with the rounded per-unit amount used by 1026 and
            // 1028.
            templateBuilder.addCondition("not cf.hasInventGroup([${productGroups}])");
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
            // Works like 1028: sumValue 10 on a 3-unit line with riseRoundValue 0 and roundValue 2
            // gives round(30, 2) = 30 off.
            templateBuilder.withExpression("round(${sumValue} * object['cquant'] + ${riseRoundValue}, ${roundValue})");

            // Описание
            final StringBuilder description = new StringBuilder();
            description.append("На все товары в чеке, кроме товаров, которые входят в хотя бы одну из указанных групп товаров, ");
            description.append("будет предоставлена указанная суммовая (абсолютная)скидка").append("<br/>");
            description.append("Например:").append("<br/>");
            description.append("<i>На все товары, кроме товаров из групп 'Алкоголь,Сигареты', будет предоставлена процентная скидка в размере 10%</i>").append("<br/>");
            // Интерфейс
            templateBuilder.withDescription(description.toString());
            templateBuilder.addVariable("productGroups", new TemplateVariable(VariableType.PRODUCT_GROUPS), "Список идентификаторов групп товаров-исключений");
            templateBuilder.addVariable("sumValue", new TemplateVariable(VariableType.DOUBLE), "Размер скидки");
            // Варианты текста
            templateBuilder.addStaticText("На все товары, кроме товаров из групп");
            templateBuilder.addLiveTextItem("productGroups");
            templateBuilder.addStaticText("будет предоставлена скидка в размере");
            templateBuilder.addLiveTextItem("sumValue");
            // Теги
            templateBuilder.addTags(ResultTemplate.ResultTemplateTag.SUMM, ResultTemplate.ResultTemplateTag.PRODUCT_GROUP, ResultTemplate.ResultTemplateTag.EXCEPT);

            addTemplate(templateBuilder.build());
        }

        {
            final String templateName = "Процентная скидка на всю покупку за исключением товаров из списка";
            ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1031", templateName, CampaignObjectType.POSITION).withActive(false);

            // Excludes by product list instead of by group. Every other position gets
            // percentValue.
            templateBuilder.addCondition("not cf.hasInventCatalogs([u'${productCatalog}'])");
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.PERCENT);
            templateBuilder.withExpression("${percentValue}");

            // Описание
            final StringBuilder description = new StringBuilder();
            description.append("На все товары в чеке, кроме товаров из указанного списка, ");
            description.append("будет предоставлена указанная процентная скидка").append("<br/>");
            description.append("Например:").append("<br/>");
            description.append("<i>На все товары, кроме товаров из групп 'Алкоголь,Сигареты', будет предоставлена процентная скидка в размере 50</i>").append("<br/>");
            // Интерфейс
            templateBuilder.withDescription(description.toString());
            templateBuilder.addVariable("productCatalog", new TemplateVariable(VariableType.PRODUCT_LIST), "Идентификатор списка товаров-исключений");
            // Like 1029, this percent carries no MAX rule.
            templateBuilder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), "Размер скидки в процентах");
            // Варианты текста
            templateBuilder.addStaticText("На все товары, кроме товаров из списка");
            templateBuilder.addLiveTextItem("productCatalog");
            templateBuilder.addStaticText("будет предоставлена процентная скидка в размере");
            templateBuilder.addLiveTextItem("percentValue");
            templateBuilder.addStaticText("%");
            // Теги
            templateBuilder.addTags(ResultTemplate.ResultTemplateTag.PERCENT, ResultTemplate.ResultTemplateTag.PRODUCT_LIST, ResultTemplate.ResultTemplateTag.EXCEPT);

            addTemplate(templateBuilder.build());
        }
        {
            final String templateName = "Суммовая скидка на всю покупку за исключением товаров из списка";
            ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1032", templateName, CampaignObjectType.POSITION).withActive(false);

            // The list counterpart of 1030: exclusion by catalog, with the rounded per-unit amount
            // as the result.
            templateBuilder.addCondition("not cf.hasInventCatalogs([u'${productCatalog}'])");
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
            // Same rounding shape as 1026, so a change to the rounding variables affects each of
            // these templates identically.
            templateBuilder.withExpression("round(${sumValue} * object['cquant'] + ${riseRoundValue}, ${roundValue})");

            // Описание
            final StringBuilder description = new StringBuilder();
            description.append("На все товары в чеке, кроме товаров из указанного списка, ");
            description.append("будет предоставлена указанная суммовая (абсолютная) скидка").append("<br/>");
            description.append("Например:").append("<br/>");
            description.append("<i>На все товары, кроме товаров из групп 'Алкоголь,Сигареты', будет предоставлена процентная скидка в размере 10%</i>").append("<br/>");
            // Интерфейс
            templateBuilder.withDescription(description.toString());
            templateBuilder.addVariable("productCatalog", new TemplateVariable(VariableType.PRODUCT_LIST), "Идентификатор списка товаров-исключений");
            templateBuilder.addVariable("sumValue", new TemplateVariable(VariableType.DOUBLE), "Размер скидки");
            // Варианты текста
            templateBuilder.addStaticText("На все товары, кроме товаров из списка");
            templateBuilder.addLiveTextItem("productCatalog");
            templateBuilder.addStaticText("будет предоставлена скидка в размере");
            templateBuilder.addLiveTextItem("sumValue");
            // Теги
            templateBuilder.addTags(ResultTemplate.ResultTemplateTag.SUMM, ResultTemplate.ResultTemplateTag.PRODUCT_LIST, ResultTemplate.ResultTemplateTag.EXCEPT);

            addTemplate(templateBuilder.build());
        }

        {
            final String templateName = "Процентная скидка взятая из дополнительной информации о товаре на товары из списка";
            ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1034", templateName, CampaignObjectType.POSITION).withActive(true);

            // Only list membership is tested. The percent comes from the product data rather than
            // from a template variable.
            templateBuilder.addCondition("cf.hasInventCatalogs([u'${productCatalog}'])");
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.PERCENT);
            // The percent is float() of the text in object['tmc']['extendetoptions']. Python's
            // float raises ValueError on text that is not a number, such as the "-" shown for
            // product 333, which the example keeps out of the list.
            templateBuilder.withExpression("float(object['tmc']['extendetoptions'])");

            // Описание
            final StringBuilder description = new StringBuilder();
            description.append("На все товары в чеке, которые перечислены в указанном списке, будет предоставлена процентная скидка, ");
            description.append(" величина которой должна быть указана в признаках товара.").append("<br/>");
            description.append("Признаки товара можно настроить в 'Товаре' в поле 'Дополнительная информация'(extendedOptions).").append("<br/>");
            description.append("Например:").append("<br/>");
            description.append("Например:").append("<br/>");
            description.append("<i>На все товары из списка 'Овощи' будет предоставлена процентная скидка, указанная в признаках этого товара</i>");
            description.append("Если у товаров следующие признаки:").append("<br/>");
            description.append("<pre>");
            description.append("Товар   Признаки(Доп. информация)").append("<br/>");
            description.append("111     10.00").append("<br/>");
            description.append("222     5.50 ").append("<br/>");
            description.append("333     -    ");
            description.append("</pre>");
            description.append("В список 'Овощи' входят товары: 111, 222").append("<br/>");
            description.append("Пример чека:").append("<br/>");
            description.append("<pre>");
            description.append("#   Товар   Кол-во  Цена     Стоимость(скидка)").append("<br/>").append("<b>");
            // Traced example: 222 with 5.50 at 50 gives 2.75 off. 111 with 10.00 at 80 × 3 units
            // gives 24 off; percents apply to the line value, so no cquant factor appears.
            description.append("1   222     1       50.00     47.25 (2.75)    ").append("<br/>");
            description.append("2   111     3       80.00    216.00 (24.00)   ").append("<br/>").append("</b>");
            description.append("3   333     2       45.00     90.00           ").append("<br/>").append("<b>");
            description.append("4   111     1       80.00     72.00 (8.00)    ").append("</b>");
            description.append("</pre>");
            templateBuilder.withDescription(description.toString());

            // Интерфейс
            templateBuilder.addVariable("productCatalog", new TemplateVariable(VariableType.PRODUCT_LIST),
                    "Идентификатор списка товаров");
            // Варианты текста
            templateBuilder.addStaticText("На все товары из списка");
            templateBuilder.addLiveTextItem("productCatalog");
            templateBuilder.addStaticText("будет предоставлена процентная скидка, указанная в признаках этого товара");
            // Теги
            templateBuilder.addTags(ResultTemplate.ResultTemplateTag.PERCENT, ResultTemplate.ResultTemplateTag.PRODUCT_LIST);

            addTemplate(templateBuilder.build());
        }
        {
            final String templateName = "Суммовая скидка взятая из дополнительной информации о товаре на товары из списка";
            ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1035", templateName, CampaignObjectType.POSITION).withActive(true);

            templateBuilder.addCondition("cf.hasInventCatalogs([u'${productCatalog}'])");
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
            // Computes float(extendetoptions) × cquant, unrounded. Product 111 with 10.00 on 3
            // units gives 30 off; 444 with 39.99 on one unit gives 39.99 off, leaving 20.01 of a
            // 60 price.
            templateBuilder.withExpression("float(object['tmc']['extendetoptions']) * object['cquant']");

            // Описание
            final StringBuilder description = new StringBuilder();
            description.append("На все товары в чеке, которые перечислены в указанном списке, будет предоставлена суммовая (абсолютная) скидка, ");
            description.append(" величина которой должна быть указана в признаках товара.").append("<br/>");
            description.append("Признаки товара можно настроить в 'Товаре' в поле 'Дополнительная информация'(extendedOptions).").append("<br/>");
            description.append("Если в позиции чека товаров несколько, то скидка будет на каждый товар.").append("<br/>");
            description.append("Например:").append("<br/>");
            description.append("<i>На все товары из списка 'Овощи' будет предоставлена процентная скидка, указанная в признаках этого товара</i>");
            description.append("Если у товаров следующие признаки:").append("<br/>");
            description.append("<pre>");
            description.append("Товар   Признаки(Доп. информация)").append("<br/>");
            description.append("111     10.00   ").append("<br/>");
            description.append("222     25.50   ").append("<br/>");
            description.append("333     -       ").append("<br/>");
            description.append("444     39.99   ");
            description.append("</pre>");
            description.append("В список 'Овощи' входят товары: 111, 444").append("<br/>");
            description.append("Пример чека:").append("<br/>");
            description.append("<pre>");
            description.append("#   Товар   Кол-во  Цена     Стоимость(скидка)").append("<br/>");
            description.append("1   222     1       50.00     50.00           ").append("<br/>").append("<b>");
            description.append("2   111     3       80.00    210.00 (30.00)   ").append("<br/>").append("</b>");
            description.append("3   333     2       45.00     90.00           ").append("<br/>").append("<b>");
            description.append("4   444     1       60.00     20.01 (39.99)   ").append("<br/>");
            description.append("5   111     1       80.00     70.00 (10.00)   ").append("</b>");
            description.append("</pre>");
            templateBuilder.withDescription(description.toString());

            // Интерфейс
            templateBuilder.addVariable("productCatalog", new TemplateVariable(VariableType.PRODUCT_LIST),
                    "Идентификатор списка товаров");
            // Варианты текста
            templateBuilder.addStaticText("На все товары из списка");
            templateBuilder.addLiveTextItem("productCatalog");
            templateBuilder.addStaticText("будет предоставлена суммовая скидка, указанная в признаках этого товара");
            // Теги
            templateBuilder.addTags(ResultTemplate.ResultTemplateTag.SUMM, ResultTemplate.ResultTemplateTag.PRODUCT_LIST);

            addTemplate(templateBuilder.build());
        }

        {
            final String templateName = "Процентная скидка при каждом N-ом чеке в указанный период";
            // Active percent template driven by a per-check counter whose period comes from the
            // LIFE_LIMIT variable declared below.
            final ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1036", templateName, CampaignObjectType.POSITION).withActive(true);
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.PERCENT)
                    .withExpression("${percentValue}");

            // check['counters'].get falls back to 0 when the counter is absent, and requiring a
            // value above 0 rejects that case. Without this condition, countBuying 1 would match
            // the zero value, because 0 % 1 == 0 == 1 − 1.
            templateBuilder.addCondition("check['counters'].get('${idCounter}', 0) > 0");
            // Matches when the counter value is one short of a multiple of countBuying. With
            // countBuying 100, the values 99 and 199 match and 100 does not. A countBuying of 0
            // makes the modulo divide by zero.
            templateBuilder.addCondition("check['counters'].get('${idCounter}', 0) % ${countBuying} == (${countBuying} - 1)");
            // The same always-true CARD condition as 1010, so this template carries a card-type
            // condition alongside the counter tests.
            templateBuilder.addCondition("True", "Карта применена", ConditionType.CARD);

            // The counter has a generated id, is referenced as ${idCounter} and has the constant
            // expression "1". setLifeLimitVarName links it to the LIFE_COUNTER variable declared
            // below, which holds the period.
            CounterTemplate counterTemplate = new CounterTemplate();
            counterTemplate.setIsGenerateCounterId(Boolean.TRUE);
            counterTemplate.setCounterId("idCounter");
            counterTemplate.setGeneratedCounterId("${idCounter}");
            counterTemplate.setLifeLimitVarName(VariableID.LIFE_COUNTER.getName());
            counterTemplate.setExpression("1");
            templateBuilder.addCounterTemplate(counterTemplate);

            final StringBuilder description = new StringBuilder(); // Описание
            description.append("<br/><i>При каждом N-ом чеке будет предоставлена скидка в размере М процентов в указанный период.</i>");
            description.append("<br/>Например:");
            description.append("<br/>При каждом 100-ом чеке будет предоставлена скидка в размере 100 процентов в течении дня.");
            templateBuilder.withDescription(description.toString());
            // Интерфейс
            templateBuilder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), "Величина скидки в процентах", new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
            templateBuilder.addVariable("countBuying", new TemplateVariable(VariableType.INT), "Количество покупок");
            // The variable name is LIFE_COUNTER.getName(), the same string given to
            // setLifeLimitVarName and to the last live-text item, so all three refer to one value.
            templateBuilder.addVariable(VariableID.LIFE_COUNTER.getName(), new TemplateVariable(VariableType.LIFE_LIMIT), "Время жизни счетчика");
            // Варианты текста
            templateBuilder.addStaticText("При каждом ");
            templateBuilder.addLiveTextItem("countBuying");
            templateBuilder.addStaticText("чеке будет предоставлена процентная скидка в размере ");
            templateBuilder.addLiveTextItem("percentValue");
            templateBuilder.addStaticText(" % в течении");
            templateBuilder.addLiveTextItem(VariableID.LIFE_COUNTER.getName());
            // Теги
            templateBuilder.addTags(ResultTemplate.ResultTemplateTag.PERCENT, ResultTemplate.ResultTemplateTag.COUNTERS);

            addTemplate(templateBuilder.build());
        }

        {
            final String templateName = "Процентная скидка при каждом N-ом чеке";
            // Identical to 1036 except that its counter has no life-limit variable name and no
            // LIFE_LIMIT variable is declared, so the template offers no period setting.
            final ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1037", templateName, CampaignObjectType.POSITION).withActive(true);
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.PERCENT)
                    .withExpression("${percentValue}");

            // The same two counter tests as 1036: the counter must be above 0 and one short of a
            // multiple of countBuying, so countBuying 3 matches at 2, 5, 8.
            templateBuilder.addCondition("check['counters'].get('${idCounter}', 0) > 0");
            templateBuilder.addCondition("check['counters'].get('${idCounter}', 0) % ${countBuying} == (${countBuying} - 1)");
            templateBuilder.addCondition("True", "Карта применена", ConditionType.CARD);

            // Compared with 1036, only the setLifeLimitVarName call is absent here; id generation
            // and the "1" expression are the same.
            CounterTemplate counterTemplate = new CounterTemplate();
            counterTemplate.setIsGenerateCounterId(Boolean.TRUE);
            counterTemplate.setCounterId("idCounter");
            counterTemplate.setGeneratedCounterId("${idCounter}");
            counterTemplate.setExpression("1");
            templateBuilder.addCounterTemplate(counterTemplate);

            final StringBuilder description = new StringBuilder(); // Описание
            description.append("<br/><i>При каждом N-ом чеке будет предоставлена скидка в размере М процентов.</i>");
            description.append("<br/>Например:");
            description.append("<br/>При каждом 100-ом чеке будет предоставлена скидка в размере 100 процентов.");
            templateBuilder.withDescription(description.toString());
            // Интерфейс
            templateBuilder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), "Величина скидки в процентах", new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
            templateBuilder.addVariable("countBuying", new TemplateVariable(VariableType.INT), "Количество покупок");
            // Варианты текста
            templateBuilder.addStaticText("При каждом ");
            templateBuilder.addLiveTextItem("countBuying");
            templateBuilder.addStaticText("чеке будет предоставлена процентная скидка в размере ");
            templateBuilder.addLiveTextItem("percentValue");
            templateBuilder.addStaticText(" %");
            // Теги
            templateBuilder.addTags(ResultTemplate.ResultTemplateTag.PERCENT, ResultTemplate.ResultTemplateTag.COUNTERS);

            addTemplate(templateBuilder.build());
        }

        {
            final String templateName = "Процентная скидка не более N раз в указанный период";
            // Active percent template that stops applying once a per-period counter reaches
            // limitCounter.
            final ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1039", templateName, CampaignObjectType.POSITION).withActive(true);

            // Passes while the counter is below limitCounter. An absent counter reads 0, so with
            // limitCounter 3 the values 0, 1 and 2 pass and 3 fails. limitCounter 0 never passes.
            templateBuilder.addCondition("check['counters'].get('${idCounter}', 0) < ${limitCounter}");
            templateBuilder.addCondition("True", "Карта применена", ConditionType.CARD);
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT)
                    .withRateType(DiscountRate.RateType.PERCENT)
                    .withExpression("${percentValue}");

            // Built the same way as 1036's counter: generated id, the LIFE_COUNTER variable for
            // its period, and the expression "1".
            CounterTemplate counterTemplate = new CounterTemplate();
            counterTemplate.setIsGenerateCounterId(Boolean.TRUE);
            counterTemplate.setCounterId("idCounter");
            counterTemplate.setGeneratedCounterId("${idCounter}");
            counterTemplate.setLifeLimitVarName(VariableID.LIFE_COUNTER.getName());
            counterTemplate.setExpression("1");
            templateBuilder.addCounterTemplate(counterTemplate);

            final StringBuilder description = new StringBuilder(); // Описание
            description.append("<br/><i>На всю покупку предоставляется процентная скидка не более N раз в указанный период</i>");
            description.append("<br/>Например:");
            description.append("<br/>Скидка будет предоставлена не более 3 раз в месяц");
            templateBuilder.withDescription(description.toString());
            // Интерфейс
            templateBuilder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), "Величина скидки в процентах", new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
            templateBuilder.addVariable("limitCounter", new TemplateVariable(VariableType.INT), "Количество скидок в указанный период");
            templateBuilder.addVariable(VariableID.LIFE_COUNTER.getName(), new TemplateVariable(VariableType.LIFE_LIMIT), "Время жизни счетчика");
            // Варианты текста
            templateBuilder.addStaticText("Процентная скидка в размере");
            templateBuilder.addLiveTextItem("percentValue");
            templateBuilder.addStaticText("% будет предоставлена не более");
            templateBuilder.addLiveTextItem("limitCounter");
            templateBuilder.addStaticText("раз в");
            templateBuilder.addLiveTextItem(VariableID.LIFE_COUNTER.getName());
            // Теги
            templateBuilder.addTags(ResultTemplate.ResultTemplateTag.PERCENT, ResultTemplate.ResultTemplateTag.COUNTERS);

            addTemplate(templateBuilder.build());
        }

        {
            final String templateName = "Специальная цена на ограниченное количество товаров из списка за период времени";
            // The counter template comes from CounterTemplateBuilder with the same id and name as
            // the result template. Only the result template goes through addTemplate and its
            // duplicate check.
            final CounterTemplateBuilder counterTemplateBuilder = CounterTemplateBuilder.getInstance("1042", templateName);
            ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1042", templateName, CampaignObjectType.POSITION).withActive(true);

            // The counter key is '${idCounter}_' joined with the position's code, giving one
            // counter per product: generated id X and code 22 give 'X_22'. The call also receives
            // limitCounter, indexValue, a dict with the code and the quoted catalog id, and two
            // True flags. The expression repeats all of these.
            templateBuilder.addCondition("object['posnum'] in cf.countersQuantIndexPrice('${idCounter}_' + object['code'], " +
                    "${limitCounter}, ${indexValue}, {'code': object['code'], 'catalogs': u'${productCatalog}'}, True, True)");
            templateBuilder.addCondition("True", "Карта применена", ConditionType.CARD);
            // SUM rate with the value looked up by posnum, the same lookup pattern as 1007 but
            // with a counter that spans checks.
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM)
                    .withExpression("rf.countersQuantIndexPrice('${idCounter}_' + object['code'], ${limitCounter}, " +
                            "${indexValue}, {'code': object['code'], 'catalogs': u'${productCatalog}'}, True, True)[object['posnum']]");

            // Sets the counter up per position and with a generated id, reusing the idCounter name
            // and the LIFE_COUNTER variable like the other counter templates.
            counterTemplateBuilder.withPosition(Boolean.TRUE);
            counterTemplateBuilder.withCounterId("idCounter");
            counterTemplateBuilder.withGeneratedCounterId("${idCounter}");
            counterTemplateBuilder.withAutoGenerateCounterId(Boolean.TRUE);
            counterTemplateBuilder.withLifeLimitVarName(VariableID.LIFE_COUNTER.getName());
            // The counter expression is the position's bquant when the catalog id is among the
            // catalogid values in object['tmc']['catalogs'], otherwise 0. Only list members
            // therefore add quantity to the per-code counter.
            counterTemplateBuilder.withExpression("object['bquant'] if u'${productCatalog}' in list(" +
                    "map(lambda x: x['catalogid'], object['tmc']['catalogs'])) else 0");

            templateBuilder.addCounterTemplate(counterTemplateBuilder.build());

            final StringBuilder description = new StringBuilder(); // Описание
            description.append("<br/><i>Каждый товар в чеке будет продан по специальной (индексной) цене, " +
                    "при условии, что количество товара не превышает заданного значения за указанный период времени</i>");
            description.append("<br/>Например:");
            description.append("<br/><i>Специальная цена №1 на товары из списка \"Сок моя семья\", " +
                    "при условии, что кол-во товара не превышает 10шт в месяц</i>");
            description.append("<br/>Если в списке \"Сок моя семья\" перечислены следующие коды товаров: 11, 22, 33, 44 и");
            description.append("<br/>Цены товаров соответственно: 15, 22, 44, 66");
            description.append("<br/>Специальные цены товаров соответственно: 12, 19, 35, 54");
            description.append("<br/>То пример чека может выглядеть следующим образом:");
            description.append("<table><thead><tr><td><b>Код</b></td><td><b>Название</b></td><td><b>Кол-во в чеке</b></td><td><b>Кол-во за месяц</b></td><td><b>Цена</b></td></tr></thead><tbody>");
            description.append("<tr><td>11</td>     <td><i>Сок 1.5Л</i></td>     <td>1 шт</td>   <td>1 шт</td>     <td>12 (спец. цена)</td></tr>");
            description.append("<tr><td>22</td>     <td>Сок 1Л</td>              <td>12 шт</td>  <td>2 шт</td>     <td>19 (спец. цена) на 10 товаров из 12</td></tr>");
            description.append("<tr><td>33</td>     <td><i>Сок 2Л</i></td>       <td>1 шт</td>   <td>9 шт</td>     <td>35 (спец. цена)</td></tr>");
            description.append("<tr><td>44</td>     <td><i>Сок 0.3Л</i></td>     <td>3 шт</td>   <td>10 шт</td>    <td>66</td></tr>");
            description.append("</tbody></table>");
            templateBuilder.withDescription(description.toString());

            // Интерфейс
            templateBuilder.addVariable("indexValue", new TemplateVariable(VariableType.INT), "Номер специальной цены");
            templateBuilder.addVariable("productCatalog", new TemplateVariable(VariableType.PRODUCT_LIST), "Идентификатор списка товаров");
            // limitCounter is a DOUBLE here, unlike the INT limit in 1039, because it limits
            // quantities that can be fractional.
            templateBuilder.addVariable("limitCounter", new TemplateVariable(VariableType.DOUBLE), "Ограничение счетчика");
            templateBuilder.addVariable(VariableID.LIFE_COUNTER.getName(), new TemplateVariable(VariableType.LIFE_LIMIT), "Время жизни счетчика");

            templateBuilder.addStaticText("Специальная цена №");
            templateBuilder.addLiveTextItem("indexValue");
            templateBuilder.addStaticText(" на товары из списка ");
            templateBuilder.addLiveTextItem("productCatalog");
            templateBuilder.addStaticText(" не более ");
            templateBuilder.addLiveTextItem("limitCounter");
            templateBuilder.addStaticText("шт/кг за период времени ");
            templateBuilder.addLiveTextItem(VariableID.LIFE_COUNTER.getName());

            templateBuilder.addTags(ResultTemplate.ResultTemplateTag.INDEX, ResultTemplate.ResultTemplateTag.PRODUCT_LIST, ResultTemplate.ResultTemplateTag.COUNTERS);

            addTemplate(templateBuilder.build());
        }

        {
            final String templateName = "Подарки из каталога";
            // Object type CHECK, with a constant 0 amount at SUM rate; the gift template carries
            // the effect instead. The id "151" falls outside the 10xx range but shares the same
            // map and duplicate check.
            final ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("151", templateName, CampaignObjectType.CHECK).withActive(false);
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM).withExpression("0");
            final StringBuilder description = new StringBuilder(); // Описание
            description.append("<br />При покупке кассиру будет предложено выбрать товары из списка в подарок для покупателя. ");
            description.append("<br />Кассир может отказаться от выдачи подарка, если установлен соответствующий флаг. ");
            description.append("<br />Кассир не может выдать больше или меньше подарков, чем указано в количестве позиций.");
            description.append("<br />Если установлено добавлять подарки как товар, то подарки будут добавлены в чек с ценой 0,01. Подарок будет зарегистрирован в ФР.");
            description.append("Иначе подарки будут добавлены в чек без указания цены. Подарок не будет зарегистрирован в ФР.");
            description.append("<br />Результат не накладывает ограничений на акцию (срабатывает на общих правах). ");
            description.append("Для ограничения необходимо добавить условие на акцию.");
            templateBuilder.withDescription(description.toString());

            // Each GiftTemplate field is set to a placeholder string, including the two flags,
            // whose variables are BOOL_TEXT.
            final GiftTemplate gift = new GiftTemplate();
            gift.setCanCancel("${flag}");
            gift.setCatalogCode("${productCatalog}");
            gift.setCount("${productCount}");
            gift.setAsGoods("${flag2}");
            templateBuilder.addGiftTemplate(gift);
            // These variables are added with addVariableWithoutValidateOfExpression. None of their
            // names appears in the expression "0" or in a condition; they appear only in the gift
            // template fields.
            templateBuilder.addVariableWithoutValidateOfExpression("productCatalog", new TemplateVariable(VariableType.PRODUCT_LIST), "Список");
            templateBuilder.addVariableWithoutValidateOfExpression("productCount", new TemplateVariable(VariableType.INT), "Количество позиций");
            templateBuilder.addVariableWithoutValidateOfExpression("flag", new TemplateVariable(VariableType.BOOL_TEXT), "Возможность отказаться");
            templateBuilder.addVariableWithoutValidateOfExpression("flag2", new TemplateVariable(VariableType.BOOL_TEXT), "Добавлять подарки как товар");

            templateBuilder.addStaticText("При покупке товаров, будут предоставлены подарки из списка");
            templateBuilder.addLiveTextItem("productCatalog");
            templateBuilder.addStaticText("в количестве");
            templateBuilder.addLiveTextItem("productCount");
            // The embedded newline starts each flag's line in the live text.
            templateBuilder.addStaticText("\nКассир может отказаться от выдачи подарка:");
            templateBuilder.addLiveTextItem("flag");
            templateBuilder.addStaticText("\nДобавлять подарок как товар за 0.01:");
            templateBuilder.addLiveTextItem("flag2");

            templateBuilder.addTags(ResultTemplate.ResultTemplateTag.GIFTS, ResultTemplate.ResultTemplateTag.PRODUCT_LIST, ResultTemplate.ResultTemplateTag.SUMM);

            addTemplate(templateBuilder.build());
        }
        {
            final String templateName = "Суммовая скидка на товары по купону исключая группы товаров";
            // Inactive coupon template that spreads one capped amount across eligible positions.
            ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1050", templateName, CampaignObjectType.POSITION).withActive(false);

            // The condition has the COUPON type, a label, and a test on the coupon number's prefix
            // using the STRING variable startcoupon.
            templateBuilder.addCondition("cf.couponNumberStartsWith(${startcoupon})", "Номер купона начинается с", ConditionType.COUPON);
            // Caps the coupon at half of what remains after removing the group sum and the sumb of
            // items with pricesourcetype 1. Check 3000, groups 1000 and such items 400 give (3000
            // − 1400) × 0.5 = 800, so sumcoupon 500 stays 500 and 1000 drops to 800. The quoted
            // second argument is a filter excluding those same positions.
            templateBuilder.addCondition("object['posnum'] in cf.proportionalDiscount(min(${sumcoupon},(check['sumb'] - (cf.inventSumInCheckByGroup([${productGroups}], True) + sum(obj['sumb'] for obj in check['goodsitems'] if obj['tmc']['pricesourcetype'] == 1)))*0.5)," +
                    "\"object['tmc']['pricesourcetype']!= 1 and " +
                    "not cf.hasInventGroup([${productGroups}])\")");
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
            // Repeats the condition's computation with rf for the outer calls and indexes by
            // posnum. The quoted filter keeps cf.hasInventGroup in both places, and the condition
            // and expression must be edited together.
            templateBuilder.withExpression("rf.proportionalDiscount(min(${sumcoupon},(check['sumb'] - (rf.inventSumInCheckByGroup([${productGroups}], True) + sum(obj['sumb'] for obj in check['goodsitems'] if obj['tmc']['pricesourcetype'] == 1)))*0.5)," +
                    "\"object['tmc']['pricesourcetype'] != 1 and " +
                    "not cf.hasInventGroup([${productGroups}])\")[object['posnum']]");

            // Описание
            final StringBuilder description = new StringBuilder();
            description.append("При предъявлении купона будет предоставлена суммовая скидка на товары исключая товары входящие в группы, " +
                    "товары с признаком pricesourcetype == 1 не более 50% чека");
            // Интерфейс
            templateBuilder.withDescription(description.toString());
            templateBuilder.addVariable("sumcoupon", new TemplateVariable(VariableType.DOUBLE), "Сумма скидки");
            templateBuilder.addVariable("startcoupon", new TemplateVariable(VariableType.STRING), "Начало номера купона");
            templateBuilder.addVariable("productGroups", new TemplateVariable(VariableType.PRODUCT_GROUPS), "Группы товаров");
            // Варианты текста
            templateBuilder.addStaticText("При предъявлении купона с началом ");
            templateBuilder.addLiveTextItem("startcoupon");
            templateBuilder.addStaticText("будет предоставлена скидка в размере ");
            templateBuilder.addLiveTextItem("sumcoupon");
            templateBuilder.addStaticText("исключая товары из группы ");
            templateBuilder.addLiveTextItem("productGroups");
            // Теги
            templateBuilder.addTags(ResultTemplate.ResultTemplateTag.SUMM, ResultTemplate.ResultTemplateTag.PRODUCT_GROUP);

            addTemplate(templateBuilder.build());
        }
    }


    /**
     * Builds a new HashMap on every call and copies in only active templates, so edits to the
     * result do not reach the store. With the current data, ids such as 1005, 1009 and 151 are
     * left out.
     */
    public Map<String, ResultTemplate> getTemplates() {
        final HashMap<String, ResultTemplate> map = new HashMap<>();
        for (ResultTemplate x : templates.values()) {
            if (x.isActive()) {
                map.put(x.getId(), x);
            }
        }
        return map;
    }

    /**
     * Returns the store itself, inactive templates included. A put or remove on the result changes
     * what getTemplates() and getTemplate() see and skips addTemplate's duplicate check.
     */
    public Map<String, ResultTemplate> getAllTemplates() {
        return templates;
    }

    /**
     * Looks up by id whatever the active flag. An unknown id returns null, as HashMap.get does.
     */
    public ResultTemplate getTemplate(String id) {
        return templates.get(id);
    }

    /**
     * Stores a template under its getId(). On a repeated id it logs both templates and throws
     * RuntimeException, keeping the stored one and aborting the rest of init().
     */
    private void addTemplate(ResultTemplate template) {
        // Same test as containsKey. Because HashMap accepts one null key, a first null id is
        // stored and a second one is rejected.
        if (!templates.keySet().contains(template.getId())) {
            templates.put(template.getId(), template);
        } else {
            log.error("Duplicate result template old: {}", templates.get(template.getId()));
            log.error("Duplicate result template new: {}", template);
            // Unchecked, so init() needs no throws clause; the exception reaches whoever called
            // init().
            throw new RuntimeException("Duplicate result template ids");
        }
    }
}
