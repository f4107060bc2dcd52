/*
 * Holds the shared string ids under which template variables are registered, plus a factory for
 * two inactive test templates that exercise the multi-value variable types. Each id serves in two
 * places in a builder: as the key passed to addVariable and addLiveTextItem, and inside the ${...}
 * placeholders written into condition strings. One constant therefore keeps these references in
 * step. getTestTemplates builds a fresh list on each call and uses the constants only by reading
 * them.
 */
package su.obvaza.loyalty.service.template.result;

import java.util.ArrayList;
import java.util.List;

import su.obvaza.loyalty.domain.CampaignObjectType;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.DiscountRate;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.domain.template.VariableType;

/**
 * Общие идентификаторы переменных шаблонов и тестовые шаблоны
 */
public abstract class ResultTemplateCommon {

    /**
     * Each constant's value is the literal key carried by templates built with it, so changing a
     * value changes that key for every builder call that references the constant.
     */
    public static final String PERCENT_VALUE_ID = "percentValue";
    public static final String FIXED_PRICE_VALUE_ID = "fixedPrice";
    public static final String INDEX_VALUE_ID = "indexValue";
    public static final String SUM_VALUE_ID = "sumValue";

    public static final String FIXED_VALUE_ID = "fixedValue";

    public static final String BUTTON_CODE_ID = "buttonCode";

    public static final String PRODUCT_COUNT_ID = "productCount";

    public static final String PRODUCT_COUNT1_ID = "productCount1";

    public static final String PRODUCT_COUNT2_ID = "productCount2";

    public static final String PRODUCT_CATALOG_ID = "productCatalog";

    public static final String PRODUCT_CATALOG2_ID = "productCatalog2";

    public static final String PRODUCT_GROUPS_ID = "productGroups";

    public static final String PRODUCT_GROUPS_ID_1 = "productGroups1";

    public static final String PRODUCT_GROUPS_ID_2 = "productGroups2";

    public static final String PRODUCT_OPTIONS_ID = "productOptions";

    /**
     * These four ids are the ones the test templates below declare and reference.
     */
    public static final String MULTI_INT_ID = "multiInt";
    public static final String MULTI_DOUBLE_ID = "multiDouble";
    public static final String MULTI_STRING_ID = "multiString";
    public static final String MULTI_TEXT_ID = "multiText";

    public static final String MAX_PRODUCT_COUNT_ID = "maxProductCount";

    public static final String EVERY_PRODUCT_COUNT_ID = "everyProductCount";

    public static final String PRODUCT_CODE_ID = "productCode";

    public static final String MIN_PRODUCT_COUNT_ID = "minProductCount";

    public static final String IMPACT_MULTIPLIER_ID = "impactMultiplier";

    public static final String EVERY_SUM = "everySum";
    
    public static final String MIN_DISCOUNT = "minDiscount";

    public static final String MAX_DISCOUNT = "maxDiscount";

    public static final String STEP_DISCOUNT = "discountStep";

    public static final String COUPON_NUMBER = "couponNumber";
    
    public static final String ID_COUNTER = "idCounter";

    public static final String LIMIT_COUNTER = "limitCounter";

    public static final String LIFE_COUNTER = "lifeCounter";
    
    public static final String RANGES_ID = "ranges";

    public static final String COUNT_BUYING = "countBuying";

    public static final String LIFE_LIMIT = "lifeLimit";

    public static final String TIME_LIMIT_ID = "timeLimit";

    public static final String VALUT = "valut";

    public static final String FLAG_ID = "flag";

    public static final String FLAG2_ID = "flag2";

    /**
     * Builds a new list of two templates on every call. Both are created with withActive(false),
     * so filters on isActive, like those in the template services, drop them.
     */
    public static List<ResultTemplate> getTestTemplates() {
        List<ResultTemplate> templates = new ArrayList<>();

        String templateName = "### МУЛЬТИ double";
        ResultTemplateBuilder builder = ResultTemplateBuilder.getInstance( "3600", templateName, CampaignObjectType.POSITION ).withActive( false );
        // The concatenation yields the condition cf.hasInventOptions([${multiDouble}]), naming the
        // same id that the variable is declared under below.
        builder.addCondition( "cf.hasInventOptions([${" + MULTI_DOUBLE_ID + "}])" );
        // Expression "5" with the PERCENT rate type gives the same value of 5 for every matching
        // position.
        builder.withResultType( CampaignResult.ResultType.IMPACT ).withRateType( DiscountRate.RateType.PERCENT ).withExpression( "5" );
        builder.withDescription( "Тестирование multi double" );
        builder.addVariable( MULTI_DOUBLE_ID, new TemplateVariable( VariableType.MULTI_DOUBLE, "мульти double" ) );

        //Template
        builder.addStaticText( "Multi double" );
        // The live text item names the variable by the same id used in addVariable.
        builder.addLiveTextItem( MULTI_DOUBLE_ID );

        templates.add( builder.build() );

        templateName = "### МУЛЬТИ int, double, text, string";
        // A new builder is taken here instead of reusing the first one, whose template is already
        // in the list.
        builder = ResultTemplateBuilder.getInstance( "3601", templateName, CampaignObjectType.POSITION ).withActive( false );
        // Expands to
        // cf.hasInventOptions([${multiInt},${multiDouble},${multiText},${multiString}]), one
        // placeholder per variable declared below, in the same order.
        builder.addCondition( "cf.hasInventOptions([${" + MULTI_INT_ID + "},${" + MULTI_DOUBLE_ID + "},${" + MULTI_TEXT_ID + "},${" + MULTI_STRING_ID + "}])" );
        builder.withResultType( CampaignResult.ResultType.IMPACT ).withRateType( DiscountRate.RateType.PERCENT ).withExpression( "5" );
        builder.withDescription( "Тестирование multi int, multi double, multi text, multi string" );
        builder.addVariable( MULTI_INT_ID, new TemplateVariable( VariableType.MULTI_INT, "мульти int" ) );
        builder.addVariable( MULTI_DOUBLE_ID, new TemplateVariable( VariableType.MULTI_DOUBLE, "мульти double" ) );
        builder.addVariable( MULTI_TEXT_ID, new TemplateVariable( VariableType.MULTI_TEXT, "мульти text" ) );
        builder.addVariable( MULTI_STRING_ID, new TemplateVariable( VariableType.MULTI_STRING, "мульти string" ) );

        //Template
        builder.addStaticText( "Multi int" );
        // Static labels and live items alternate, one pair per variable, in the order the
        // variables are declared.
        builder.addLiveTextItem( MULTI_INT_ID );
        builder.addStaticText( "Multi double" );
        builder.addLiveTextItem( MULTI_DOUBLE_ID );
        builder.addStaticText( "Multi text" );
        builder.addLiveTextItem( MULTI_TEXT_ID );
        builder.addStaticText( "Multi string" );
        builder.addLiveTextItem( MULTI_STRING_ID );

        templates.add( builder.build() );

        return templates;
    }
}
