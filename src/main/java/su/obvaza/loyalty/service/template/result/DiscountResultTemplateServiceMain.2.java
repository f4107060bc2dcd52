package su.obvaza.loyalty.service.template.result;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.CampaignObjectType;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.DiscountRate;
import su.obvaza.loyalty.domain.template.ConditionType;
import su.obvaza.loyalty.domain.template.CounterTemplate;
import su.obvaza.loyalty.domain.template.GiftTemplate;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.domain.template.VariableID;
import su.obvaza.loyalty.domain.template.VariableType;
import su.obvaza.loyalty.service.template.counter.CounterTemplateBuilder;

/**
 * This is a registry of discount result templates keyed by template id. Each template holds
 * conditions and an expression with ${name} placeholders, the variables that fill them, a
 * description, live text items and tags.
 */
public class DiscountResultTemplateServiceMain {

    private static final Logger log = LoggerFactory.getLogger(DiscountResultTemplateServiceMain.class);

    /**
     * Keyed by template id. initClientTemplates, addTemplate and all the getters read this map, so
     * it must be assigned before any of them runs.
     */
    private Map<String, ResultTemplate> templates;

    /**
     * Each block builds one template in its own scope, which lets locals such as templateBuilder
     * and description reuse their names. A repeated id makes addTemplate throw and stops this
     * method. Templates from earlier blocks stay registered, and later blocks are never added.
     */
    void initClientTemplates() {
        {
            String templateName = "Процентная скидка на товары с признаками + скидкой из карты умноженная на коэффициент";
            // "1017" is the registry key. Ids must be unique across all blocks, or addTemplate
            // throws.
            final ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1017", templateName, CampaignObjectType.POSITION)
                    .withActive(true);
            // Условия
            templateBuilder.addCondition("True", "Карта применена", ConditionType.CARD);
            // ${productOptions} sits inside brackets without quotes, so the substituted text
            // supplies the list items itself. Each placeholder in this block is declared below
            // with addVariable under the same name.
            templateBuilder.addCondition("cf.hasInventOptions([${productOptions}])");
            // Результат
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.PERCENT);
            // Worked example matching the description: percentValue 20, coefficient 3 and a card
            // discountpercent of 20 give 20 + 3 * 20 = 80. min() then cuts this to a maxPercent of
            // 70. Without min() the sum could go past 100, because coefficient has no MAX rule.
            templateBuilder.withExpression("min(${maxPercent}, ${percentValue} + ${coefficient} * card['card']['discountpercent'])");
            // Описание
            final StringBuilder first = new StringBuilder();
            first.append("На каждый товар, у которого присутствует хотя бы один признак из указанного списка,");
            first.append(" будет начислена процетная скидка. ");
            first.append("<br/>Процентная скидка состоит из двух частей: фиксированной,");
            first.append("которая указывается явно и скидка из карты умноженная на коэффициент.");
            first.append("<br/>Так же указывается верхняя граница скидки - выше которой скидка не будет предоставлена.");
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
            templateBuilder.addVariable("coefficient", new TemplateVariable(VariableType.DOUBLE), "Коэффициент скидки по карте");
            templateBuilder.addVariable("maxPercent", new TemplateVariable(VariableType.DOUBLE), "Максимальный размер скидки",
                    new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
            // Варианты текста
            templateBuilder.addStaticText("При покупке товаров с указанным признаком");
            // Static texts and live items alternate in the order of these calls to form one
            // sentence. Each live item names a variable declared above.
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
            // This template is built inactive, so getTemplates leaves it out, while
            // getAllTemplates and getTemplate still return it.
            ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1022", templateName, CampaignObjectType.KIT_OBJECT).withActive(false);

            templateBuilder.withResultType(CampaignResult.ResultType.KIT_OBJECT).withMaxTimes(null);

            // The first kit item is productCount (N) units from productCatalog, with no rate
            // attached. The second item takes productCount2 (M) units from the same list and is
            // the only one that carries the SUM discount of sumValue.
            templateBuilder.addKitItem("${productCatalog}", "${productCount}");
            // Example from the description, with N 4, M 1, sumValue 50 and a price of 95. Six
            // units split into 1 at 45, 4 at 380 and 1 left over at 95. Fourteen units make two
            // full kits: 2 units at 90 (discount 100), 8 at 760 and 4 left over at 380.
            templateBuilder.addKitItem("${productCatalog}", "${productCount2}", DiscountRate.RateType.SUM, "${sumValue}");

            // Описание
            final StringBuilder description = new StringBuilder();
            description.append("При покупке определенного количества (N) единиц товара (штук, килограмм, метров, литрова и т.д.) из указанного списка");
            description.append(" на следующие несколько (M) единиц будет предоставлена суммовая(абсолютная) скидка.").append("<br/>").append("<br/>");
            // Per the description, the check needs at least N + M units: a discount on 1 when
            // buying 2 needs 3 units. The cycle repeats, so 2 bought and 1 discounted hits the
            // 3rd, 6th and 9th units.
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
            // Per the description, a discount larger than the price brings the line cost down to
            // 0.0, never below.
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

            templateBuilder.withResultType(CampaignResult.ResultType.KIT_OBJECT).withMaxTimes(null);

            // Набор 1
            templateBuilder.addKitItem("${productCatalog}", "${productCount}");
            // Набор 2
            templateBuilder.addKitItem("${productCatalog2}", "${productCount2}", DiscountRate.RateType.SUM, "${sumValue}");

            // Описание
            final StringBuilder description = new StringBuilder();
            description.append("При покупке определенного количества (N) единиц товара (штук, килограмм, метров, литрова и т.д.) из указанного списка");
            description.append(" на следующие несколько (M) единиц из другого списка будет предоставлена суммовая(абсолютная) скидка.").append("<br/>").append("<br/>");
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

            // Per the description, a position qualifies only when it is in at least one of the
            // groups and not in the exception list. ${productCatalog} is quoted as a single
            // string, while ${productGroups} is spliced into brackets unquoted and supplies the
            // list items itself.
            templateBuilder.addCondition("not cf.hasInventCatalogs([u'${productCatalog}'])");
            templateBuilder.addCondition("cf.hasInventGroup([${productGroups}])");
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.PERCENT);
            // The same percent goes onto every qualifying position. At 20%, 4 units at 34.00
            // (136.00) get 27.20 off and cost 108.80.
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

            templateBuilder.addCondition("not cf.hasInventCatalogs([u'${productCatalog}'])");
            templateBuilder.addCondition("cf.hasInventGroup([${productGroups}])");
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
            // The sum is per unit and scales with the position quantity: sumValue 20 on 2 units
            // gives 40. riseRoundValue is then added, and round() applies ${roundValue} digits.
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

            // There is a single negated condition, so every position outside the listed groups
            // gets the percent.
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

            templateBuilder.addCondition("not cf.hasInventGroup([${productGroups}])");
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
            // This uses the same per-unit formula as 1028: sumValue times cquant, plus
            // riseRoundValue, rounded to ${roundValue} digits.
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

            // There is a single negated condition, so every position not in the list gets the
            // percent.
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

            templateBuilder.addCondition("not cf.hasInventCatalogs([u'${productCatalog}'])");
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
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

            templateBuilder.addCondition("cf.hasInventCatalogs([u'${productCatalog}'])");
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.PERCENT);
            // The percent is read per product from object['tmc']['extendetoptions'], and float()
            // turns that text into a number. The field must therefore hold numeric text such as
            // 10.00, because non-numeric text makes float() raise. Example: 3 units at 80.00 with
            // 10.00 lose 24.00 and cost 216.00, and 1 unit at 50.00 with 5.50 loses 2.75.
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
            // This works as in 1034, except the value is a sum per unit multiplied by the
            // quantity. 10.00 on 3 units takes 30.00 off 240.00, and 39.99 on one unit at 60.00
            // leaves 20.01.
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
            final ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1036", templateName, CampaignObjectType.POSITION).withActive(true);
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.PERCENT)
                    .withExpression("${percentValue}");

            // A counter that does not exist yet reads as 0 through get(..., 0), so this condition
            // fails until the counter has been incremented at least once.
            templateBuilder.addCondition("check['counters'].get('${idCounter}', 0) > 0");
            // This passes when the counter leaves remainder countBuying - 1. With countBuying 100
            // that happens at counter values 99, 199, 299 and so on. countBuying must be at least
            // 1, because 0 makes the modulo divide by zero. With countBuying 1 the condition holds
            // whenever the counter is above 0.
            templateBuilder.addCondition("check['counters'].get('${idCounter}', 0) % ${countBuying} == (${countBuying} - 1)");
            templateBuilder.addCondition("True", "Карта применена", ConditionType.CARD);

            CounterTemplate counterTemplate = new CounterTemplate();
            // The counter id is generated and bound to the ${idCounter} placeholder that the
            // conditions above read. If the placeholder name changes here, it must change there as
            // well. The expression "1" adds one each time the counter is updated.
            counterTemplate.setIsGenerateCounterId(Boolean.TRUE);
            counterTemplate.setCounterId("idCounter");
            counterTemplate.setGeneratedCounterId("${idCounter}");
            // The counter's lifetime is taken from the LIFE_COUNTER variable declared below with
            // type LIFE_LIMIT. That is the period within which the N-th check is counted.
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
            // countBuying is the N in "every N-th check" and is entered as an INT.
            templateBuilder.addVariable("countBuying", new TemplateVariable(VariableType.INT), "Количество покупок");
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
            final ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1037", templateName, CampaignObjectType.POSITION).withActive(true);
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.PERCENT)
                    .withExpression("${percentValue}");

            templateBuilder.addCondition("check['counters'].get('${idCounter}', 0) > 0");
            templateBuilder.addCondition("check['counters'].get('${idCounter}', 0) % ${countBuying} == (${countBuying} - 1)");
            templateBuilder.addCondition("True", "Карта применена", ConditionType.CARD);

            // This is the same counter as in 1036, but with no life limit variable, so no period
            // is set for it here.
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
            final ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1039", templateName, CampaignObjectType.POSITION).withActive(true);

            // The discount applies while the counter is below limitCounter. With limitCounter 3 it
            // applies at counter values 0, 1 and 2 and stops at 3. A counter not yet present reads
            // as 0, so this condition passes on first use whenever limitCounter is above 0.
            templateBuilder.addCondition("check['counters'].get('${idCounter}', 0) < ${limitCounter}");
            templateBuilder.addCondition("True", "Карта применена", ConditionType.CARD);
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT)
                    .withRateType(DiscountRate.RateType.PERCENT)
                    .withExpression("${percentValue}");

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
            // limitCounter is the number of times the discount may apply within the period.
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
            // The counter template reuses the id and the name of the result template it is
            // attached to below.
            final CounterTemplateBuilder counterTemplateBuilder = CounterTemplateBuilder.getInstance("1042", templateName);
            ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1042", templateName, CampaignObjectType.POSITION).withActive(true);

            // The counter key joins the generated counter id with the product code, so the limit
            // is tracked per product, not per list. The condition and the expression below make
            // the same call with identical arguments. The expression reads the price stored under
            // object['posnum'], and this condition only passes positions whose number is present
            // in that result.
            templateBuilder.addCondition("object['posnum'] in cf.countersQuantIndexPrice('${idCounter}_' + object['code'], " +
                    "${limitCounter}, ${indexValue}, {'code': object['code'], 'catalogs': u'${productCatalog}'}, True, True)");
            templateBuilder.addCondition("True", "Карта применена", ConditionType.CARD);
            // Example from the description, with a limit of 10 per month. A product that already
            // has 10 units in the period keeps its regular price (66). A product at 9 units with 1
            // more in the check gets its special price (35). Keep this argument list in step with
            // the condition above.
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM)
                    .withExpression("rf.countersQuantIndexPrice('${idCounter}_' + object['code'], ${limitCounter}, " +
                            "${indexValue}, {'code': object['code'], 'catalogs': u'${productCatalog}'}, True, True)[object['posnum']]");

            counterTemplateBuilder.withPosition(Boolean.TRUE);
            counterTemplateBuilder.withCounterId("idCounter");
            counterTemplateBuilder.withGeneratedCounterId("${idCounter}");
            counterTemplateBuilder.withAutoGenerateCounterId(Boolean.TRUE);
            counterTemplateBuilder.withLifeLimitVarName(VariableID.LIFE_COUNTER.getName());
            // Only positions whose product lists include productCatalog add their bquant to the
            // counter; every other position adds 0. The limit is therefore counted in units of
            // goods, pieces or kilograms, and limitCounter is a DOUBLE so fractional weights fit.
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
            // limitCounter is the unit limit per product for the period. indexValue selects which
            // special price number is used.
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
            final ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("151", templateName, CampaignObjectType.CHECK).withActive(false);
            // The result itself discounts nothing (SUM with expression 0); what this template
            // grants comes from the gift template below.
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

            final GiftTemplate gift = new GiftTemplate();
            // The gift fields take placeholder strings. flag and flag2 are BOOL_TEXT variables.
            // Per the description, productCount is the exact number of gifts the cashier must hand
            // out, no more and no fewer.
            gift.setCanCancel("${flag}");
            gift.setCatalogCode("${productCatalog}");
            gift.setCount("${productCount}");
            gift.setAsGoods("${flag2}");
            templateBuilder.addGiftTemplate(gift);
            // These four variables are used only by the gift template fields, not by any condition
            // or expression.
            templateBuilder.addVariableWithoutValidateOfExpression("productCatalog", new TemplateVariable(VariableType.PRODUCT_LIST), "Список");
            templateBuilder.addVariableWithoutValidateOfExpression("productCount", new TemplateVariable(VariableType.INT), "Количество позиций");
            templateBuilder.addVariableWithoutValidateOfExpression("flag", new TemplateVariable(VariableType.BOOL_TEXT), "Возможность отказаться");
            templateBuilder.addVariableWithoutValidateOfExpression("flag2", new TemplateVariable(VariableType.BOOL_TEXT), "Добавлять подарки как товар");

            templateBuilder.addStaticText("При покупке товаров, будут предоставлены подарки из списка");
            templateBuilder.addLiveTextItem("productCatalog");
            templateBuilder.addStaticText("в количестве");
            templateBuilder.addLiveTextItem("productCount");
            // The \n starts each flag sentence on a new line of the text.
            templateBuilder.addStaticText("\nКассир может отказаться от выдачи подарка:");
            templateBuilder.addLiveTextItem("flag");
            templateBuilder.addStaticText("\nДобавлять подарок как товар за 0.01:");
            templateBuilder.addLiveTextItem("flag2");

            templateBuilder.addTags(ResultTemplate.ResultTemplateTag.GIFTS, ResultTemplate.ResultTemplateTag.PRODUCT_LIST, ResultTemplate.ResultTemplateTag.SUMM);

            addTemplate(templateBuilder.build());
        }
        {
            final String templateName = "Суммовая скидка на товары по купону исключая группы товаров";
            ResultTemplateBuilder templateBuilder = ResultTemplateBuilder.getInstance("1050", templateName, CampaignObjectType.POSITION).withActive(false);

            // The coupon condition carries the COUPON type and its label, in the same way the card
            // conditions carry CARD. startcoupon is the prefix the coupon number is checked
            // against.
            templateBuilder.addCondition("cf.couponNumberStartsWith(${startcoupon})", "Номер купона начинается с", ConditionType.COUPON);
            // The coupon amount is capped at half of what remains after check['sumb'] loses the
            // excluded groups and every goods item with pricesourcetype 1. With sumcoupon 300, a
            // check of 1000, excluded groups worth 200 and pricesourcetype-1 items worth 100, the
            // cap is (1000 - 300) * 0.5 = 350, so all 300 is spread. With sumcoupon 500 only 350
            // is spread. The quoted filter string picks the positions that share the amount, and
            // it repeats the same two exclusions.
            templateBuilder.addCondition("object['posnum'] in cf.proportionalDiscount(min(${sumcoupon},(check['sumb'] - (cf.inventSumInCheckByGroup([${productGroups}], True) + sum(obj['sumb'] for obj in check['goodsitems'] if obj['tmc']['pricesourcetype'] == 1)))*0.5)," +
                    "\"object['tmc']['pricesourcetype']!= 1 and " +
                    "not cf.hasInventGroup([${productGroups}])\")");
            templateBuilder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
            // This call must keep the same amount formula and the same filter string as the
            // condition above. The result is indexed by object['posnum'], and the condition only
            // lets through positions whose number appears in the matching result. If one is
            // changed without the other, the two can disagree about which positions get a share.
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
     * Returns a new map holding only templates built withActive(true): here 1017, 1034, 1035,
     * 1036, 1037, 1039 and 1042. Changes to the returned map do not reach the registry.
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
     * Returns the registry map itself, inactive templates included, so changes made through it
     * change the registry.
     */
    public Map<String, ResultTemplate> getAllTemplates() {
        return templates;
    }

    /**
     * Looks up a template by id regardless of its active flag; an id that was never registered
     * gives null.
     */
    public ResultTemplate getTemplate(String id) {
        return templates.get(id);
    }

    /**
     * Rejects a second template whose id is already present. It logs the old and the new template,
     * then throws RuntimeException, and the first template stays in place.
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
