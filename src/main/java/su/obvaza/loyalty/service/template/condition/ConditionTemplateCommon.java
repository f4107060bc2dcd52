/*
 * Builds a fixed catalog of loyalty condition templates once, when the class loads, and serves
 * them by id. Each template is assembled through a ConditionTemplateBuilder. It gets an id, a
 * display name and a ConditionType, then a Python-style evaluation expression whose ${name}
 * placeholders refer to the template's variables. It also gets an HTML description with worked
 * receipts, the typed variables themselves, and static and live text pieces that read as one
 * sentence. Every finished template passes through addTemplate into one shared map, which throws
 * on a repeated id, so a clash stops class initialization. Callers only read that map, through
 * getTemplate.
 */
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
 * Holds only static state and cannot be instantiated. The final modifier and the throwing private
 * constructor leave getTemplate as the only public entry point. All registration happens inside
 * the class's own initialization.
 */
public final class ConditionTemplateCommon {
    /**
     * Used only by addTemplate. It logs the stored template and the incoming template just before
     * a duplicate id aborts initialization.
     */
    private static final Logger log = LoggerFactory.getLogger(ConditionTemplateCommon.class);

    /**
     * Placeholder names for the lower and upper bound of a receipt-total range, read against
     * check['sumb'] by templates 120 and 121. Templates 1000 to 1003 reuse the same two names as
     * bounds on product sums. Within a template each name must match in three places: the ${...}
     * in the expression, the addVariable id and the addLiveTextItem id. Changing the string value
     * therefore changes it for every template that uses it.
     */
    private static String MIN_CHECK_SUM_ID = "minCheckSum";
    /**
     * Upper counterpart of MIN_CHECK_SUM_ID. Only the range templates use it; single-bound
     * templates such as 121 declare just the minimum.
     */
    private static String MAX_CHECK_SUM_ID = "maxCheckSum";

    /**
     * Bounds compared with object['price'], the price of the position being evaluated, in
     * templates 122 and 123. Both of those templates also carry the POSITION tag.
     */
    private static String MIN_PRODUCT_PRICE_ID = "minProductPrice";
    private static String MAX_PRODUCT_PRICE_ID = "maxProductPrice";

    /**
     * Placeholder for product options. Every expression that uses it wraps it in square brackets,
     * so whatever the variable expands to ends up inside a list literal handed to the cf option
     * functions.
     */
    private static String PRODUCT_OPTIONS_ID = "productOptions";
    /**
     * Threshold for quantities. Templates 145 to 148 and 1007 compare it with >=, template 157
     * with <=, and template 159 uses it as the divisor of %. It is declared DOUBLE everywhere it
     * appears, so fractional weights such as 6.67 kg can be compared against it.
     */
    private static String PRODUCT_COUNT_ID = "productCount";
    /**
     * Placeholder for one product code. Templates 124 and 1000 wrap it in brackets and pass a
     * one-element list to inventSumInCheckByCode. Templates 141 and 145 pass it bare. The same
     * STRING variable therefore reaches the cf functions in two shapes depending on the template.
     */
    private static String PRODUCT_CODE_ID = "productCode";
    /**
     * Day-of-month placeholder used only by template 1011. It is compared with the day of the
     * check's opening timestamp.
     */
    private static String MONTH_DAY_ID = "monthDay";

    /**
     * Coupon number placeholder. It is a STRING prefix in template 128 and a MULTI_STRING list in
     * template 129, so the same name carries a single value in one template and a list in the
     * other.
     */
    private static String COUPON_NUMBER_ID = "couponNumber";
    /**
     * Card group placeholder, inserted inside brackets by templates 132, 158 and 1009. There it
     * becomes the list that the card's idcardgroup is tested against with in, not in, or not ...
     * in.
     */
    private static String CARD_GROUPS_ID = "cardGroups";
    /**
     * Prefix handed to startswith on the card number in template 131.
     */
    private static String CARD_NUMBER_ID = "cardNumber";

    /**
     * Client option placeholder shared by templates 137 and 138. Their expressions are identical;
     * they differ only in whether the variable is a STRING or a MULTI_STRING.
     */
    private static String CLIENT_OPTIONS = "clientOptions";

    /**
     * Number of days before the birthday. Template 140 uses it twice in one expression, once under
     * abs and once under -abs.
     */
    private static String DAYS_BEFORE_BIRTH_ID = "daysBeforeBirth";
    private static String DAYS_AFTER_BIRTH_ID = "daysAfterBirth";

    /**
     * Range bounds applied to card['card']['cardsum'] in templates 133 and 134 and to
     * card['bonusbalance'] in template 135. Template 136 uses BONUS_BALANCE for its single bound
     * instead of BALANCE_START_ID.
     */
    private static String BALANCE_START_ID = "balanceStart";
    private static String BALANCE_END_ID = "balanceEnd";

    /**
     * Catalog placeholder. Each expression that uses it writes [u'${productCatalog}']: one quoted
     * string inside a list. The group and option placeholders, by contrast, are inserted unquoted
     * between brackets.
     */
    private static String PRODUCT_CATALOG_ID = "productCatalog";

    /**
     * Lower bound on card['bonusbalance'], used only by template 136. Because it is a separate
     * name, 136 and 135 do not share a variable id even though both read the same field.
     */
    private static String BONUS_BALANCE = "bonusBalance";

    /**
     * Barcode placeholder passed to inventQuantInCheckByBcode by template 1007.
     */
    private static String PRODUCT_BARCODE_ID = "productBarcode";
    /**
     * Minimum product sum compared with >= against the result of the cf.inventSum functions in
     * templates 124 to 127.
     */
    private static String PRODUCTS_SUM_ID = "productsSum";
    /**
     * Product group placeholder placed between brackets. It feeds the group-based sum and quantity
     * functions and the excluded-sum subtraction in template 149.
     */
    private static String PRODUCT_GROUP_ID = "productGroup";
    /**
     * Placeholder for the code list iterated by template 1006. The string value is used as it
     * stands in the expression, the variable and the live text.
     */
    private static String PRODUCT_LIST_ID = "productListGroup";

    /**
     * Threshold for templates 149 and 150. It is compared with a strict > against the receipt
     * total minus an excluded sum.
     */
    private static String CHECK_SUM_ID = "checkSum";
    /**
     * Count and price placeholders for template 1043. Their names differ from PRODUCT_COUNT_ID, so
     * 1043's count variable has its own id, separate from the quantity templates.
     */
    private static String COUNT_PRODUCT = "count";
    private static String PRICE_PRODUCT = "price";

    /**
     * Shelf-life limit for template 151, declared with VariableType.TIME_LIMIT. The template's
     * description says the compared amount is minutes remaining.
     */
    private static String TIME_LIMIT_ID = "timeLimit";

    /**
     * HTML fragments appended to the descriptions. Line breaks in descriptions are always written
     * as TAG_BR, even inside the preformatted receipt tables.
     */
    private static String TAG_BR = "<br/>";
    /**
     * Wrap the aligned receipt tables and value lists, because preformatted HTML keeps the column
     * spacing that the padded strings rely on.
     */
    private static String TAG_PRE_OPEN = "<pre>";
    private static String TAG_PRE_CLOSE = "</pre>";

    /**
     * Russian heading meaning "For example:" that starts the worked-example part of many
     * descriptions. Some templates write "Например" directly instead of using it.
     */
    private static String EXAMPLE = "Например:";

    /**
     * Registry of every built template, keyed by its string id. Only addTemplate writes to it, and
     * only during class initialization; getTemplate reads it afterwards. Ids are numeric strings
     * such as "120" or "1043", so lookups must use exactly that string form.
     */
    private static Map<String, ConditionTemplate> TEMPLATES = new HashMap<String, ConditionTemplate>();

    static {
        // Runs after the field initializers above because Java executes static initializers in
        // textual order. If this block moved above those declarations, the id strings would still
        // be null when the expressions are concatenated, producing ${null}, and TEMPLATES would be
        // null when addTemplate first touches it.
        initBasic();
        // Runs second, so its ids land in the same map as those from initBasic. Any clash between
        // the two sets throws during class initialization, and the JVM then treats the class as
        // failed for every later use.
        initMain();
    }

    /**
     * Registers templates 120 to 159 in id order. Every block repeats the same steps. getInstance
     * starts a fresh builder; then the expression and description are set and the variables
     * declared. The display sentence is built from static and live text, and build() produces the
     * template for addTemplate.
     */
    private static void initBasic() {
        // *********************************************************************
        // Основные условия
        // *********************************************************************

        // Основные условия на суммы
        String templateName = "Сумма покупки в указанном диапазоне";
        // getInstance takes the id, the display name and the ConditionType (COMMON, COUPON or
        // CARD). A new builder is obtained for each template, so settings from the previous
        // template are not carried over through the builder.
        ConditionTemplateBuilder builder = ConditionTemplateBuilder.getInstance(
                "120",
                templateName,
                ConditionType.COMMON
        );
        // Each template in this method and in initMain is registered with withActive(true).
        builder.withActive(true);
        // Chained comparison, read as min <= check['sumb'] and check['sumb'] <= max, so both
        // bounds are inclusive. With bounds 500 and 1000, totals of 500.00 and 1000.00 satisfy it,
        // while 499.99 and 1000.01 do not. Each ${name} here must match an id given to addVariable
        // further down.
        builder.withExpression("${" + MIN_CHECK_SUM_ID + "} <= " + "check['sumb'] <= ${" + MAX_CHECK_SUM_ID + "}");
        // The description is built in a StringBuilder so that each receipt row can be appended
        // with its own TAG_BR. The text is HTML mixing italic, bold, list and preformatted markup.
        StringBuilder description = new StringBuilder();
        description
                .append("Сумма всей покупки (итоговая сумма чека) должна быть")
                .append(" больше или равна одному значению и одновременно меньше или равна другому.")
                .append(TAG_BR)
        ;
        description.append(EXAMPLE).append(TAG_BR);
        description
                .append("<i>Сумма покупки должна быть больше '500' руб и меньше '1000' руб</i>")
                .append(TAG_BR)
        ;
        description.append("В таком случае если сумма покупки:");
        // The example totals below sit inside a preformatted block, so the spaces before each
        // amount keep the decimal points aligned.
        description.append(TAG_PRE_OPEN);
        description.append("сумма покупки:   67,40   -   условие НЕ сработает").append(TAG_BR);
        description.append("сумма покупки:  499,99   -   условие НЕ сработает").append(TAG_BR);
        description.append("сумма покупки:  500,00   -   условие сработает").append(TAG_BR);
        description.append("сумма покупки:  999,99   -   условие сработает").append(TAG_BR);
        description.append("сумма покупки: 1000,00   -   условие НЕ сработает");
        description.append(TAG_PRE_CLOSE).append(TAG_BR);
        description
                .append("При использование условия в начислении бонусов используется сумма чека с учетом скидок.")
        ;

        // toString takes a snapshot. Anything appended to the StringBuilder after this call would
        // not reach the template, so the description must be complete before withDescription.
        builder.withDescription(description.toString());

        // addVariable takes the id used in the expression, a TemplateVariable carrying the value
        // type, and a label. DOUBLE is used because the bound is a money amount such as 499.99.
        builder.addVariable(
                MIN_CHECK_SUM_ID,
                new TemplateVariable(VariableType.DOUBLE),
                "минимальная сумма"
        );
        builder.addVariable(
                MAX_CHECK_SUM_ID,
                new TemplateVariable(VariableType.DOUBLE),
                "максимальная сумма"
        );

        // Static text and live items are added in the reading order of the displayed sentence,
        // "Сумма покупки должна быть больше [min] и меньше [max]". Each live item names a variable
        // id declared above.
        builder.addStaticText("Сумма покупки должна быть больше");
        builder.addLiveTextItem(MIN_CHECK_SUM_ID);
        builder.addStaticText("и меньше");
        builder.addLiveTextItem(MAX_CHECK_SUM_ID);

        // build() produces the finished template, and addTemplate stores it under id "120". A
        // second template with the same id would throw at this point.
        addTemplate(builder.build());

        // The locals templateName, builder and description are reassigned rather than redeclared.
        // Every block must therefore call getInstance and create a new StringBuilder before use,
        // as this one does.
        templateName = "Сумма покупки больше указанного значения";
        builder= ConditionTemplateBuilder.getInstance(
                "121",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // Single inclusive lower bound: check['sumb'] >= min. With min 500, a total of 500.00
        // passes and 499.99 fails. No upper bound is checked, so 8445.00 passes too.
        builder.withExpression("check['sumb'] >= ${" + MIN_CHECK_SUM_ID + "}");
        // A new StringBuilder is needed here. Appending to the previous one would place template
        // 120's whole description in front of this one's text.
        description = new StringBuilder();
        description
                .append("Сумма всей покупки (итоговая сумма чека) должна быть больше или равна заданного значения.")
                .append(TAG_BR)
        ;
        description.append(EXAMPLE).append(TAG_BR);
        description
                .append("<i>Сумма покупки должна быть больше '500' руб</i>")
                .append(TAG_BR)
        ;
        description.append("В таком случае если сумма покупки:");
        description.append(TAG_PRE_OPEN);
        description.append("сумма покупки:   67,40   -   условие НЕ сработает").append(TAG_BR);
        description.append("сумма покупки:  499,99   -   условие НЕ сработает").append(TAG_BR);
        description.append("сумма покупки:  500,00   -   условие сработает").append(TAG_BR);
        description.append("сумма покупки: 1611,80   -   условие сработает").append(TAG_BR);
        description.append("сумма покупки: 8445,00   -   условие сработает");
        description.append(TAG_PRE_CLOSE).append(TAG_BR);
        description
                .append("При использование условия в начислении бонусов используется сумма чека с учетом скидок.")
        ;
        builder.withDescription(description.toString());
        builder.addVariable(
                MIN_CHECK_SUM_ID,
                new TemplateVariable(VariableType.DOUBLE),
                "минимальная сумма"
        );

        builder.addStaticText("Сумма покупки должна быть больше");
        builder.addLiveTextItem(MIN_CHECK_SUM_ID);

        addTemplate(builder.build());

        // Цена товара в позиции
        templateName = "Цена товара в позиции в указанном диапазоне";
        builder= ConditionTemplateBuilder.getInstance(
                "122",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // object['price'] is the price of the single position being evaluated, not a receipt
        // total. With bounds 50 and 100, prices of 50.00 and 100.00 both pass through the
        // inclusive chain, while 49.99 and 100.01 fail, as the sample table shows.
        builder.withExpression(
                "${" + MIN_PRODUCT_PRICE_ID + "} <= object['price'] <= ${" + MAX_PRODUCT_PRICE_ID + "}"
        );
        // Adds the ConditionTags.POSITION tag right after the expression. Template 123 does the
        // same here, while 1004 and 1005 add the same tag after their display text.
        builder.addTags(ConditionTags.POSITION);
        description = new StringBuilder();
        description
                .append("Цена товара в позиции должна быть больше заданного значения и одновременно меньше другого.")
                .append(TAG_BR)
        ;
        description.append(EXAMPLE).append(TAG_BR);
        description
                .append("<i>Цена товара в позиции должна быть больше или равна '50' руб и меньше или равна '100' руб.</i>")
                .append(TAG_BR)
                .append(TAG_BR)
        ;
        description.append("В таком случае если на примере чека:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Название   Цена").append(TAG_BR);
        description.append("1   хлеб        49.99   -   условие НЕ сработает").append(TAG_BR);
        description.append("2   молоко      50.00   -   условие сработает").append(TAG_BR);
        description.append("3   йогурт      99.99   -   условие сработает").append(TAG_BR);
        description.append("4   сыр        100.00   -   условие сработает").append(TAG_BR);
        description.append("5   колбаса    100.01   -   условие НЕ сработает");
        description.append(TAG_PRE_CLOSE);
        // Unlike 120 and 121, this description ends with the closing pre tag and no trailing note.
        builder.withDescription(description.toString());
        builder.addVariable(
                MIN_PRODUCT_PRICE_ID,
                new TemplateVariable(VariableType.DOUBLE),
                "минимальная сумма"
        );
        builder.addVariable(
                MAX_PRODUCT_PRICE_ID,
                new TemplateVariable(VariableType.DOUBLE),
                "максимальная сумма"
        );

        builder.addStaticText("Цена товара в позиции от");
        builder.addLiveTextItem(MIN_PRODUCT_PRICE_ID);
        builder.addStaticText("руб. до");
        builder.addLiveTextItem(MAX_PRODUCT_PRICE_ID);
        builder.addStaticText("руб.");

        addTemplate(builder.build());

        templateName = "Цена товара в позиции больше указанного значения";
        builder= ConditionTemplateBuilder.getInstance(
                "123",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // Lower bound only, on the position price. A position at 50.00 passes, 49.99 fails, and
        // any higher price such as 270.00 passes.
        builder.withExpression("object['price'] >= ${" + MIN_PRODUCT_PRICE_ID + "}");
        builder.addTags(ConditionTags.POSITION);
        description = new StringBuilder();
        description
                .append("Цена товара в позиции должна быть больше или равна заданного значения.")
                .append(TAG_BR)
        ;
        description.append(EXAMPLE).append(TAG_BR);
        description
                .append("<i>Цена товара в позиции должна быть больше или равна '50' руб.</i>")
                .append(TAG_BR)
                .append(TAG_BR)
        ;
        description.append("В таком случае если на примере чека:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Название   Цена").append(TAG_BR);
        description.append("1   молоко      20.00   -   условие НЕ сработает").append(TAG_BR);
        description.append("2   хлеб        49.99   -   условие НЕ сработает").append(TAG_BR);
        description.append("3   молоко      50.00   -   условие сработает").append(TAG_BR);
        description.append("4   сыр         95.50   -   условие сработает").append(TAG_BR);
        description.append("5   колбаса    270.00   -   условие сработает");
        description.append(TAG_PRE_CLOSE);
        builder.withDescription(description.toString());
        builder.addVariable(
                MIN_PRODUCT_PRICE_ID,
                new TemplateVariable(VariableType.DOUBLE),
                "минимальная сумма"
        );

        builder.addStaticText("Цена товара в позиции должна быть больше или равна");
        builder.addLiveTextItem(MIN_PRODUCT_PRICE_ID);

        addTemplate(builder.build());


        // *********************************************************************
        // Условие на коды товаров
        // *********************************************************************

        // Суммы товаров, пример условия с одним кодом.
        templateName = "Сумма товаров с кодом больше указанного значения";
        builder= ConditionTemplateBuilder.getInstance(
                "124",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // The product code is wrapped in brackets, so inventSumInCheckByCode receives a
        // one-element list. Its result, compared inclusively, must be at least the entered sum:
        // 200.00 passes and 199.99 does not.
        builder.withExpression(
                "cf.inventSumInCheckByCode([${" + PRODUCT_CODE_ID + "}]) >= ${" + PRODUCTS_SUM_ID + "}"
        );
        description = new StringBuilder();
        description
                .append("Общая сумма всех товаров с указанным кодом должна быть больше или равна указаному значению.")
                .append(TAG_BR)
        ;
        description.append(EXAMPLE).append(TAG_BR);
        description
                .append("<i>Сумма товаров с кодом '111' должна быть больше '200'</i>")
                .append(TAG_BR)
        ;

        description.append("В таком случае если на примере чека:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Код   Кол-во   Цена    Стоимость").append(TAG_BR);
        description.append("1   222   1        20.00   20.00").append(TAG_BR).append("<b>");
        description.append("2   111   2        30.00   60.00").append("</b>").append(TAG_BR).append("<b>");
        description.append("3   111   1        30.00   30.00").append("</b>").append(TAG_BR);
        description.append("4   333   2        40.00   80.00").append(TAG_BR).append("<b>");
        description.append("5   111   3        30.00   90.00").append("</b>");
        description.append(TAG_PRE_CLOSE);
        // The 180.00 in this sentence is the total of the bold rows with code 111: 60.00 + 30.00 +
        // 90.00. It falls below the threshold of 200, so the sample receipt fails.
        description.append("условие НЕ сработает, т.к. сумма товаров '111' равна <i>180.00</i>, что меньше <i>200</i>").append(TAG_BR).append(TAG_BR);

        description.append("Или пример суммы товаров:");
        description.append(TAG_PRE_OPEN);
        description.append("сумма товаров:  199,99   -   условие НЕ сработает").append(TAG_BR);
        description.append("сумма товаров:  200,00   -   условие сработает").append(TAG_BR);
        description.append("сумма товаров:  200,01   -   условие сработает");
        description.append(TAG_PRE_CLOSE).append(TAG_BR);

        description.append("<i>Учитывается количество товаров, входящих в набор<i>");

        builder.withDescription(description.toString());

        // The code is a STRING variable even though codes in the examples are digits, so the value
        // keeps any leading zeros or letters as typed.
        builder.addVariable(
                PRODUCT_CODE_ID,
                new TemplateVariable(VariableType.STRING),
                "код товара"
        );
        builder.addVariable(
                PRODUCTS_SUM_ID,
                new TemplateVariable(VariableType.DOUBLE),
                "минимальная сумма товаров"
        );

        builder.addStaticText("Сумма товаров с кодом");
        builder.addLiveTextItem(PRODUCT_CODE_ID);
        builder.addStaticText("должна быть больше");
        builder.addLiveTextItem(PRODUCTS_SUM_ID);

        addTemplate(builder.build());


        // *********************************************************************
        // Условие на суммы товаров из каталога
        // *********************************************************************

        // Суммы товаров, пример условия со списком кодов.
        templateName = "Сумма товаров из списка больше указанного значения";
        builder= ConditionTemplateBuilder.getInstance(
                "125",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // The catalog value sits inside u'...', so the whole entry reaches
        // inventSumInCheckByCatalog as one string inside a one-element list, with False as the
        // second argument. The sum is then compared inclusively with the entered minimum.
        builder.withExpression(
                "cf.inventSumInCheckByCatalog([u'${" + PRODUCT_CATALOG_ID + "}'],False) >= ${" + PRODUCTS_SUM_ID + "}"
        );
        description = new StringBuilder();
        description
                .append("Общая сумма всех товаров из указанного списка должна быть больше или равна указаному значению.")
                .append(TAG_BR)
        ;
        description.append(EXAMPLE).append(TAG_BR);
        description
                .append("<i>Сумма товаров из списка 'акционные' должна быть больше '500'</i>")
                .append(TAG_BR)
        ;
        description.append("В список 'акционные' входят:").append(TAG_BR);

        description.append("<ul>");
        description.append("<li>111</li>");
        description.append("<li>222</li>");
        description.append("<li>333</li>");
        description.append("</ul>");

        description.append("Пример чека 1:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Код   Стоимость").append(TAG_BR);
        description.append("1   666    20.00   ").append(TAG_BR);
        description.append("2   999   450.00   ").append(TAG_BR).append("<b>");
        description.append("3   222   410.00   ").append(TAG_BR).append("</b>");
        description.append("4   555   720.00   ").append(TAG_BR).append("<b>");
        description.append("5   111    50.00   ").append("</b>");
        description.append(TAG_PRE_CLOSE);
        // Of the five rows only 222 and 111 belong to the sample list, giving 410.00 + 50.00 =
        // 460.00. That is short of 500, so the receipt fails.
        description.append("Условие НЕ сработает, т.к. общая стоимость товаров '222' и '111' равна <i>460.00</i>, что меньше <i>500</i>.").append(TAG_BR).append(TAG_BR);

        description.append("В таком случае если сумма товаров:");
        description.append(TAG_PRE_OPEN);
        description.append("сумма товаров:   67,40   -   условие НЕ сработает").append(TAG_BR);
        description.append("сумма товаров:  499,99   -   условие НЕ сработает").append(TAG_BR);
        description.append("сумма товаров:  500,00   -   условие сработает").append(TAG_BR);
        description.append("сумма товаров: 1611,80   -   условие сработает").append(TAG_BR);
        description.append("сумма товаров: 8445,00   -   условие сработает");
        description.append(TAG_PRE_CLOSE);

        builder.withDescription(description.toString());

        // PRODUCT_LIST variable built with a second string argument, "укажите коды..." ("enter
        // codes..."). Other variables here use the one-argument constructor.
        builder.addVariable(
                PRODUCT_CATALOG_ID,
                new TemplateVariable(VariableType.PRODUCT_LIST, "укажите коды..."),
                "список кодов товаров"
        );
        builder.addVariable(
                PRODUCTS_SUM_ID,
                new TemplateVariable(VariableType.DOUBLE),
                "минимальная сумма товаров"
        );

        builder.addStaticText("Сумма товаров из списка");
        builder.addLiveTextItem(PRODUCT_CATALOG_ID);
        builder.addStaticText("должна быть больше");
        builder.addLiveTextItem(PRODUCTS_SUM_ID);

        addTemplate(builder.build());


        // *********************************************************************
        // Условие на суммы из групп
        // *********************************************************************

        // Суммы товаров, пример условия с данными из групп.
        templateName = "Сумма товаров из группы больше указанного значения";
        builder= ConditionTemplateBuilder.getInstance(
                "126",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // Group ids are inserted unquoted between brackets, so they become list elements, and a
        // product in any listed group counts toward the sum. The second argument is False, as in
        // the catalog form.
        builder.withExpression(
                "cf.inventSumInCheckByGroup([${" + PRODUCT_GROUP_ID + "}],False) >= ${" + PRODUCTS_SUM_ID + "}"
        );
        description = new StringBuilder();
        description
                .append("Общая сумма всех товаров из любой из указанных групп должна быть больше или равна указаному значению.")
                .append(TAG_BR)
        ;
        description.append(EXAMPLE).append(TAG_BR);
        description
                .append("<i>Сумма товаров из групп 'мониторы,клавиатуры,принтеры' должна быть больше '10000'</i>")
                .append(TAG_BR)
        ;
        description.append("В таком случае если на примере чека:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Название     Стоимость").append(TAG_BR).append("<b>");
        description.append("1   Монитор      9000.00  ").append(TAG_BR);
        description.append("2   Клавиатура    800.00  ").append(TAG_BR).append("</b>");
        description.append("3   Мышка         330.00  ").append(TAG_BR).append("<b>");
        description.append("4   Клавиатура    800.00  ").append(TAG_BR).append("</b>");
        description.append("5   Роутер       1500.00  ");
        description.append(TAG_PRE_CLOSE);

        // The monitor at 9000.00 plus two keyboards at 800.00 each give 10600.00. That is at least
        // 10000, so this receipt passes, while the mouse and router are not counted.
        description.append("Условие сработает, т.к. стоимость монитора и двух клавиатур равна <i>10 600.00</i>, что больше <i>10 000</i>").append(TAG_BR).append(TAG_BR);

        description.append("Или пример суммы товаров:");
        description.append(TAG_PRE_OPEN);
        description.append("сумма товаров:  1532,40   -   условие НЕ сработает").append(TAG_BR);

        description.append("сумма товаров:  9999,99   -   условие НЕ сработает").append(TAG_BR);
        description.append("сумма товаров: 10000,00   -   условие сработает").append(TAG_BR);
        description.append("сумма товаров: 10000,01   -   условие сработает").append(TAG_BR);

        description.append("сумма товаров: 32500,00   -   условие сработает");
        description.append(TAG_PRE_CLOSE);

        builder.withDescription(description.toString());

        // PRODUCT_GROUPS type whose label reads "list of product group ids". The values inserted
        // into the expression are therefore group identifiers, not names.
        builder.addVariable(
                PRODUCT_GROUP_ID,
                new TemplateVariable(VariableType.PRODUCT_GROUPS, "выберите группы..."),
                "список идентификаторов групп товаров"
        );
        builder.addVariable(
                PRODUCTS_SUM_ID,
                new TemplateVariable(VariableType.DOUBLE),
                "минимальная сумма товаров"
        );

        builder.addStaticText("Сумма товаров из групп");
        builder.addLiveTextItem(PRODUCT_GROUP_ID);
        builder.addStaticText("должна быть больше");
        builder.addLiveTextItem(PRODUCTS_SUM_ID);

        addTemplate(builder.build());

        // *********************************************************************
        // Параметры
        // *********************************************************************

        templateName = "Сумма товаров с признаком больше указанного значения";
        builder= ConditionTemplateBuilder.getInstance(
                "127",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // Same shape as the group sum, but through inventSumInCheckByOption, which also gets the
        // bracketed list and False. A product needs only one of the listed options to be counted.
        builder.withExpression(
                "cf.inventSumInCheckByOption([${" + PRODUCT_OPTIONS_ID + "}],False) >= ${" + PRODUCTS_SUM_ID + "}"
        );
        description = new StringBuilder();
        description
                .append("Общая сумма всех товаров с любым из указанных признаков должна быть больше или равна указаному значению.")
                .append(TAG_BR)
        ;
        description
                .append(" Признаки товара можно настроить в 'Товаре' в поле 'Дополнительная информация'(extendedOptions).")
                .append(TAG_BR)
        ;
        description.append(EXAMPLE).append(TAG_BR);
        description
                .append("<i>Сумма товаров с любым из признаков 'приз1,gh05' должна быть больше '400'</i>")
                .append(TAG_BR)
        ;

        description.append("В таком случае если на примере чека:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Название   Признаки     Стоимость").append(TAG_BR).append("<b>");
        description.append("1   товар1     gh05,M0LK    250.00").append(TAG_BR);
        description.append("2   товар2     приз1         80.00").append(TAG_BR).append("</b>");
        description.append("3   товар3     -            100.00 ").append(TAG_BR);
        description.append("4   товар4     R022M,R023    50.00");
        description.append(TAG_PRE_CLOSE);

        // Товар1 carries gh05 and товар2 carries приз1, so 250.00 + 80.00 = 330.00 is counted.
        // That is under 400, so the sample fails; товар4's R022M matches neither listed option.
        description.append("условие НЕ сработает, т.к. стоимость товара1 и товара2 равна <i>330.00</i>, что меньше <i>400</i>").append(TAG_BR).append(TAG_BR);

        description.append("Или пример суммы товаров:");
        description.append(TAG_PRE_OPEN);
        description.append("сумма товаров:  399,99   -   условие НЕ сработает").append(TAG_BR);
        description.append("сумма товаров:  400,00   -   условие сработает").append(TAG_BR);
        description.append("сумма товаров:  400,01   -   условие сработает");

        description.append(TAG_PRE_CLOSE);

        builder.withDescription(description.toString());

        // PRODUCT_OPTIONS variable. The description tells users that product options are set in
        // the product's extended information field.
        builder.addVariable(
                PRODUCT_OPTIONS_ID,
                new TemplateVariable(VariableType.PRODUCT_OPTIONS, "укажите признаки..."),
                "признаки товара"
        );
        builder.addVariable(
                PRODUCTS_SUM_ID,
                new TemplateVariable(VariableType.DOUBLE),
                "минимальная сумма товаров"
        );

        builder.addStaticText("Сумма товаров с любым из признаков");
        builder.addLiveTextItem(PRODUCT_OPTIONS_ID);
        builder.addStaticText("должна быть больше");
        builder.addLiveTextItem(PRODUCTS_SUM_ID);

        addTemplate(builder.build());


        // *********************************************************************
        // Условие на купоны
        // *********************************************************************

        // В купоне
        templateName = "Маска купона должна начинаться с указанного значения";
        // Registered as ConditionType.COUPON. Matching is done by cf.couponNumberStartsWith, which
        // receives the bare placeholder rather than a list.
        builder= ConditionTemplateBuilder.getInstance(
                "128",
                templateName,
                ConditionType.COUPON
        );
        builder.withActive(true);
        // Prefix test on the coupon number: a listed value of 1111 matches 11112783745. Entering a
        // full number such as 1122334455 also matches the coupon with exactly that number.
        builder.withExpression(
                "cf.couponNumberStartsWith(${" + COUPON_NUMBER_ID + "})"
        );
        description = new StringBuilder();
        description.append("В чеке должен быть купон, маска которого должна начинаться с заданного значения.").append(TAG_BR);
        description.append(EXAMPLE).append(TAG_BR);
        description.append("<i>Маска купона должна начинаться с '1111'</i>").append(TAG_BR);
        description.append("Пример чека:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Название   Код    Кол-во").append(TAG_BR);
        description.append("1   товар1     111    1шт   ").append(TAG_BR);
        description.append("2   товар2     222    1л    ").append(TAG_BR);
        description.append("--------").append(TAG_BR);
        description.append("применен купон с маской: <b>1111</b>2783745   1 шт");
        description.append(TAG_PRE_CLOSE);
        description.append("условие сработает.").append(TAG_BR).append(TAG_BR);
        description.append("В качестве значения так же можно указывать полную маску купона.").append(TAG_BR);
        description.append("<i>Маска купона должна начинаться с '1122334455'</i>");
        description.append(TAG_PRE_OPEN);
        description.append("#   Название   Код    Кол-во").append(TAG_BR);
        description.append("1   товар1     111    1шт   ").append(TAG_BR);
        description.append("2   товар2     222    1л    ").append(TAG_BR);
        description.append("--------").append(TAG_BR);
        description.append("применен купон с маской: <b>1122334455</b>   1 шт");
        description.append(TAG_PRE_CLOSE);
        description.append("условие сработает.").append(TAG_BR);

        builder.withDescription(description.toString());

        builder.addVariable(
                COUPON_NUMBER_ID,
                new TemplateVariable(VariableType.STRING),
                "маска купона"
        );
        builder.addStaticText("Маска купона должна начинаться c");
        builder.addLiveTextItem(COUPON_NUMBER_ID);

        addTemplate(builder.build());

        // В купоне
        templateName = "Маска купона из указанного списка";
        builder= ConditionTemplateBuilder.getInstance(
                "129",
                templateName,
                ConditionType.COUPON
        );
        builder.withActive(true);
        // Exact membership test: coupon['number'] must equal one of the listed values. With
        // 1234567890 in the list, the coupon 12345678901 fails, because one extra character makes
        // it unequal. That is the difference from the prefix test of template 128.
        builder.withExpression(
                "coupon['number'] in [${" + COUPON_NUMBER_ID + "}]"
        );
        description = new StringBuilder();
        description.append("В чеке должен присутствовать купон с любой маской из указанного списка.");
        description.append(" В списке можно указать одну или несколько масок.");
        description.append(" В списке нужно указывать полную маску купона.").append(TAG_BR);
        description.append(EXAMPLE).append(TAG_BR);
        description.append("<i>В чеке должен присутствовать купон с любой маской из списка '1234567890, 0987654321'</i>");
        description.append(TAG_BR).append("Примеры чеков:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Название   Код   Кол-во").append(TAG_BR);
        description.append("1   товар1     111   1шт   ").append(TAG_BR);
        description.append("3   товар2     222   1л    ").append(TAG_BR);
        description.append("--------").append(TAG_BR);
        description.append("применен купон с маской: <b>1234567890</b>   1 шт");
        description.append(TAG_PRE_CLOSE);
        description.append("условие сработает.").append(TAG_BR);
        description.append(TAG_PRE_OPEN);
        description.append("#   Название   Код   Кол-во").append(TAG_BR);
        description.append("1   товар1     111   1шт   ").append(TAG_BR);
        description.append("3   товар2     222   1л    ").append(TAG_BR);
        description.append("--------").append(TAG_BR);
        description.append("применен купон с маской: 12345678901   1 шт");
        description.append(TAG_PRE_CLOSE);
        // The failing example depends on whole-string equality; a startswith test would have
        // accepted it.
        description.append("условие НЕ сработает, т.к. маска купона в чеке на 1 символ длиннее").append(TAG_BR);
        description.append(TAG_PRE_OPEN);
        description.append("#   Название   Код   Кол-во").append(TAG_BR);
        description.append("1   товар1     111   1шт   ").append(TAG_BR);
        description.append("3   товар2     222   1л    ").append(TAG_BR);
        description.append("--------").append(TAG_BR);
        description.append("применен купон с маской: 1122334455   1 шт");
        description.append(TAG_PRE_CLOSE);
        description.append("условие НЕ сработает, т.к. маска купона в чеке не присутствует в указанном списке");

        builder.withDescription(description.toString());

        // MULTI_STRING so the brackets around the placeholder receive several numbers separated as
        // entered. A single number also works, giving a one-element list.
        builder.addVariable(
                COUPON_NUMBER_ID,
                new TemplateVariable(VariableType.MULTI_STRING, "укажите маски..."),
                "список масок купонов"
        );
        builder.addStaticText("В чеке должен присутствовать купон с любой маской из списка");
        builder.addLiveTextItem(COUPON_NUMBER_ID);

        addTemplate(builder.build());

        // *********************************************************************
        // Условие на карты
        // *********************************************************************

        // В чеке присутствует карта
        templateName = "В чеке применена любая карта";
        // CARD type template that declares no variables and has a single static sentence as its
        // display text.
        builder= ConditionTemplateBuilder.getInstance(
                "130",
                templateName,
                ConditionType.CARD
        );
        builder.withActive(true);
        // The constant True has no placeholders, so this template's expression evaluates true
        // whenever it is evaluated. Nothing from the card is read here.
        builder.withExpression("True");
        description = new StringBuilder();
        description.append("В чеке должна быть применена любая карта");
        builder.withDescription(description.toString());
        builder.addStaticText("В чеке должна быть применена любая карта");
        addTemplate(builder.build());

        // Номер карты
        templateName = "Номер карты начинается с указанного значения";
        builder= ConditionTemplateBuilder.getInstance(
                "131",
                templateName,
                ConditionType.CARD
        );
        builder.withActive(true);
        // startswith on card['card']['number'] is a plain prefix test: 11223344 starts with
        // 112233. A full number such as 4455667788 also matches itself, so entering a complete
        // number narrows the template to that card.
        builder.withExpression("card['card']['number'].startswith(${" + CARD_NUMBER_ID + "})");
        description = new StringBuilder();
        description.append("Номер карты должен начинается с определенного набора символов.").append(TAG_BR);
        description.append(EXAMPLE).append(TAG_BR);
        description.append("<i>Номер карты должен начинается с '112233'</i>").append(TAG_BR);
        description.append("Пример чека 1:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Название   Код   Кол-во").append(TAG_BR);
        description.append("1   товар1     111   1шт   ").append(TAG_BR);
        description.append("3   товар2     222   1л    ").append(TAG_BR);
        description.append("--------").append(TAG_BR);
        description.append("применена карта: <b>112233</b>44");
        description.append(TAG_PRE_CLOSE);
        description.append("Условие сработает, т.к. номер карта '11223344' начинается с '112233'.").append(TAG_BR).append(TAG_BR);
        description.append("Можно указывать полный номер карты, тогда применятся будет конкретно эта карта.").append(TAG_BR);
        description.append("<i>Номер карты должен начинается с '4455667788'</i>").append(TAG_BR);
        description.append("Пример чека 2:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Название   Код   Кол-во").append(TAG_BR);
        description.append("1   товар3     333   1шт   ").append(TAG_BR);
        description.append("3   товар4     444   1л    ").append(TAG_BR);
        description.append("--------").append(TAG_BR);
        description.append("применена карта: <b>4455667788</b>");
        description.append(TAG_PRE_CLOSE);
        description.append("Условие сработает, т.к. номер карта '4455667788' так же начинается с '4455667788'.");

        builder.withDescription(description.toString());

        builder.addVariable(
                CARD_NUMBER_ID,
                new TemplateVariable(VariableType.STRING),
                "номер карты"
        );
        builder.addStaticText("Номер карты должен начинается с");
        builder.addLiveTextItem(CARD_NUMBER_ID);

        addTemplate(builder.build());

        // Карта входит в указанные группы
        templateName = "Карта входит в указанные группы";
        builder= ConditionTemplateBuilder.getInstance(
                "132",
                templateName,
                ConditionType.CARD
        );
        builder.withActive(true);
        // Tests whether the card's idcardgroup is in the entered list, so belonging to any one
        // listed group is enough.
        builder.withExpression(
                "card['card']['cardgroup']['idcardgroup'] in [${" + CARD_GROUPS_ID + "}]"
        );
        description = new StringBuilder();
        description.append("Можно указать одну или несколько групп карт. Если указано несколько групп,")
                .append(" то карта должна входить минимум в одну любую из указанных,")
                .append(" также может входить в несколько, а может во все сразу.").append(TAG_BR)
        ;
        description.append(EXAMPLE).append(TAG_BR);
        description
                .append("<i>Карта должна входить хотя бы в одну из групп 111, 222, 333</i>")
                .append(TAG_BR)
        ;

        description.append("В между группами карты распределены:");
        description.append(TAG_PRE_OPEN);
        description.append("111      222      333   ").append(TAG_BR);
        description.append("444441   555551   666661").append(TAG_BR);
        description.append("444442   555552   666662").append(TAG_BR);
        description.append("444445            666663").append(TAG_BR);
        description.append("                  666664");
        description.append(TAG_PRE_CLOSE);
        description.append("Пример чека 1:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Название   Код   Кол-во").append(TAG_BR);
        description.append("1   товар1     111   1шт   ").append(TAG_BR);
        description.append("3   товар2     222   1л    ").append(TAG_BR);
        description.append("--------").append(TAG_BR);
        description.append("применена карта: 888888");
        description.append(TAG_PRE_CLOSE);
        // In the sample, card 888888 is in none of groups 111, 222 or 333 and fails. Card 555551
        // in group 222, in the next example, passes.
        description.append("Условие НЕ сработает, т.к. карта '888888' не входит ни в '111', ни в '222', ни в '333'.").append(TAG_BR);

        description.append("Пример чека 2:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Название   Код   Кол-во").append(TAG_BR);
        description.append("1   товар3     333   1шт   ").append(TAG_BR);
        description.append("3   товар4     444   1л    ").append(TAG_BR);
        description.append("--------").append(TAG_BR);
        description.append("применена карта: 555551");
        description.append(TAG_PRE_CLOSE);
        description.append("Условие сработает, т.к. карта '555551' входит группу карт '222'.");

        builder.withDescription(description.toString());

        // CARD_GROUPS type, so the list holds group identifiers that the expression compares
        // directly with idcardgroup.
        builder.addVariable(
                CARD_GROUPS_ID,
                new TemplateVariable(VariableType.CARD_GROUPS, "выберите группы..."),
                "список идентификаторов групп карт"
        );
        builder.addStaticText("Карта должна входить хотя бы в одну группу из списка");
        builder.addLiveTextItem(CARD_GROUPS_ID);

        addTemplate(builder.build());

        // Сумма накоплений на карте
        templateName = "Сумма накоплений на карте в указанном диапазоне";
        builder= ConditionTemplateBuilder.getInstance(
                "133",
                templateName,
                ConditionType.CARD
        );
        builder.withActive(true);
        // Inclusive range on card['card']['cardsum']. With bounds 1000 and 3000, both 1000.00 and
        // 3000.00 pass, while 999.99 and 3000.01 fail, matching the description's table.
        builder.withExpression(
                "${" + BALANCE_START_ID + "} <= " + "card['card']['cardsum'] <= ${" + BALANCE_END_ID + "}"
        );
        description = new StringBuilder();
        description
                .append("Сумма накоплений на карте должна быть больше указанного значения и одновременно меньше другого,")
                .append("т.е. оба крайних значения включены в диапазон.")
                .append(TAG_BR)
        ;
        description.append(EXAMPLE).append(TAG_BR);
        description
                .append("<i>Сумма накоплений на карте больше 1000 и меньше 3000</i>")
                .append(TAG_BR)
        ;
        description.append("В таком случае если на карте сумма накоплений:");
        description.append(TAG_PRE_OPEN);
        description.append("сумма накоплений:  850,00   -   условие НЕ сработает").append(TAG_BR);
        description.append("сумма накоплений:  999,99   -   условие НЕ сработает").append(TAG_BR);
        description.append("сумма накоплений: 1000,00   -   условие сработает").append(TAG_BR);
        description.append("сумма накоплений: 2999,99   -   условие сработает").append(TAG_BR);
        description.append("сумма накоплений: 3000,00   -   условие сработает").append(TAG_BR);
        description.append("сумма накоплений: 3000,01   -   условие НЕ сработает");
        description.append(TAG_PRE_CLOSE);

        description
                .append("Значение суммы накоплений хранится в поле карты: 'Сумма' (<i>cardSum</i>)")
                .append(TAG_BR).append(TAG_BR)
        ;
        description.append("Данное условие требует наличие карты в чеке.");

        builder.withDescription(description.toString());

        builder.addVariable(
                BALANCE_START_ID,
                new TemplateVariable(VariableType.DOUBLE),
                "минимальное значение суммы"
        );
        builder.addVariable(
                BALANCE_END_ID,
                new TemplateVariable(VariableType.DOUBLE),
                "максимальное значение суммы"
        );

        builder.addStaticText("Сумма накоплений на карте больше");
        builder.addLiveTextItem(BALANCE_START_ID);
        builder.addStaticText("и меньше");
        builder.addLiveTextItem(BALANCE_END_ID);

        addTemplate(builder.build());

        // Сумма накоплений на карте
        templateName = "Сумма накоплений на карте больше указанного значения";
        builder= ConditionTemplateBuilder.getInstance(
                "134",
                templateName,
                ConditionType.CARD
        );
        builder.withActive(true);
        // Lower bound only on the same cardsum field: 2000.00 passes against 2000 and 1999.99
        // fails.
        builder.withExpression(
                "card['card']['cardsum'] >= ${" + BALANCE_START_ID + "}"
        );
        description = new StringBuilder();
        description
                .append("Сумма накоплений на карте должна быть больше или равно указанному значению.")
                .append(TAG_BR)
        ;
        description.append(EXAMPLE).append(TAG_BR);
        description
                .append("<i>Сумма накоплений на карте больше 2000</i>")
                .append(TAG_BR)
        ;
        description.append("В таком случае если на карте сумма накоплений:");
        description.append(TAG_PRE_OPEN);
        description.append("сумма накоплений:  560,30   -   условие НЕ сработает").append(TAG_BR);
        description.append("сумма накоплений: 1999,99   -   условие НЕ сработает").append(TAG_BR);
        description.append("сумма накоплений: 2000,00   -   условие сработает").append(TAG_BR);
        description.append("сумма накоплений: 2180,15   -   условие сработает").append(TAG_BR);
        description.append("сумма накоплений: 6789,01   -   условие сработает");
        description.append(TAG_PRE_CLOSE);

        description
                .append("Значение суммы накоплений хранится в поле карты: 'Сумма' (<i>cardSum</i>)")
                .append(TAG_BR).append(TAG_BR)
        ;
        description.append("Данное условие требует наличие карты в чеке.");

        builder.withDescription(description.toString());

        builder.addVariable(
                BALANCE_START_ID,
                new TemplateVariable(VariableType.DOUBLE),
                "минимальное значение суммы"
        );
        builder.addStaticText("Сумма накоплений на карте больше");
        builder.addLiveTextItem(BALANCE_START_ID);

        addTemplate(builder.build());

        // *********************************************************************
        // Условие на бонусный баланс на карте
        // *********************************************************************

        // Бонусный баланс на карте
        templateName = "Бонусный баланс на карте в указанном диапазоне";
        builder= ConditionTemplateBuilder.getInstance(
                "135",
                templateName,
                ConditionType.CARD
        );
        builder.withActive(true);
        // Same inclusive range as template 133, but on card['bonusbalance'] rather than the stored
        // cardsum. The description states that the balance is fetched from the bonus server.
        builder.withExpression(
                "${" + BALANCE_START_ID + "} <= " + "card['bonusbalance'] <= ${" + BALANCE_END_ID + "}"
        );
        description = new StringBuilder();
        description
                .append("Бонусный баланс на карте должна быть больше указанного значения и одновременно меньше другого.")
                .append(" При этом оба крайних значения включены в диапазон.")
                .append(TAG_BR)
        ;
        description.append(EXAMPLE).append(TAG_BR);
        description
                .append("<i>Бонусный баланс на карте больше 1000 и меньше 3000</i>")
                .append(TAG_BR)
        ;
        description.append("В таком случае если на карте баланс:");
        description.append(TAG_PRE_OPEN);
        description.append("бонусный баланс:  850,00   -   условие НЕ сработает").append(TAG_BR);
        description.append("бонусный баланс:  999,99   -   условие НЕ сработает").append(TAG_BR);
        description.append("бонусный баланс: 1000,00   -   условие сработает").append(TAG_BR);
        description.append("бонусный баланс: 2999,99   -   условие сработает").append(TAG_BR);
        description.append("бонусный баланс: 3000,00   -   условие сработает").append(TAG_BR);
        description.append("бонусный баланс: 3000,01   -   условие НЕ сработает");
        description.append(TAG_PRE_CLOSE).append(TAG_BR);
        description.append("Значение баланса запрашивается с Бонусного сервера.").append(TAG_BR);
        description.append("Данное условие требует наличие карты в чеке.");

        builder.withDescription(description.toString());

        builder.addVariable(
                BALANCE_START_ID,
                new TemplateVariable(VariableType.DOUBLE),
                "минимальное значение баланса"
        );
        builder.addVariable(
                BALANCE_END_ID,
                new TemplateVariable(VariableType.DOUBLE),
                "максимальное значение баланса"
        );

        builder.addStaticText("Бонусный баланс на карте больше");
        builder.addLiveTextItem(BALANCE_START_ID);
        builder.addStaticText("и меньше");
        builder.addLiveTextItem(BALANCE_END_ID);

        addTemplate(builder.build());

        // Бонусный баланс на карте
        templateName = "Бонусный баланс на карте больше указанного значения";
        builder= ConditionTemplateBuilder.getInstance(
                "136",
                templateName,
                ConditionType.CARD
        );
        builder.withActive(true);
        // Uses BONUS_BALANCE for its bound, so this template's variable id is "bonusBalance"
        // rather than "balanceStart" as in 134. The bound is inclusive: 2000.00 passes against
        // 2000.
        builder.withExpression("card['bonusbalance'] >= ${" + BONUS_BALANCE + "}");
        description = new StringBuilder();
        description
                .append("Бонусный баланс на карте должна быть больше указанного значения.")
                .append(" При этом начальное значение включительно, т.е. 'больше либо равен'.")
                .append(TAG_BR)
        ;
        description.append(EXAMPLE).append(TAG_BR);
        description
                .append("<i>Бонусный баланс на карте больше 2000</i>")
                .append(TAG_BR)
        ;
        description.append("В таком случае если на карте баланс:");
        description.append(TAG_PRE_OPEN);
        description.append("бонусный баланс:  560,30   -   условие НЕ сработает").append(TAG_BR);
        description.append("бонусный баланс: 1999,99   -   условие НЕ сработает").append(TAG_BR);
        description.append("бонусный баланс: 2000,00   -   условие сработает").append(TAG_BR);
        description.append("бонусный баланс: 2180,15   -   условие сработает").append(TAG_BR);
        description.append("бонусный баланс: 6789,01   -   условие сработает");
        description.append(TAG_PRE_CLOSE).append(TAG_BR);
        description.append("Значение баланса запрашивается с Бонусного сервера.").append(TAG_BR);
        description.append("Данное условие требует наличие карты в чеке.");

        builder.withDescription(description.toString());
        builder.withDescription(description.toString());

        // The id matches the ${...} in the expression. The trailing static text adds the unit
        // "баллов" ("points") after the live value.
        builder.addVariable(
                BONUS_BALANCE,
                new TemplateVariable(VariableType.DOUBLE),
                "минимальное значение баланса"
        );

        builder.addStaticText("Бонусный баланс на карте больше");
        builder.addLiveTextItem(BONUS_BALANCE);
        builder.addStaticText("баллов");

        addTemplate(builder.build());

        // *********************************************************************
        // Условие на признаки покупателя
        // *********************************************************************

        templateName = "У покупателя присутствует указанный признак";
        builder= ConditionTemplateBuilder.getInstance(
                "137",
                templateName,
                ConditionType.CARD
        );
        builder.withActive(true);
        // The entered option goes inside brackets as a list. With a STRING variable that list has
        // exactly one element, which is why the description allows only one option.
        builder.withExpression("cf.hasClientOptions([${" + CLIENT_OPTIONS + "}])");
        description = new StringBuilder();
        description
                .append("У покупателя(клиента) должен присутствовать указанный признак.")
                .append(" Можно указывать только один признак.")
                .append(" Признаки покупателя можно настроить в 'Клиенте' в поле 'Признаки'.")
                .append(TAG_BR)
        ;
        description.append(EXAMPLE).append(TAG_BR);
        description
                .append("<i>У покупателя должен присутствовать признак 'Vip5'</i>")
                .append(TAG_BR)
                .append(TAG_BR)
        ;
        description.append("Данное условие требует наличие карты в чеке.");

        builder.withDescription(description.toString());
        builder.addVariable(
                CLIENT_OPTIONS,
                new TemplateVariable(VariableType.STRING),
                "признак (опция) покупателя"
        );
        builder.addStaticText("У покупателя должен присутствовать признак");
        builder.addLiveTextItem(CLIENT_OPTIONS);

        addTemplate(builder.build());

        templateName = "У покупателя присутствует признак из списка";
        builder= ConditionTemplateBuilder.getInstance(
                "138",
                templateName,
                ConditionType.CARD
        );
        builder.withActive(true);
        // Same expression as template 137. Here the variable is MULTI_STRING, so several options
        // land between the brackets, and the description says one present option is enough.
        builder.withExpression("cf.hasClientOptions([${" + CLIENT_OPTIONS + "}])");
        description = new StringBuilder();
        description
                .append("У покупателя(клиента) должен присутствовать хотя бы один признак из указанного списка.")
                .append(" Признаки покупателя можно настроить в 'Клиенте' в поле 'Признаки'.")
                .append(TAG_BR)
        ;
        description.append(EXAMPLE).append(TAG_BR);
        description
                .append("<i>У покупателя должен присутствовать признак 'Vip5'</i>")
                .append(TAG_BR)
                .append(TAG_BR)
        ;
        description.append("Данное условие требует наличие карты в чеке.");

        builder.withDescription(description.toString());
        builder.addVariable(
                CLIENT_OPTIONS,
                new TemplateVariable(VariableType.MULTI_STRING, "укажите признаки..."),
                "признаки покупателя"
        );
        builder.addStaticText("У покупателя должен присутствовать хотя бы один признак из списка");
        builder.addLiveTextItem(CLIENT_OPTIONS);

        addTemplate(builder.build());

        templateName = "В день рожденья покупателя";
        builder= ConditionTemplateBuilder.getInstance(
                "139",
                templateName,
                ConditionType.CARD
        );
        builder.withActive(true);
        // Fixed arguments 0 and 0, and no variables. Template 140 produces exactly this call when
        // its day count is 0, since abs(0) and -abs(0) are both 0.
        builder.withExpression("cf.birthdayDate(0, 0)");
        description = new StringBuilder();
        description
                .append("В день покупки у покупателя(клиента) должен быть день рождения.")
                .append(" День рождения можно заполнить в 'Клиенте' в поле 'День рождения'")
                .append(TAG_BR).append(TAG_BR)
        ;
        description
                .append("В качестве времени покупки используется время открытия чека.")
                .append(TAG_BR).append(TAG_BR)
        ;
        description.append("Данное условие требует наличие карты в чеке.");

        builder.withDescription(description.toString());
        builder.addStaticText("В честь дня рождения покупателя");

        addTemplate(builder.build());

        templateName = "За несколько дней до дня рожденья покупателя";
        builder = ConditionTemplateBuilder.getInstance(
                "140",
                templateName,
                ConditionType.CARD
        );
        builder.withActive(true);
        // abs on both arguments makes the sign of the entered count irrelevant: 3 and -3 both
        // produce cf.birthdayDate(3, -3). The first argument is never negative, and the second is
        // always its negation.
        builder.withExpression(
                "cf.birthdayDate(abs(${" + DAYS_BEFORE_BIRTH_ID + "}), -abs(${" + DAYS_BEFORE_BIRTH_ID + "}))"
        );
        description = new StringBuilder();
        description
                .append("В честь дня рождения покупателя, начиная за несколько дней до дня рождения.")
                .append(" День рождения можно заполнить в 'Клиенте' в поле 'День рождения'")
                .append(TAG_BR)
        ;
        description.append("Например").append(TAG_BR);
        description
                .append("<i>В честь дня рождения покупателя, начиная за 1 дн.</i>")
                .append(TAG_BR)
        ;
        description
                .append("В таком случае, если день рождения покупателя 10 июня, то:")
                .append(TAG_PRE_OPEN)
        ;
        description.append(" 8 июня  -  условие НЕ сработает").append(TAG_BR);
        description.append(" 9 июня  -  условие сработает").append(TAG_BR);
        description.append("10 июня  -  условие НЕ сработает (ДР)").append(TAG_BR);
        description.append(TAG_PRE_CLOSE);
        description
                .append("Для того, чтобы акция срабатывала только в день рождения (один день) ")
                .append("значение необходимо установить в нуль")
        ;
        description.append(" или использовать шаблон 'В день рожденья покупателя'").append(TAG_BR).append(TAG_BR);
        description
                .append("В качестве времени покупки используется время открытия чека.")
                .append(TAG_BR).append(TAG_BR);
        description.append("Данное условие требует наличие карты в чеке.");

        builder.withDescription(description.toString());

        // INT type because the count is in whole days and feeds abs in the expression.
        builder.addVariable(
                DAYS_BEFORE_BIRTH_ID,
                new TemplateVariable(VariableType.INT),
                "количество дней до дня рождения"
        );

        builder.addStaticText("В честь дня рождения покупателя за");
        builder.addLiveTextItem(DAYS_BEFORE_BIRTH_ID);
        builder.addStaticText("дн.");

        addTemplate(builder.build());

        templateName = "В чеке присутствует товар с указанным кодом";
        builder= ConditionTemplateBuilder.getInstance(
                "141",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // Presence test with no quantity or sum. The bare code goes to inventInCheckByCode, and
        // any position with code 58239402 makes it true, as the second sample receipt shows.
        builder.withExpression("cf.inventInCheckByCode(${" + PRODUCT_CODE_ID + "})");
        description = new StringBuilder();
        description
                .append("В чеке должен присутствовать хотя бы один товар с указанным кодом.")
                .append(TAG_BR)
        ;
        description.append("Например").append(TAG_BR);
        description
                .append("<i>В чеке должен присутствовать товар с кодом '58239402'</i>")
                .append(TAG_BR)
        ;
        description.append("Пример чека 1:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Название   Код").append(TAG_BR);
        description.append("1   товар1     11111111").append(TAG_BR);
        description.append("2   товар2     22222222").append(TAG_BR);
        description.append("3   товар3     33333333");
        description.append(TAG_PRE_CLOSE);
        description
                .append("На чек №1 условие НЕ сработает, т.к. нет ни одного товара с кодом '58239402'.")
                .append(TAG_BR).append(TAG_BR);

        description.append("Пример чека 2:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Название   Код").append(TAG_BR);
        description.append("1   товар4     44444444").append(TAG_BR);
        description.append("2   товар5     55555555").append(TAG_BR);
        description.append("3   товар6     58239402");
        description.append(TAG_PRE_CLOSE);
        description
                .append("На чек №2 условие сработает, т.к. в чеке ")
                .append("присутствует 'товар6' с кодом '58239402'.")
        ;

        builder.withDescription(description.toString());

        builder.addVariable(
                PRODUCT_CODE_ID,
                new TemplateVariable(VariableType.STRING),
                "Код товара"
        );
        builder.addStaticText("В чеке должен присутствовать товар с кодом");
        builder.addLiveTextItem(PRODUCT_CODE_ID);

        addTemplate(builder.build());

        templateName = "В чеке присутствует товар из указанного списка";
        builder= ConditionTemplateBuilder.getInstance(
                "142",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // Presence is expressed through the quantity function: the total quantity of listed
        // products must be strictly above 0. A receipt with only 444, 888 and 555 gives 0 and
        // fails. One unit of 222 gives 1 and passes.
        builder.withExpression(
                "cf.inventQuantInCheckByCatalog([u'${" + PRODUCT_CATALOG_ID + "}'],False) > 0"
        );
        description = new StringBuilder();
        description
                .append("В чеке должен присутствовать хотя бы один товар из указанного списка товаров.")
                .append(TAG_BR)
        ;
        description.append("Например").append(TAG_BR);
        description
                .append("<i>В чеке присутствует хотя бы один товар из указанного списка 'Распродажа осень 17'</i>")
                .append(TAG_BR)
        ;
        description.append("В список 'Распродажа осень 17' входят:").append(TAG_BR);

        description.append("<ul>");
        description.append("<li>111</li>");
        description.append("<li>222</li>");
        description.append("<li>333</li>");
        description.append("</ul>");

        description.append("Пример чека 1:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Код   Кол-во").append(TAG_BR);
        description.append("1   444   2 шт").append(TAG_BR);
        description.append("2   888   5 шт").append(TAG_BR);
        description.append("3   444   1 шт").append(TAG_BR);
        description.append("4   555   1 шт");
        description.append(TAG_PRE_CLOSE);
        description.append("На чек №1 условие НЕ сработает, т.к. нет ни одного товара из списка 'Распродажа осень 17'.").append(TAG_BR).append(TAG_BR);

        description.append("Пример чека 2:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Код   Кол-во").append(TAG_BR);
        description.append("1   777   3 шт").append(TAG_BR);
        description.append("2   666   5 шт").append(TAG_BR).append("<b>");
        description.append("3   222   1 шт").append(TAG_BR).append("</b>");
        description.append("4   888   1 шт");
        description.append(TAG_PRE_CLOSE);
        description.append("На чек №2 условие сработает, т.к. в чеке присутствует '222', который входит в список 'Распродажа осень 17'.");

        builder.withDescription(description.toString());

        builder.addVariable(
                PRODUCT_CATALOG_ID,
                new TemplateVariable(VariableType.PRODUCT_LIST, "укажите коды..."),
                "список кодов товаров"
        );
        builder.addStaticText("В чеке присутствует хотя бы один товар из указанного списка");
        builder.addLiveTextItem(PRODUCT_CATALOG_ID);

        addTemplate(builder.build());

        // В чеке присутствует товар из указанной группы
        templateName = "В чеке присутствует товар из указанной группы";
        builder= ConditionTemplateBuilder.getInstance(
                "143",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // Same presence-through-quantity form as 142, using groups. One item from any listed
        // group, such as buckwheat in a cereals group, yields a quantity above 0.
        builder.withExpression(
                "cf.inventQuantInCheckByGroup([${" + PRODUCT_GROUP_ID + "}],False) > 0"
        );
        description = new StringBuilder();
        description
                .append("В чеке должен присутствовать хотя бы один товар из любой указанной группы товаров.")
                .append(TAG_BR)
        ;
        description.append("Например").append(TAG_BR);
        description
                .append("<i>В чеке должен присутствовать товар хотя бы из одной группы из списка ")
                .append("'Крупы, Макаронные изделия, Сухие завтраки'</i>")
                .append(TAG_BR)
        ;
        description.append("Пример чека 1:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Название").append(TAG_BR);
        description.append("1   Сыр     ").append(TAG_BR);
        description.append("2   Колбаса ").append(TAG_BR);
        description.append("3   Яблоки  ").append(TAG_BR);
        description.append("4   Лимонад ");
        description.append(TAG_PRE_CLOSE);
        description
                .append("На чек №1 условие НЕ сработает, т.к. нет ни одного товара из групп ")
                .append("'Крупы', 'Макароны' или 'Сухие завтраки'.")
                .append(TAG_BR)
                .append(TAG_BR)
        ;

        description.append("Пример чека 2:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Название        ").append(TAG_BR);
        description.append("1   Мороженое       ").append(TAG_BR).append("<b>");
        description.append("2   Крупа гречневая ").append(TAG_BR).append("</b>");
        description.append("3   Сахар           ").append(TAG_BR);
        description.append("4   Мед             ").append(TAG_BR);
        description.append("5   Бананы          ");
        description.append(TAG_PRE_CLOSE);
        description
                .append("На чек №2 условие сработает, т.к. в чеке присутствует товар 'Крупа гречневая', который ")
                .append("входит в группу 'Крупы'.")
        ;

        builder.withDescription(description.toString());

        builder.addVariable(
                PRODUCT_GROUP_ID,
                new TemplateVariable(VariableType.PRODUCT_GROUPS, "выберите группы..."),
                "список идентификаторов групп товаров"
        );
        builder.addStaticText(
                "В чеке должен присутствовать товар хотя бы из одной группы из списка"
        );
        builder.addLiveTextItem(PRODUCT_GROUP_ID);

        addTemplate(builder.build());

        // В чеке присутствует товар с указанным признаком
        templateName = "В чеке присутствует товар с признаком из списка";
        builder= ConditionTemplateBuilder.getInstance(
                "144",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // inventInCheckByOption gets the bracketed option list and no False argument, unlike
        // inventSumInCheckByOption in 127 and 1003. In the second sample, товар5 carries GIFT, so
        // the receipt passes.
        builder.withExpression("cf.inventInCheckByOption([${" + PRODUCT_OPTIONS_ID + "}])");
        description = new StringBuilder();
        description
                .append("В чеке должен присутствовать хотя бы один товар с указанным признаком или признаками.")
                .append(" Если указано несколько признаков, то достаточно наличие только одного из них.")
                .append(TAG_BR)
        ;
        description
                .append("Признаки товара можно настроить в 'Товаре' в поле 'Дополнительная информация'(")
                .append("<i>extendedOptions</i>).")
                .append(TAG_BR)
        ;
        description.append("Например").append(TAG_BR);
        description
                .append("<i>В чеке должен присутствовать товар с признаком из списка 'SALE','GIFT','R022'</i>")
                .append(TAG_BR)
        ;
        description.append("Пример чека 1:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Название   Признаки  ").append(TAG_BR);
        description.append("1   товар1     L1e,M0LK  ").append(TAG_BR);
        description.append("2   товар2     FAST      ").append(TAG_BR);
        description.append("3   товар3     R022M,R023");
        description.append(TAG_PRE_CLOSE);
        description
                .append("На чек №1 условие НЕ сработает, т.к. ни один товар не содержит ")
                .append("необходимых признаков.")
                .append(TAG_BR).append(TAG_BR)
        ;

        description.append("Пример чека 2:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Название   Признаки    ").append(TAG_BR);
        description.append("1   товар4     BLACK       ").append(TAG_BR).append("<b>");
        description.append("2   товар5     FREE,GIFT,M2").append(TAG_BR).append("</b>");
        description.append("3   товар6     ONCHARGE");
        description.append(TAG_PRE_CLOSE);
        description
                .append("На чек №2 условие сработает, т.к. в чеке присутствует товар 'товар5', который ")
                .append("содержит признак 'GIFT'.")
        ;

        builder.withDescription(description.toString());

        builder.addVariable(
                PRODUCT_OPTIONS_ID,
                new TemplateVariable(VariableType.PRODUCT_OPTIONS, "укажите признаки..."),
                "список признаков товара"
        );
        builder.addStaticText(
                "В чеке должен присутствовать товар с признаком из списка"
        );
        builder.addLiveTextItem(PRODUCT_OPTIONS_ID);

        addTemplate(builder.build());

        // Количество товара со кодом больше указанного значения
        templateName = "Количество товара со кодом больше указанного значения";
        builder= ConditionTemplateBuilder.getInstance(
                "145",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // The quantity of positions with the code is summed and compared inclusively. In the first
        // sample, 3 + 3 = 6 units of 111 pass against 5. In the second, weights of 2.540 + 1.900 +
        // 2.230 = 6.670 kg also pass, which is why the count is DOUBLE.
        builder.withExpression(
                "cf.inventQuantInCheckByCode(${" + PRODUCT_CODE_ID + "}) >= ${" + PRODUCT_COUNT_ID + "}"
        );
        description = new StringBuilder();
        description
                .append("Количество товара в чеке с указанным кодом должно быть больше или равно указанному количеству.")
                .append(" Количество можно указывать в шт/кг/л/м и т.д. в зависимости от товара.")
                .append(TAG_BR)
        ;
        description.append("Например").append(TAG_BR);
        description
                .append("<i>Количество товара со кодом '111' должно быть больше 5</i>")
                .append(TAG_BR)
        ;
        description.append("Пример чека 1:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Код    Название   Кол-во").append(TAG_BR).append("<b>");
        description.append("1   111    Молоко     3 шт  ").append(TAG_BR).append("</b>");
        description.append("2   222    Масло      4 шт  ").append(TAG_BR).append("<b>");
        description.append("3   111    Молоко     3 шт  ").append(TAG_BR).append("</b>");
        description.append("4   333    Кефир      3 шт  ");
        description.append(TAG_PRE_CLOSE);
        // The stated 6 counts only the bold rows with code 111; the 4 units of 222 and 3 of 333
        // are ignored.
        description
                .append("Условие сработает, т.к. товара 'Молоко'(111) в чеке <i>6</i> шт., ")
                .append("т.е. больше <i>5</i>")
                .append(TAG_BR)
        ;
        description.append("Пример чека 2:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Код   Название   Кол-во  ").append(TAG_BR).append("<b>");
        description.append("1   111   Мясо       2.540 кг").append(TAG_BR).append("</b>");
        description.append("2   222   Батончик   15 шт   ").append(TAG_BR).append("<b>");
        description.append("3   111   Мясо       1.900 кг").append(TAG_BR);
        description.append("4   111   Мясо       2.230 кг").append("</b>");
        description.append(TAG_PRE_CLOSE);
        description
                .append("Условие сработает, т.к. товара 'Мясо'(111) в чеке <i>6.67</i> кг., ")
                .append("т.е. больше <i>5</i>")
                .append(TAG_BR).append(TAG_BR)
        ;

        description.append("<i>Учитывается количество товаров, входящих в набор</i>");
        builder.withDescription(description.toString());

        builder.addVariable(
                PRODUCT_CODE_ID,
                new TemplateVariable(VariableType.STRING),
                "код товара"
        );
        builder.addVariable(
                PRODUCT_COUNT_ID,
                new TemplateVariable(VariableType.DOUBLE),
                "минимальное количество товара"
        );

        builder.addStaticText("Количество товара со кодом");
        builder.addLiveTextItem(PRODUCT_CODE_ID);
        builder.addStaticText("должно быть больше");
        builder.addLiveTextItem(PRODUCT_COUNT_ID);

        addTemplate(builder.build());

        // Количество товара из списка больше указанного значения
        templateName = "Количество товара из списка больше указанного значения";
        builder= ConditionTemplateBuilder.getInstance(
                "146",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // Catalog quantity compared with >=. In the second sample, 333 and 222 give 2 + 3 = 5,
        // equal to the threshold, so it passes. In the first, the single 222 line gives 4 and
        // fails.
        builder.withExpression(
                "cf.inventQuantInCheckByCatalog([u'${" + PRODUCT_CATALOG_ID + "}'],False) >= ${" + PRODUCT_COUNT_ID + "}"
        );
        description = new StringBuilder();
        description
                .append("Количество всех товаров из указанного списка должно быть больше или равно указанному значению.")
                .append(" Количество можно указывать в шт/кг/л/м и т.д. в зависимости от товара.")
                .append(TAG_BR)
        ;
        description.append(EXAMPLE).append(TAG_BR);
        description
                .append("<i>Количество всех товаров из списка 'товары-условия' должно быть больше '5'</i>")
                .append(TAG_BR)
        ;
        description.append("В список 'товары-условия' входят:").append(TAG_BR);

        description.append("<ul>");
        description.append("<li>111</li>");
        description.append("<li>222</li>");
        description.append("<li>333</li>");
        description.append("</ul>");

        description.append("Пример чека 1:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Код   Кол-во").append(TAG_BR);
        description.append("1   444   2 шт  ").append(TAG_BR);
        description.append("2   888   5 шт  ").append(TAG_BR).append("<b>");
        description.append("3   222   4 шт  ").append(TAG_BR).append("</b>");
        description.append("4   555   1 шт  ");
        description.append(TAG_PRE_CLOSE);
        description
                .append("На чек №1 условие НЕ сработает, т.к. количество товара '222' равно <i>4</i>, ")
                .append("что меньше <i>5</i>.")
                .append(TAG_BR).append(TAG_BR)
        ;

        description.append("Пример чека 2:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Код   Кол-во").append(TAG_BR);
        description.append("1   777   3 шт  ").append(TAG_BR);
        description.append("2   666   5 шт  ").append(TAG_BR).append("<b>");
        description.append("3   333   2 шт  ").append(TAG_BR);
        description.append("4   222   3 шт  ").append(TAG_BR).append("</b>");
        description.append("5   888   1 шт  ");
        description.append(TAG_PRE_CLOSE);
        description
                .append("На чек №2 условие сработает, т.к. количество товаров '222' и '333' равно <i>5</i>, ")
                .append("что удовлетворяет условию.")
        ;

        builder.withDescription(description.toString());

        builder.addVariable(
                PRODUCT_CATALOG_ID,
                new TemplateVariable(VariableType.PRODUCT_LIST, "укажите коды..."),
                "список кодов товаров"
        );
        builder.addVariable(
                PRODUCT_COUNT_ID,
                new TemplateVariable(VariableType.DOUBLE),
                "минимальная количество товаров"
        );

        builder.addStaticText("Количество всех товаров из списка");
        builder.addLiveTextItem(PRODUCT_CATALOG_ID);
        builder.addStaticText("должна быть больше");
        builder.addLiveTextItem(PRODUCT_COUNT_ID);

        addTemplate(builder.build());

        // Количество товара из группы больше указанного значения
        templateName = "Количество товара из группы больше указанного значения";
        builder= ConditionTemplateBuilder.getInstance(
                "147",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // Group quantity compared with the threshold. Shampoo 1 plus hand cream 2 make 3, meeting
        // a threshold of 3. By the same comparison, 2.999 kg falls short of 3.
        builder.withExpression(
                "cf.inventQuantInCheckByGroup([${" + PRODUCT_GROUP_ID + "}],False) >= ${" + PRODUCT_COUNT_ID + "}"
        );
        description = new StringBuilder();
        description
                .append("Количество всех товаров из любой из указанных групп должна быть больше или равна указаному значению.")
                .append(" Количество можно указывать в шт/кг/л/м и т.д. в зависимости от товара.")
                .append(TAG_BR)
        ;
        description.append(EXAMPLE).append(TAG_BR);
        description
                .append(
                        "<i>Количество всех товаров из групп 'уход за волосами,уход за кожей' должна быть больше '3'</i>"
                )
                .append(TAG_BR)
        ;
        description.append("В таком случае если на примере чека:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Название             Кол-во").append(TAG_BR);
        description.append("1   Зубная паста         2 шт  ").append(TAG_BR);
        description.append("2   Стиральный порошок   1 шт  ").append(TAG_BR).append("<b>");
        description.append("3   Шампунь              1 шт  ").append(TAG_BR);
        description.append("4   Крем для рук         2 шт  ").append(TAG_BR).append("</b>");
        description.append("5   Туалетная бумага     4 шт  ");
        description.append(TAG_PRE_CLOSE).append(TAG_BR);
        description
                .append("Условие сработает, т.к. количество товара 'Шампунь' и 'Крем' равно <i>3</i> шт, ")
                .append("что больше или равно <i>3</i>")
                .append(TAG_BR).append(TAG_BR);

        description.append("Или пример дробного количества требуемого товара:");
        description.append(TAG_PRE_OPEN);
        description.append("количество товара: 2,999 кг   -   условие НЕ сработает").append(TAG_BR);
        description.append("количество товара: 3,000 кг   -   условие сработает   ").append(TAG_BR);
        description.append("количество товара: 3,001 кг   -   условие сработает   ");
        description.append(TAG_PRE_CLOSE);

        builder.withDescription(description.toString());

        builder.addVariable(
                PRODUCT_GROUP_ID,
                new TemplateVariable(VariableType.PRODUCT_GROUPS, "выберите группы..."),
                "список идентификаторов групп товаров"
        );
        builder.addVariable(
                PRODUCT_COUNT_ID,
                new TemplateVariable(VariableType.DOUBLE),
                "минимальная количество товаров"
        );

        builder.addStaticText("Количество всех товаров из групп");
        builder.addLiveTextItem(PRODUCT_GROUP_ID);
        builder.addStaticText("должна быть больше");
        builder.addLiveTextItem(PRODUCT_COUNT_ID);

        addTemplate(builder.build());

        // Количество товара с признаком больше указанного значения
        templateName = "Количество товара с признаком больше указанного значения";
        builder= ConditionTemplateBuilder.getInstance(
                "148",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // Option quantity compared with the threshold. Goods carrying признак5 or aaa111 give
        // 7.500 + 5.210 = 12.710, above 10.0. Товар1 has j03 rather than j02 and is not counted.
        builder.withExpression(
                "cf.inventQuantInCheckByOption([${" + PRODUCT_OPTIONS_ID + "}]) >= ${" + PRODUCT_COUNT_ID + "}"
        );
        description = new StringBuilder();
        description
                .append("Количество товара с любым из указанных признаков должна быть больше или равна указаному значению.")
                .append(" Количество можно указывать в шт/кг/л/м и т.д. в зависимости от товара.")
                .append(TAG_BR)
        ;
        description
                .append("Признаки товара можно настроить в 'Товаре' в поле 'Дополнительная информация'(extendedOptions).")
                .append(TAG_BR)
        ;
        description.append(EXAMPLE).append(TAG_BR);
        description
                .append("<i>Количество товара с любым признаком из списка 'aaa111,признак5,j02' должна быть больше '10.0'</i>")
                .append(TAG_BR)
        ;

        description.append("В таком случае если на примере чека:");
        description.append(TAG_PRE_OPEN);
        description.append("#   Название   Признаки     Кол-во   ").append(TAG_BR);
        description.append("1   товар1     K0h,j03       2.380 кг").append(TAG_BR).append("<b>");
        description.append("2   товар2     признак5      7.500 л ").append(TAG_BR).append("</b>");
        description.append("3   товар3     -             2     шт").append(TAG_BR).append("<b>");
        description.append("4   товар4     aaa111,j02    5.210 кг").append("</b>");
        description.append(TAG_PRE_CLOSE);

        // 12.710 adds litres and kilograms as plain numbers: the quantity function returns one
        // total, whatever units the positions use.
        description.append("Условие сработает, т.к. количество товара2 и товара4 равно <i>12.710</i>, что больше <i>10.0</i>").append(TAG_BR).append(TAG_BR);

        description.append("Или пример количества требуемого товара:");
        description.append(TAG_PRE_OPEN);
        description.append("количество товара:  9,999 кг   -   условие НЕ сработает").append(TAG_BR);
        description.append("количество товара: 10,000 кг   -   условие сработает   ").append(TAG_BR);
        description.append("количество товара: 10,001 кг   -   условие сработает   ");

        description.append(TAG_PRE_CLOSE);

        builder.withDescription(description.toString());

        builder.addVariable(
                PRODUCT_OPTIONS_ID,
                new TemplateVariable(VariableType.PRODUCT_OPTIONS, "укажите признаки..."),
                "список признаков товара"
        );
        builder.addVariable(
                PRODUCT_COUNT_ID,
                new TemplateVariable(VariableType.DOUBLE),
                "минимальное количество товара"
        );

        builder.addStaticText(
                "Количество товара с любым признаком из списка"
        );
        builder.addLiveTextItem(PRODUCT_OPTIONS_ID);
        builder.addStaticText(
                "должно быть больше"
        );
        builder.addLiveTextItem(PRODUCT_COUNT_ID);

        addTemplate(builder.build());

        // *********************************************************************
        // Сумма корзины без учета исключений:
        // *********************************************************************

        templateName = "Сумма товаров больше заданного значения, исключая товары из групп товаров";
        builder= ConditionTemplateBuilder.getInstance(
                "149",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // The receipt total minus the summed cost of products in the listed groups must be
        // strictly greater than the threshold. A 1500 total with 400 in excluded groups leaves
        // 1100, above 1000. Exactly 1000 left over fails, because the operator is >, not >=.
        builder.withExpression(
                "check['sumb'] - cf.inventSumInCheckByGroup([${"
                        +PRODUCT_GROUP_ID+"}],False) > ${" + CHECK_SUM_ID + "}"
        );
        description = new StringBuilder();
        description.append(EXAMPLE).append(TAG_BR);
        description
                .append(
                        "Сумма товаров исключая товары из групп, должна быть больше 1000 р."
                )
                .append(TAG_BR)
        ;
        description.append(TAG_PRE_CLOSE);

        builder.withDescription(description.toString());
        builder.addVariable(
                PRODUCT_GROUP_ID,
                new TemplateVariable(VariableType.PRODUCT_GROUPS, "выберите группы..."),
                "список идентификаторов групп товаров"
        );
        // The DOUBLE variable here takes a second argument, "сумма товаров" ("goods total"), in
        // the same position as the hint strings on list variables.
        builder.addVariable(
                CHECK_SUM_ID,
                new TemplateVariable(VariableType.DOUBLE, "сумма товаров"),
                "минимальная сумма с учетом исключений"
        );
        builder.addStaticText("Сумма товаров в чеке больше чем ");
        builder.addLiveTextItem(CHECK_SUM_ID);
        builder.addStaticText(" исключая товары из групп товаров ");
        builder.addLiveTextItem(PRODUCT_GROUP_ID);

        addTemplate(builder.build());

        templateName = "Сумма товаров больше заданного значения, исключая товары из каталога";
        builder= ConditionTemplateBuilder.getInstance(
                "150",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // Same subtraction as template 149, using the catalog function and the same quoted u'...'
        // form for the catalog value.
        builder.withExpression(
                "check['sumb'] - cf.inventSumInCheckByCatalog([u'${"
                        +PRODUCT_CATALOG_ID+"}'],False) > ${" + CHECK_SUM_ID + "}"
        );
        description = new StringBuilder();
        description.append(EXAMPLE).append(TAG_BR);
        description
                .append(
                        "Сумма товаров исключая товары из каталога, должна быть больше 1000 р."
                )
                .append(TAG_BR)
        ;

        description.append(TAG_PRE_CLOSE);

        builder.withDescription(description.toString());
        builder.addVariable(
                PRODUCT_CATALOG_ID,
                new TemplateVariable(VariableType.PRODUCT_LIST, "укажите коды..."),
                "список кодов товаров"
        );
        builder.addVariable(
                CHECK_SUM_ID,
                new TemplateVariable(VariableType.DOUBLE, "сумма товаров"),
                "минимальная сумма с учетом исключений"
        );
        builder.addStaticText("Сумма товаров в чеке больше чем ");
        builder.addLiveTextItem(CHECK_SUM_ID);
        builder.addStaticText(" исключая товары из указанного списка");
        builder.addLiveTextItem(PRODUCT_CATALOG_ID);

        addTemplate(builder.build());

        templateName = "Срок годности закончится через указанное время";
        builder= ConditionTemplateBuilder.getInstance(
                "151",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // The first clause drops positions whose shelflife is 0 before the limit is compared;
        // without it, a 0 would satisfy <= for any non-negative limit. Python-style and means the
        // second comparison decides only when the first holds.
        builder.withExpression(
                "object['shelflife'] != 0 and object['shelflife'] <= ${" + TIME_LIMIT_ID + "}"
        );
        description = new StringBuilder();
        description
                .append("Скидка с таким условием сработает, если количество минут до окончания срока годности ")
                .append("товара меньше, либо равно указанному значению")
        ;
        builder.withDescription(description.toString());
        builder.addVariable(
                TIME_LIMIT_ID,
                new TemplateVariable(VariableType.TIME_LIMIT),
                "время до окончания срока годности"
        );
        builder.addStaticText("Срок годности товара закончится через");
        builder.addLiveTextItem(TIME_LIMIT_ID);

        addTemplate(builder.build());

        templateName = "Сервис работы с онлайн-картами недоступен";
        builder= ConditionTemplateBuilder.getInstance(
                "152",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // No variables. It reads a flag from the check and is true only when
        // check['serveravailable'] equals 0.
        builder.withExpression("check['serveravailable']==0");
        builder.withDescription(
                "Скидка с таким условием сработает, " +
                        "если сервис работы с онлайн-картами недоступен"
        );
        builder.addStaticText("Сервис работы с онлайн-картами недоступен");

        addTemplate(builder.build());

        templateName = "Карта loymax не активна";
        builder= ConditionTemplateBuilder.getInstance(
                "153",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // Exact negation of template 154 by De Morgan's law. Here both fields must differ: the
        // card type from "Standard" and the state from "Activated". For any one card's plugin
        // data, exactly one of 153 and 154 holds.
        builder.withExpression(
                "check['plugindata']['loymax']['cardtype'] != u'Standard' and " +
                        "check['plugindata']['loymax']['card.state'] != u'Activated'"
        );
        builder.withDescription(
                "Условие будет выполнено, если в чеке есть карта loymax, эта " +
                        "карта НЕ является Standard и она НЕ активна"
        );

        addTemplate(builder.build());

        templateName = "Карта loymax активна";
        builder= ConditionTemplateBuilder.getInstance(
                "154",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // A card of type "Standard" passes regardless of its state, because the first operand
        // alone makes the or true. A non-Standard card passes only with state "Activated".
        builder.withExpression(
                "check['plugindata']['loymax']['cardtype'] == u'Standard' or " +
                        "check['plugindata']['loymax']['card.state'] == u'Activated'"
        );
        builder.withDescription(
                "Условие будет выполнено, если в чеке есть карта loymax и она " +
                        "активна (карты с типом Standard считаются всегда активными)"
        );

        addTemplate(builder.build());


        // *********************************************************************
        // Прочее, полезности общего назначения
        // *********************************************************************

        templateName = "Чек отправлен электронно, без печати";
        builder= ConditionTemplateBuilder.getInstance(
                "155",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // Compares check['printmode'] with 1. The description ties this to an option where the
        // calculation runs after the check is closed.
        builder.withExpression(
                "check['printmode'] == 1"
        );

        builder.withDescription(
                "Условие будет выполнено, если покупатель отказался от печати " +
                        "бумажного чека. Работает только с опцией \"Расчет после " +
                        "закрытия чека\""
        );
        builder.addStaticText("Чек отправлен электронно, без печати.");

        addTemplate(builder.build());

        templateName = "В чеке не применена карта";
        builder= ConditionTemplateBuilder.getInstance(
                "156",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // Delegates entirely to cf.noCardInCheck. It is registered as COMMON rather than CARD,
        // although it concerns cards.
        builder.withExpression("cf.noCardInCheck()");
        description = new StringBuilder();
        description.append("Условие будет выполнено, если в чеке не применена карта");
        builder.withDescription(description.toString());
        builder.addStaticText("В чеке не применена карта");
        addTemplate(builder.build());

        // Количество товара из указанного списка меньше указанного значения
        templateName = "Количество товара из списка меньше указанного значения";
        builder= ConditionTemplateBuilder.getInstance(
                "157",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // Upper-bound counterpart of template 146: the catalog quantity must be at most the
        // entered count. A receipt with none of the listed products gives 0 and passes for any
        // non-negative count.
        builder.withExpression(
                "cf.inventQuantInCheckByCatalog([u'${" + PRODUCT_CATALOG_ID + "}'],False) <= ${" + PRODUCT_COUNT_ID + "}"
        );
        description = new StringBuilder();
        description
                .append("Количество всех товаров из указанного списка должно быть меньше или равно указанному значению.")
        ;
        builder.withDescription(description.toString());

        builder.addVariable(
                PRODUCT_CATALOG_ID,
                new TemplateVariable(VariableType.PRODUCT_LIST, "укажите коды..."),
                "список кодов товаров"
        );
        builder.addVariable(
                PRODUCT_COUNT_ID,
                new TemplateVariable(VariableType.DOUBLE),
                "количество товаров"
        );

        builder.addStaticText("Количество всех товаров из списка");
        builder.addLiveTextItem(PRODUCT_CATALOG_ID);
        builder.addStaticText("должно быть меньше или равно");
        builder.addLiveTextItem(PRODUCT_COUNT_ID);

        addTemplate(builder.build());

        // Не вход в группу
        templateName = "Карта не входит в указанные группы";
        builder= ConditionTemplateBuilder.getInstance(
                "158",
                templateName,
                ConditionType.CARD
        );
        builder.withActive(true);
        // not in on the card's group id: true when the id matches none of the listed ones.
        // Template 1009 registers a condition with the same display name under a different id, so
        // both coexist in the map.
        builder.withExpression(
                "card['card']['cardgroup']['idcardgroup'] not in [${" + CARD_GROUPS_ID + "}]"
        );
        description = new StringBuilder();
        description.append("Можно указать одну или несколько групп карт.");
        builder.withDescription(description.toString());

        builder.addVariable(
                CARD_GROUPS_ID,
                new TemplateVariable(VariableType.CARD_GROUPS, "выберите группы..."),
                "список идентификаторов групп карт"
        );
        builder.addStaticText("Карта не должна входить хотя бы в одну группу из списка");
        builder.addLiveTextItem(CARD_GROUPS_ID);

        addTemplate(builder.build());

        // Количество товара из списка, не кратное указанному значению
        templateName = "Количество товара из списка не кратно указанному значению";
        builder= ConditionTemplateBuilder.getInstance(
                "159",
                templateName,
                ConditionType.COMMON
        );
        builder.withActive(true);
        // The catalog quantity modulo the entered count must be nonzero. With count 3, a quantity
        // of 7 leaves 1 and passes, 6 leaves 0 and fails, and 0 leaves 0 and fails. So a receipt
        // without the listed products never satisfies it.
        builder.withExpression(
                "cf.inventQuantInCheckByCatalog([u'${" + PRODUCT_CATALOG_ID + "}'],False) % ${" + PRODUCT_COUNT_ID + "} != 0"
        );
        description = new StringBuilder();
        description
                .append("Количество всех товаров из указанного списка должно быть не кратно указанному значению.")
        ;
        builder.withDescription(description.toString());

        builder.addVariable(
                PRODUCT_CATALOG_ID,
                new TemplateVariable(VariableType.PRODUCT_LIST, "укажите коды..."),
                "список кодов товаров"
        );
        builder.addVariable(
                PRODUCT_COUNT_ID,
                new TemplateVariable(VariableType.DOUBLE),
                "количество товаров"
        );

        builder.addStaticText("Количество всех товаров из списка");
        builder.addLiveTextItem(PRODUCT_CATALOG_ID);
        builder.addStaticText("должно быть не кратно указанному значению");
        builder.addLiveTextItem(PRODUCT_COUNT_ID);

        addTemplate(builder.build());
    }

    // Registers the built-in templates; ${id} placeholders in expressions refer to the template variables.
    static private void initMain() {
        // These locals are shared by the brace-delimited blocks below. Each block reassigns all
        // three, and the braces only group the steps of one template.
        String name;

        ConditionTemplateBuilder builder;

        StringBuilder description;

        {
            name = "Сумма товаров с кодом в указанном диапазоне";
            // Ids in this method start at 1000, above the 120 to 159 used in initBasic, so the two
            // sets do not overlap as they stand.
            builder = ConditionTemplateBuilder.getInstance("1000", name, ConditionType.COMMON);
            builder.withActive(true);
            // Reuses MIN_CHECK_SUM_ID and MAX_CHECK_SUM_ID as bounds on a product sum rather than
            // the receipt total. The chain is inclusive, so 200.00 and 500.00 pass and 500.01
            // fails.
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
            // The bold rows with code 111 give 90.00 + 30.00 + 120.00 = 240.00, inside 200 to 500,
            // so the sample passes.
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
            // Catalog-sum range using the quoted u'...' form and False, with inclusive bounds on
            // both sides.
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
            // Of the sample rows, only 222 and 111 are listed, giving 410.00 + 350.00 = 760.00,
            // inside 500 to 1000.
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
            // Group-sum range. In the sample, 10600.00 from the monitor and two keyboards lies
            // within 10000 to 50000, and 50000.00 itself still passes.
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
            // Option-sum range with False as the second argument. Goods tagged gh05 and приз1 give
            // 350.00 + 280.00 = 630.00, inside 400 to 1000.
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
            // Tests whether the item carries any of the listed options. No sum or threshold is
            // involved, and the POSITION tag is added further down.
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
            // Added after the display text here, whereas 122 and 123 set the tag right after the
            // expression. In each case it comes before build().
            builder.addTags(ConditionTags.POSITION);
            addTemplate(builder.build());
        }
        {
            name = "У товара отсутствует указанный признак";
            builder = ConditionTemplateBuilder.getInstance("1005", name, ConditionType.COMMON);
            builder.withActive(true);
            // Negation of template 1004's expression: true only when the item has none of the
            // listed options. For a given item, exactly one of 1004 and 1005 holds.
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
            // A list comprehension checks each listed code on its own with inventInCheckByCode,
            // and all() requires every check to be true. The first sample has 222 and 111 but not
            // 333, so it fails; the second holds all three and passes. An empty list gives
            // all([]), which is True.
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
            // The missing 333 alone is enough to fail, even though two of the three codes are
            // present with quantities 1 and 3.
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
            // MULTI_STRING, so the bracketed placeholder yields the list that the comprehension
            // iterates. Each element is wrapped again as [item] before it is passed on.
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
            // Barcode counterpart of template 145, with the same inclusive quantity comparison:
            // 2.540 + 1.900 + 2.230 = 6.67 kg of barcode 111 passes against 5.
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
            // Written as not ... in. By Python operator precedence this reads not (id in list),
            // the same test as template 158's not in. The description adds that, with several
            // cards in a receipt, every card must be outside the groups.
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
            // Takes the date part of check['datetimebeg'] and compares its day with the entered
            // number, so 15 matches the 15th of every month. The campaign start and end in the
            // description are not part of this expression.
            builder.withExpression("check['datetimebeg'].date().day() == ${" + MONTH_DAY_ID + "}");
            description = new StringBuilder();
            description.append(
                    "День месяца, в который совершена покупка (открыт чек), должен совпадать с указанным числом").append(TAG_BR);
            description.append(EXAMPLE).append(TAG_BR);
            description.append("<i>День месяца равен 15</i>").append(TAG_BR).append(TAG_BR);
            description.append("В таком случае если продолжительность акции с 10 мая по 10 сентября, то").append(TAG_PRE_OPEN);
            description.append("день:  15 апреля    -   условие НЕ сработает").append(TAG_BR);
            description.append("день:  15 мая       -   условие сработает   ").append(TAG_BR);
            description.append("день:  15 июня      -   условие сработает   ").append(TAG_BR);
            description.append("день:  15 июля      -   условие сработает   ").append(TAG_BR);
            description.append("день:  15 августа   -   условие сработает   ").append(TAG_BR);
            description.append("день:  15 сентября  -   условие НЕ сработает");
            description.append(TAG_PRE_CLOSE);
            builder.withDescription(description.toString());
            // Uses an addVariable overload that takes a TemplateVariable.Rule instead of a label.
            // The rule is of type MAX with the value "31", the largest day a month has.
            builder.addVariable(MONTH_DAY_ID, new TemplateVariable(VariableType.INT), new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "31"));
            builder.addStaticText("День месяца равен");
            builder.addLiveTextItem(MONTH_DAY_ID);
            addTemplate(builder.build());
        }
        {
            name = "Количество позиций с ценой больше заданной";
            builder = ConditionTemplateBuilder.getInstance("1043", name, ConditionType.COMMON);
            builder.withActive(true);
            // The generically named placeholders set a threshold: the result of
            // inventQuantInCheckByPriceMore for the entered price must be at least the entered
            // count. With price 100 and count 2, a result of 2 or more passes.
            builder.withExpression(
                    "cf.inventQuantInCheckByPriceMore(${" + PRICE_PRODUCT + "})" +
                            " >= ${" + COUNT_PRODUCT + "}");
            description = new StringBuilder();
            description.append(
                    "Скидка с таким условием сработает, если количество позиций с ценой больше N р. в чеке больше или равно M едениц");
            builder.withDescription(description.toString());
            // The count is declared INT and the price DOUBLE, so the count compares with whole
            // positions and the price can carry kopecks.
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
     * Plain map lookup by exact id string. An id that was never registered, or null, returns null,
     * because that is what HashMap.get gives when no entry matches. Callers must handle an absent
     * template.
     */
    static public ConditionTemplate getTemplate(String templateId) {
        return TEMPLATES.get(templateId);
    }

    /**
     * The only place entries enter TEMPLATES. The key is taken from the built template's getId().
     */
    static private void addTemplate(ConditionTemplate template) {
        // A new id is stored. For an existing id the stored entry is left in place and the call
        // throws instead, so a first registration is never overwritten.
        if (!TEMPLATES.containsKey(template.getId())) {
            TEMPLATES.put(template.getId(), template);
        } else {
            // Both the stored and the incoming template are logged before the throw. The exception
            // message itself carries no id, so these log lines are what identify the clash.
            log.warn("Duplicate condition template old: {}", TEMPLATES.get(template.getId()));
            log.warn("Duplicate condition template new: {}", template);
            // Thrown from inside the static initializer, so it aborts class initialization. The
            // JVM reports that as ExceptionInInitializerError on first use, and later uses fail as
            // well.
            throw new RuntimeException("Duplicate condition template ids");
        }
    }

    /**
     * Throwing here also blocks instantiation through reflection, because the constructor body
     * runs even when access checks are bypassed.
     */
    private ConditionTemplateCommon() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
