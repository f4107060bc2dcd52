package su.obvaza.loyalty.service.template.condition;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.ConditionTags;
import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.domain.template.ConditionType;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.domain.template.VariableType;

/**
 * Builds the predefined condition templates, stores them in a registry,
 * and offers lookup and registration helpers.
 */
public final class ConditionTemplateCommon {

    private static final Logger log = LoggerFactory.getLogger(ConditionTemplateCommon.class);

    /**
     * Variable ids. Each id appears once as a ${id} placeholder in an expression, again in
     * addVariable, and again in addLiveTextItem. Renaming one here changes all three places
     * together.
     */
    private static String MIN_CHECK_SUM_ID        = "minCheckSum";
    private static String MAX_CHECK_SUM_ID        = "maxCheckSum";
    private static String PRODUCT_COUNT_ID        = "productCount";
    private static String PRODUCT_CODE_ID         = "productCode";
    private static String PRODUCT_OPTIONS_ID      = "productOptions";
    private static String MONTH_DAY_ID            = "monthDay";
    private static String CARD_GROUPS_ID          = "cardGroups";
    private static String PRODUCT_GROUP_ID        = "productGroup";
    private static String PRODUCT_CATALOG_ID      = "productCatalog";
    private static String PRODUCT_BARCODE_ID      = "productBarcode";
    private static String PRODUCT_LIST_ID         = "productListGroup";
    private static String COUNT_PRODUCT           = "count";
    private static String PRICE_PRODUCT           = "price";

    /**
     * HTML fragments for the descriptions. Inside <pre> blocks the rows are still separated with
     * <br/>, and <b>…</b> pairs are opened and closed across rows to highlight the lines that
     * match the example.
     */
    private static String TAG_BR                  = "<br/>";
    private static String TAG_PRE_OPEN            = "<pre>";
    private static String TAG_PRE_CLOSE           = "</pre>";
    private static String EXAMPLE                 = "Например:";

    /**
     * Registry keyed by template id and filled only through addTemplate. It uses a plain HashMap,
     * so lookup order carries no meaning.
     */
    private static Map<String, ConditionTemplate> TEMPLATES = new HashMap<>();

    // Registers the built-in templates; ${id} placeholders in expressions refer to the template variables.
    static private void initMain() {
        // These three locals are reused by every block below. Each block starts by assigning a new
        // name, a fresh builder from getInstance and a new StringBuilder, so nothing from an
        // earlier template carries into the next one.
        String name;

        ConditionTemplateBuilder builder;

        StringBuilder description;

        {
            name = "Сумма товаров с кодом в указанном диапазоне";
            // Ids are plain strings and must stay unique across all blocks, or addTemplate throws.
            builder = ConditionTemplateBuilder.getInstance("1000", name, ConditionType.COMMON);
            builder.withActive(true);
            // Python-style chained comparison, min <= sum <= max, inclusive at both ends. In the
            // description, 200,00 and 500,00 therefore trigger the condition, while 199,99 and
            // 500,01 do not. The code placeholder is inserted bare inside the brackets.
            builder.withExpression("${" + MIN_CHECK_SUM_ID + "} <= " +
                    "cf.inventSumInCheckByCode([${" + PRODUCT_CODE_ID + "}]) " +
                    "<= ${" + MAX_CHECK_SUM_ID + "}");
            description = new StringBuilder();
            description.append("Общая сумма всех товаров с указанным кодом должна быть больше или равна " +
                    "указаному значению").append(" и одновременно меньше или равна другому.").append(TAG_BR);
            description.append(EXAMPLE).append(TAG_BR);
            description.append(
                    "<i>Сумма товаров с кодом '111' должна быть больше '200' и меньше '500'</i>").append(TAG_BR);
            description.append("В таком случае если на примере чека:").append(TAG_PRE_OPEN);
            description.append("#   Код   Кол-во   Цена    Стоимость").append(TAG_BR);
            description.append("1   222   1        20.00    20.00   ").append(TAG_BR).append("<b>");
            description.append("2   111   3        30.00    90.00   ").append(TAG_BR);
            description.append("3   111   1        30.00    30.00   ").append(TAG_BR).append("</b>");
            description.append("4   333   2        40.00    80.00   ").append(TAG_BR).append("<b>");
            description.append("5   111   4        30.00   120.00   ").append("</b>");
            description.append(TAG_PRE_CLOSE);
            // Worked total for code 111: 90.00 + 30.00 + 120.00 = 240.00. Row 1 (222) and row 4
            // (333) are left out.
            description.append("условие сработает, т.к. сумма товаров '111' равна <i>240.00</i>, " +
                    "что больше <i>200</i> и меньше <i>500</i>").append(TAG_BR).append(TAG_BR);
            description.append("Или пример суммы товаров:").append(TAG_PRE_OPEN);
            description.append("сумма товаров:  199,99   -   условие НЕ сработает").append(TAG_BR);
            description.append("сумма товаров:  200,00   -   условие сработает   ").append(TAG_BR);
            description.append("сумма товаров:  499,99   -   условие сработает   ").append(TAG_BR);
            description.append("сумма товаров:  500,00   -   условие сработает   ").append(TAG_BR);
            description.append("сумма товаров:  500,01   -   условие НЕ сработает");
            description.append(TAG_PRE_CLOSE).append(TAG_BR);
            description.append("<i>Учитывается количество товаров, входящих в набор<i>");
            builder.withDescription(description.toString());
            builder.addVariable(PRODUCT_CODE_ID, new TemplateVariable(VariableType.STRING),
                    "код товара");
            builder.addVariable(MIN_CHECK_SUM_ID, new TemplateVariable(VariableType.DOUBLE),
                    "минимальная сумма товаров");
            builder.addVariable(MAX_CHECK_SUM_ID, new TemplateVariable(VariableType.DOUBLE),
                    "масимальная сумма товаров");
            builder.addStaticText("Сумма товаров с кодом");
            builder.addLiveTextItem(PRODUCT_CODE_ID);
            builder.addStaticText("должна быть больше");
            builder.addLiveTextItem(MIN_CHECK_SUM_ID);
            builder.addStaticText("и меньше");
            builder.addLiveTextItem(MAX_CHECK_SUM_ID);
            addTemplate(builder.build());
        }
        {
            name = "Сумма товаров из списка в указанном диапазоне";
            builder = ConditionTemplateBuilder.getInstance("1001", name, ConditionType.COMMON);
            builder.withActive(true);
            // Unlike the code template, the catalog placeholder sits inside u'…', so the chosen
            // list value is inserted as a single string literal. The extra False argument is also
            // passed by the group and option templates.
            builder.withExpression("${" + MIN_CHECK_SUM_ID + "} <= " +
                    "cf.inventSumInCheckByCatalog([u'${" + PRODUCT_CATALOG_ID + "}'],False) " +
                    "<= ${" + MAX_CHECK_SUM_ID + "}");
            description = new StringBuilder();
            description.append("Общая сумма всех товаров из указанного списка должна быть больше или равна " +
                    "указаному значению").append(" и одновременно меньше или равна другому значению.").append(TAG_BR);
            description.append(EXAMPLE).append(TAG_BR);
            description.append(
                    "<i>Сумма товаров из списка 'акционные' должна быть больше '500' и меньше '1000'</i>").append(TAG_BR);
            description.append("В список 'акционные' входят:").append(TAG_BR).append("<ul>");
            description.append("<li>111</li>");
            description.append("<li>222</li>");
            description.append("<li>333</li>").append("</ul>");
            description.append("Пример чека 1:");
            description.append(TAG_PRE_OPEN);
            description.append("#   Код   Стоимость").append(TAG_BR);
            description.append("1   666    20.00   ").append(TAG_BR);
            description.append("2   999   450.00   ").append(TAG_BR).append("<b>");
            description.append("3   222   410.00   ").append(TAG_BR).append("</b>");
            description.append("4   555   720.00   ").append(TAG_BR).append("<b>");
            description.append("5   111   350.00   ").append("</b>");
            description.append(TAG_PRE_CLOSE);
            // Only rows 222 and 111 belong to the list: 410.00 + 350.00 = 760.00, which falls
            // within 500..1000.
            description.append("Условие сработает, т.к. общая стоимость товаров '222' и '111' равна <i>760.00</i>, " +
                    "что больше <i>500</i> и меньше <i>1000</i>.").append(TAG_BR).append(TAG_BR);
            description.append("В таком случае если сумма товаров:").append(TAG_PRE_OPEN);
            description.append(
                    "сумма товаров:  499,99   -   условие НЕ сработает").append(TAG_BR);
            description.append(
                    "сумма товаров:  500,00   -   условие сработает   ").append(TAG_BR);
            description.append(
                    "сумма товаров:  999,99   -   условие сработает   ").append(TAG_BR);
            description.append(
                    "сумма товаров: 1000,00   -   условие сработает   ").append(TAG_BR);
            description.append(
                    "сумма товаров: 1000,01   -   условие НЕ сработает");
            description.append(TAG_PRE_CLOSE);
            builder.withDescription(description.toString());
            builder.addVariable(PRODUCT_CATALOG_ID, new TemplateVariable(VariableType.PRODUCT_LIST, "укажите коды..."),
                    "список кодов товаров");
            builder.addVariable(MIN_CHECK_SUM_ID, new TemplateVariable(VariableType.DOUBLE),
                    "минимальная сумма товаров");
            builder.addVariable(MAX_CHECK_SUM_ID, new TemplateVariable(VariableType.DOUBLE),
                    "масимальная сумма товаров");
            builder.addStaticText("Сумма товаров из списка");
            builder.addLiveTextItem(PRODUCT_CATALOG_ID);
            builder.addStaticText("должна быть больше");
            builder.addLiveTextItem(MIN_CHECK_SUM_ID);
            builder.addStaticText("и меньше");
            builder.addLiveTextItem(MAX_CHECK_SUM_ID);
            addTemplate(builder.build());
        }
        {
            name = "Сумма товаров из группы в указанном диапазоне";
            builder = ConditionTemplateBuilder.getInstance("1002", name, ConditionType.COMMON);
            builder.withActive(true);
            // Same inclusive range check as template 1000, here summing over the listed groups.
            builder.withExpression("${" + MIN_CHECK_SUM_ID + "} <= " +
                    "cf.inventSumInCheckByGroup([${" + PRODUCT_GROUP_ID + "}],False) " +
                    "<= ${" + MAX_CHECK_SUM_ID + "}");
            description = new StringBuilder();
            description.append(
                "Общая сумма всех товаров из любой из указанных групп должна быть больше или равна " +
                "указаному значению").append(" и одновременно меньше или равна другому значению.").append(TAG_BR);
            description.append(EXAMPLE).append(TAG_BR);
            description.append(
                "<i>Сумма товаров из групп 'мониторы,клавиатуры,принтеры' должна быть больше '10000' и меньше '50000'</i>").append(TAG_BR);
            description.append("В таком случае если на примере чека:").append(TAG_PRE_OPEN);
            description.append("#   Название     Стоимость").append(TAG_BR).append("<b>");
            description.append("1   Монитор      9000.00  ").append(TAG_BR);
            description.append("2   Клавиатура    800.00  ").append(TAG_BR).append("</b>");
            description.append("3   Мышка         330.00  ").append(TAG_BR).append("<b>");
            description.append("4   Клавиатура    800.00  ").append(TAG_BR).append("</b>");
            description.append("5   Роутер       1500.00  ");
            description.append(TAG_PRE_CLOSE);
            // Monitor plus two keyboards: 9000.00 + 800.00 + 800.00 = 10600.00. The mouse and
            // router are not in the groups.
            description.append("Условие сработает, т.к. стоимость монитора и двух клавиатур равна " +
                    "<i>10 600.00</i>, что больше <i>10 000</i> и меньше <i>50 000</i>").append(TAG_BR).append(TAG_BR);
            description.append("Или пример суммы товаров:").append(TAG_PRE_OPEN);
            description.append("сумма товаров:  9999,99   -   условие НЕ сработает").append(TAG_BR);
            description.append("сумма товаров: 10000,00   -   условие сработает   ").append(TAG_BR);
            description.append("сумма товаров: 49999,99   -   условие сработает   ").append(TAG_BR);
            description.append("сумма товаров: 50000,00   -   условие сработает   ").append(TAG_BR);
            description.append("сумма товаров: 50000,01   -   условие НЕ сработает");
            description.append(TAG_PRE_CLOSE);
            builder.withDescription(description.toString());
            builder.addVariable(PRODUCT_GROUP_ID, new TemplateVariable(VariableType.PRODUCT_GROUPS, "выберите группы..."),
                    "список идентификаторов групп товаров");
            builder.addVariable(MIN_CHECK_SUM_ID, new TemplateVariable(VariableType.DOUBLE),
                    "минимальная сумма товаров");
            builder.addVariable(MAX_CHECK_SUM_ID, new TemplateVariable(VariableType.DOUBLE),
                    "минимальная сумма товаров");
            builder.addStaticText("Сумма товаров из групп");
            builder.addLiveTextItem(PRODUCT_GROUP_ID);
            builder.addStaticText("должна быть больше");
            builder.addLiveTextItem(MIN_CHECK_SUM_ID);
            builder.addStaticText("и меньше");
            builder.addLiveTextItem(MAX_CHECK_SUM_ID);
            addTemplate(builder.build());
        }
        {
            name = "Сумма товаров с признаком в указанном диапазоне";
            builder = ConditionTemplateBuilder.getInstance("1003", name, ConditionType.COMMON);
            builder.withActive(true);
            // Same inclusive range check, summed over items carrying any one of the listed
            // options.
            builder.withExpression("${" + MIN_CHECK_SUM_ID + "} <= " +
                    "cf.inventSumInCheckByOption([${" + PRODUCT_OPTIONS_ID + "}],False) " +
                    "<= ${" + MAX_CHECK_SUM_ID + "}");
            description = new StringBuilder();
            description.append(
                "Общая сумма всех товаров с любым из указанных признаков должна быть больше или равна " +
                "указаному значению").append(" и одновременно меньше или равна другому значению.").append(TAG_BR);
            description.append(" Признаки товара можно настроить в 'Товаре' в поле 'Дополнительная информация'(extendedOptions).").append(TAG_BR);
            description.append(EXAMPLE).append(TAG_BR);
            description.append(
                "<i>Сумма товаров с любым из признаков 'приз1,gh05' должна быть больше '400' и меньше '1000'</i>").append(TAG_BR);
            description.append("В таком случае если на примере чека:").append(TAG_PRE_OPEN);
            description.append("#   Название   Признаки     Стоимость").append(TAG_BR).append("<b>");
            description.append("1   товар1     gh05,M0LK    350.00   ").append(TAG_BR);
            description.append("2   товар2     приз1        280.00   ").append(TAG_BR).append("</b>");
            description.append("3   товар3     -            100.00   ").append(TAG_BR);
            description.append("4   товар4     R022M,R023    50.00   ");
            description.append(TAG_PRE_CLOSE);
            // Item 1 matches through gh05 and item 2 through приз1: 350.00 + 280.00 = 630.00.
            // Items 3 and 4 carry none of the listed options.
            description.append("условие сработает, т.к. стоимость товара1 и товара2 равна <i>630.00</i>, что больше <i>400</i> и меньше <i>1000</i>").append(TAG_BR).append(TAG_BR);
            description.append("Или пример суммы товаров:").append(TAG_PRE_OPEN);
            description.append("сумма товаров:  399,99   -   условие НЕ сработает").append(TAG_BR);
            description.append("сумма товаров:  400,00   -   условие сработает   ").append(TAG_BR);
            description.append("сумма товаров:  999,99   -   условие сработает   ").append(TAG_BR);
            description.append("сумма товаров: 1000,00   -   условие сработает   ").append(TAG_BR);
            description.append("сумма товаров: 1000,01   -   условие НЕ сработает");
            description.append(TAG_PRE_CLOSE);
            builder.withDescription(description.toString());
            builder.addVariable(PRODUCT_OPTIONS_ID, new TemplateVariable(VariableType.PRODUCT_OPTIONS, "укажите признаки..."),
                    "признаки товара");
            builder.addVariable(MIN_CHECK_SUM_ID, new TemplateVariable(VariableType.DOUBLE),
                    "минимальная сумма товаров");
            builder.addVariable(MAX_CHECK_SUM_ID, new TemplateVariable(VariableType.DOUBLE),
                    "минимальная сумма товаров");
            builder.addStaticText("Сумма товаров с любым из признаков");
            builder.addLiveTextItem(PRODUCT_OPTIONS_ID);
            builder.addStaticText("должна быть больше");
            builder.addLiveTextItem(MIN_CHECK_SUM_ID);
            builder.addStaticText("и меньше");
            builder.addLiveTextItem(MAX_CHECK_SUM_ID);
            addTemplate(builder.build());
        }
        {
            name = "У товара присутствует указанный признак";
            builder = ConditionTemplateBuilder.getInstance("1004", name, ConditionType.COMMON);
            builder.withActive(true);
            // True when the item has at least one of the listed options. Template 1005 is the
            // exact negation of this expression.
            builder.withExpression("cf.hasInventOptions([${" + PRODUCT_OPTIONS_ID + "}])");
            description = new StringBuilder();
            description.append("У товара должен присутствовать хотя бы один признак из указанного списка.").
                append(" Признаки товара можно настроить в 'Товаре' в поле 'Дополнительная информация'(extendedOptions).").append(TAG_BR);
            description.append(EXAMPLE).append(TAG_BR);
            description.append(
                "<i>У товара должен присутствовать хотя бы один признак из списка 'discount'</i>").append(TAG_BR).append(TAG_BR);
            description.append(
                "<i>У товара должен присутствовать хотя бы один признак из списка 'fruits','sale','p1vz1'</i>").append(TAG_BR).append(TAG_BR);
            builder.withDescription(description.toString());
            builder.addVariable(PRODUCT_OPTIONS_ID, new TemplateVariable(VariableType.PRODUCT_OPTIONS, "укажите признаки..."),
                    "список признаков товара");
            builder.addStaticText("У товара должен присутствовать хотя бы один признак из списка");
            builder.addLiveTextItem(PRODUCT_OPTIONS_ID);
            // Only the two option-presence templates carry the POSITION tag. The other templates
            // add no tags.
            builder.addTags(ConditionTags.POSITION);
            addTemplate(builder.build());
        }
        {
            name = "У товара отсутствует указанный признак";
            builder = ConditionTemplateBuilder.getInstance("1005", name, ConditionType.COMMON);
            builder.withActive(true);
            // Python "not" binds looser than the call, so this negates the whole hasInventOptions
            // result. It is true only when none of the listed options is present.
            builder.withExpression("not cf.hasInventOptions([${" + PRODUCT_OPTIONS_ID + "}])");
            description = new StringBuilder();
            description.append("У товара должны отсутствовать все признаки из указанного списка.").
                    append(" Признаки товара можно настроить в 'Товаре' в поле 'Дополнительная информация'(extendedOptions).").append(TAG_BR);
            description.append(EXAMPLE).append(TAG_BR);
            description.append(
                    "<i>У товара должен отсутствовать все признаки из списка 'broken'</i>").append(TAG_BR).append(TAG_BR);
            description.append(
                    "<i>У товара должен отсутствовать все признаки из списка 'ут34','p1vz1'</i>").append(TAG_BR).append(TAG_BR);
            builder.withDescription(description.toString());
            builder.addVariable(PRODUCT_OPTIONS_ID, new TemplateVariable(VariableType.PRODUCT_OPTIONS, "укажите признаки..."),
                    "список признаков товара");
            builder.addStaticText("У товара должен отсутствовать все признаки из списка");
            builder.addLiveTextItem(PRODUCT_OPTIONS_ID);
            builder.addTags(ConditionTags.POSITION);
            addTemplate(builder.build());
        }
        {
            name = "В чеке присутствует все товары из указанного списка";
            builder = ConditionTemplateBuilder.getInstance("1006", name, ConditionType.COMMON);
            builder.withActive(true);
            // Each listed code must be found in the check. In Python-style all(), an empty list
            // yields true, so an empty code list satisfies this condition.
            builder.withExpression("all([cf.inventInCheckByCode([item]) for item in [${"+PRODUCT_LIST_ID+"}]])");
            description = new StringBuilder();
            description.append("В чеке должен присутствовать все товары из указанного списка товаров.").
                    append(TAG_BR);
            description.append("Например").append(TAG_BR);
            description.append(
                "<i>В чеке присутствует все товары из указанного списка 'Распродажа осень 17'</i>").append(TAG_BR);
            description.append(
                "В список 'Распродажа осень 17' входят:").append(TAG_BR).append("<ul>");
            description.append("<li>111</li>");
            description.append("<li>222</li>");
            description.append("<li>333</li>").append("</ul>");
            description.append("Пример чека 1:");
            description.append(TAG_PRE_OPEN);
            description.append("#   Код      Кол-во").append(TAG_BR);
            description.append("1   444444   2 шт  ").append(TAG_BR);
            description.append("2   888888   5 шт  ").append(TAG_BR);
            description.append("3   222      1 шт  ").append(TAG_BR);
            description.append("4   555555   1 шт  ").append(TAG_BR);
            description.append("5   111      3 шт  ");
            description.append(TAG_PRE_CLOSE);
            // Check 1 contains 222 and 111 but not 333. A single missing code is enough for all()
            // to fail.
            description.append("На чек №1 условие НЕ сработает, т.к. в чеке есть только товар '222' и '111', " +
                    "но нет товара '333'.").append(TAG_BR).append(TAG_BR);
            description.append("Пример чека 2:");
            description.append(TAG_PRE_OPEN);
            description.append("#   Код      Кол-во").append(TAG_BR);
            description.append("1   777777   3 шт  ").append(TAG_BR);
            description.append("2   666666   5 шт  ").append(TAG_BR).append("<b>");
            description.append("3   222      1 шт  ").append(TAG_BR).append("</b>");
            description.append("4   888888   1 шт  ").append(TAG_BR);
            description.append("5   777777   1 шт  ").append(TAG_BR).append("<b>");
            description.append("6   333      2 шт  ").append(TAG_BR);
            description.append("7   111      1 шт  ").append("</b>");
            description.append(TAG_PRE_CLOSE);
            description.append("На чек №2 условие сработает, т.к. в чеке присутствует все три " +
                    "товара из списка 'Распродажа осень 17'.");
            builder.withDescription(description.toString());
            builder.addVariable(PRODUCT_LIST_ID, new TemplateVariable(VariableType.MULTI_STRING, "укажите коды..."),
                    "список кодов товаров");
            builder.addStaticText("В чеке присутствует все товары из указанного списка");
            builder.addLiveTextItem(PRODUCT_LIST_ID);
            addTemplate(builder.build());
        }
        {
            name = "Количество товара со штрих-кодом больше указанного значения";
            builder = ConditionTemplateBuilder.getInstance("1007", name, ConditionType.COMMON);
            builder.withActive(true);
            // The comparison is >=, so a quantity exactly equal to the given count also satisfies
            // it, even though the texts say "больше". The barcode placeholder is inserted bare as
            // the call argument.
            builder.withExpression(
                    "cf.inventQuantInCheckByBcode(${" + PRODUCT_BARCODE_ID + "})" +
                    " >= ${" + PRODUCT_COUNT_ID + "}");
            description = new StringBuilder();
            description.append(
                    "Количество товара в чеке с указанным штрих-кодом должно быть больше " +
                            "или равно указанному количеству.").append(" Количество можно указывать в шт/кг/л/м и т.д. в зависимости от товара.").append(TAG_BR);
            description.append("Например").append(TAG_BR);
            description.append(
                    "<i>Количество товара со штрих-кодом '111' должно быть больше 5</i>").append(TAG_BR);
            description.append("Пример чека 1:");
            description.append(TAG_PRE_OPEN);
            description.append("#   Штрих-код   Название   Кол-во").append(TAG_BR);
            description.append("1   111        Молоко     3 шт  ").append(TAG_BR);
            description.append("2   222222     Масло      4 шт  ").append(TAG_BR);
            description.append("3   111        Молоко     3 шт  ").append(TAG_BR);
            description.append("4   333333     Кефир      3 шт  ");
            description.append(TAG_PRE_CLOSE);
            // Two rows of barcode 111 with 3 each: 3 + 3 = 6, which is at least 5.
            description.append("Условие сработает, т.к. товара 'Молоко'(111) в чеке <i>6</i> шт., " +
                    "т.е. больше <i>5</i>").append(TAG_BR);
            description.append("Пример чека 2:");
            description.append(TAG_PRE_OPEN);
            description.append("#   Штрих-код   Название   Кол-во  ").append(TAG_BR);
            description.append("1   111        Мясо       2.540 кг").append(TAG_BR);
            description.append("2   222222     Батончик   15 шт   ").append(TAG_BR);
            description.append("3   111        Мясо       1.900 кг").append(TAG_BR);
            description.append("4   111        Мясо       2.230 кг");
            description.append(TAG_PRE_CLOSE);
            // Weighed item summed across rows: 2.540 + 1.900 + 2.230 = 6.670 kg.
            description.append("Условие сработает, т.к. товара 'Мясо'(111) в чеке <i>6.67</i> кг., " +
                    "т.е. больше <i>5</i>").append(TAG_BR).append(TAG_BR);
            description.append("<i>Учитывается количество товаров, входящих в набор<i>");
            builder.withDescription(description.toString());
            builder.addVariable(PRODUCT_BARCODE_ID, new TemplateVariable(VariableType.STRING),
                    "штрих-код товара");
            builder.addVariable(PRODUCT_COUNT_ID, new TemplateVariable(VariableType.DOUBLE),
                    "количество товара");
            builder.addStaticText("Количество товара со штрих-кодом");
            builder.addLiveTextItem(PRODUCT_BARCODE_ID);
            builder.addStaticText("должно быть больше");
            builder.addLiveTextItem(PRODUCT_COUNT_ID);
            addTemplate(builder.build());
        }
        {
            name = "Карта не входит в указанные группы";
            builder = ConditionTemplateBuilder.getInstance("1009", name, ConditionType.CARD);
            builder.withActive(true);
            // "not" binds looser than "in", so this reads as not (group id in [groups]). The
            // condition holds when the card's group id is absent from the chosen list.
            builder.withExpression(
                    "not card['card']['cardgroup']['idcardgroup'] in " +
                    "[${" + CARD_GROUPS_ID + "}]"
            );
            description = new StringBuilder();
            description.append("Карта примененная в чеке должна не входить ни в одну группу из указанного списка.").append(" Если в чеке применены несколько карт, то все эти карты должны не в ходить в группы.").append(TAG_BR);
            description.append(EXAMPLE).append(TAG_BR);
            description.append("<i>Карта должна не входить ни в одну группу из списка '444,555,666'</i>");
            builder.withDescription(description.toString());
            builder.addVariable(CARD_GROUPS_ID, new TemplateVariable(VariableType.CARD_GROUPS,"выберите группы..."),"список идентификаторов групп карт");
            builder.addStaticText("Карта должна не входить ни в одну группу из списка");
            builder.addLiveTextItem(CARD_GROUPS_ID);
            addTemplate(builder.build());
        }
        {
            name = "Карта прошла верификацию";
            builder = ConditionTemplateBuilder.getInstance("1010", name, ConditionType.CARD);
            builder.withActive(true);
            // Takes no variables. The template has only an expression, a description and one
            // static text item.
            builder.withExpression(
                    "cf.isVerificated()"
            );
            description = new StringBuilder();
            description.append("Скидка будет действовать, если карта, добавленная в чек, прошла верификацию.");
            builder.withDescription(description.toString());
            builder.addStaticText("Карта прошла верификацию");
            addTemplate(builder.build());
        }
        {
            name = "День месяца равен указанному";
            builder = ConditionTemplateBuilder.getInstance("1011", name, ConditionType.COMMON);
            builder.withActive(true);
            // The day of the month is taken from the check's opening time, check['datetimebeg'],
            // not from its closing time.
            builder.withExpression("check['datetimebeg'].date().day() == ${" + MONTH_DAY_ID + "}");
            description = new StringBuilder();
            description.append(
                    "День месяца, в который совершена покупка (открыт чек), должен совпадать с указанным числом").append(TAG_BR);
            description.append(EXAMPLE).append(TAG_BR);
            description.append("<i>День месяца равен 15</i>").append(TAG_BR).append(TAG_BR);
            // The expression compares only the day number. The April and September rows in this
            // example not firing comes from the campaign dates in the example, not from anything
            // the expression checks.
            description.append("В таком случае если продолжительность акции с 10 мая по 10 сентября, то").append(TAG_PRE_OPEN);
            description.append("день:  15 апреля    -   условие НЕ сработает").append(TAG_BR);
            description.append("день:  15 мая       -   условие сработает   ").append(TAG_BR);
            description.append("день:  15 июня      -   условие сработает   ").append(TAG_BR);
            description.append("день:  15 июля      -   условие сработает   ").append(TAG_BR);
            description.append("день:  15 августа   -   условие сработает   ").append(TAG_BR);
            description.append("день:  15 сентября  -   условие НЕ сработает");
            description.append(TAG_PRE_CLOSE);
            builder.withDescription(description.toString());
            // This variable gets a Rule with an upper limit of 31 instead of a label text,
            // matching the largest possible day of a month.
            builder.addVariable(MONTH_DAY_ID, new TemplateVariable(VariableType.INT), new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "31"));
            builder.addStaticText("День месяца равен");
            builder.addLiveTextItem(MONTH_DAY_ID);
            addTemplate(builder.build());
        }
        {
            name = "Количество позиций с ценой больше заданной";
            builder = ConditionTemplateBuilder.getInstance("1043", name, ConditionType.COMMON);
            builder.withActive(true);
            // Inclusive again: the number of positions priced above the given price must be at
            // least the given count.
            builder.withExpression(
                    "cf.inventQuantInCheckByPriceMore(${" + PRICE_PRODUCT + "})" +
                            " >= ${" + COUNT_PRODUCT + "}");
            description = new StringBuilder();
            description.append(
                    "Скидка с таким условием сработает, если количество позиций с ценой больше N р. в чеке больше или равно M едениц");
            builder.withDescription(description.toString());
            // The count variable is registered before the price variable, and the live text shows
            // count first and then price, the reverse of the order they appear in the expression.
            builder.addVariable(COUNT_PRODUCT, new TemplateVariable(VariableType.INT),
                    "количество товаров");
            builder.addVariable(PRICE_PRODUCT, new TemplateVariable(VariableType.DOUBLE),
                    "сумма");
            builder.addStaticText("Количество товаров больше ");
            builder.addLiveTextItem(COUNT_PRODUCT);
            builder.addStaticText("с ценой больше");
            builder.addLiveTextItem(PRICE_PRODUCT);
            addTemplate(builder.build());
        }

    }

    /**
     * Plain map lookup. An id that was never registered returns null, so callers must handle a
     * missing template themselves.
     */
    static public ConditionTemplate getTemplate(String templateId) {
        return TEMPLATES.get(templateId);
    }

    /**
     * Template ids must be unique across every addTemplate call. A repeated id is logged and then
     * rejected with an exception rather than silently replacing the entry.
     */
    static private void addTemplate(ConditionTemplate template) {
        // The first template registered under an id is kept. The later one with the same id is
        // never stored.
        if (!TEMPLATES.containsKey(template.getId())) {
            TEMPLATES.put(template.getId(), template);
        } else {
            log.warn("Duplicate condition template old: {}", TEMPLATES.get(template.getId()));
            log.warn("Duplicate condition template new: {}", template);
            // Both the stored and the rejected template are logged before this throw, so the log
            // shows which two definitions clash. The exception leaves initMain at once, and any
            // templates after the duplicate are not registered.
            throw new RuntimeException("Duplicate condition template ids");
        }
    }

    /**
     * Throwing here means that even a reflective call cannot produce an instance. All access goes
     * through the static methods.
     */
    private ConditionTemplateCommon() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
