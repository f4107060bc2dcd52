/*
 * Builds in memory the limit result templates defined in code, currently a single position
 * template, and answers lookups from that map. init must run before any getter, because the map is
 * created there and is null until then. Calling init again discards the previous map and rebuilds
 * it. addTemplate enforces the id uniqueness the map relies on.
 */
package su.obvaza.loyalty.service.template.result;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.CampaignObjectType;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.DiscountRate;
import su.obvaza.loyalty.domain.template.ResultTemplate;

public class LimitResultTemplateServiceMain {
    private static final Logger log = LoggerFactory.getLogger( LimitResultTemplateServiceMain.class );
    /**
     * Keyed by template id; null until init runs.
     */
    private Map<String, ResultTemplate> templates;

    public void init() {
        templates = new HashMap<>();
        initMain();
    }

    /**
     * Ограничения
     */
    private void initMain() {

        String templateName = "Ограничение оплаты бонусами минимальной ценой товара";
        // For a position priced 45.0 with minimum price 40.0, the expression yields 45.0 - 40.0 =
        // 5.0, matching the first row of the description's table. A minimum price of 0.0 lets the
        // whole price through, and equal prices give 0.0.
        ResultTemplateBuilder builder = ResultTemplateBuilder.getInstance( "1002", templateName, CampaignObjectType.POSITION ).withActive( true );
        builder.withResultType( CampaignResult.ResultType.IMPACT ).withRateType( DiscountRate.RateType.SUM )
                .withExpression( "(object['tmc']['price'] - object['tmc']['minprice'])" );
        StringBuilder description = new StringBuilder();
        description.append( "Размер ограничения оплаты бонусами зависит от минимальной ценой товара." );
        description.append( " Нельзя будет оплатить баллами так, чтобы товар после этого стал 'дешевле' минимальной цены." );
        description.append( " Т.е. ограничением является разница между основной ценой товара и минимальной." );

        description.append( "<br/>Например есть товары:" );
        description.append( "<pre>" );
        description.append( "№  Название   Цена        Мин.цена   Баллы <br/>" );
        description.append( "1. Молоко     45.0        40.0       5.0 <br/>" );
        description.append( "2. Хлеб       32.0        0.0        32.0 <br/>" );
        description.append( "3. Колбаса    190.0       190.0      0.0 <br/>" );
        description.append( "3. Сыр        78.5        60.0       18.5" );
        description.append( "</pre>" );

        description.append( "В последнем столбце указано максимальное разрешенное количество бонусов, которе можно потратить на данный товар." );
        builder.withDescription( description.toString() );

        //Template
        builder.addStaticText( "Любые товары можно оплатить бонусными баллами в размере не более разницы между основной и минимальной ценой товара" );


        addTemplate( builder.build() );

    }

    public Map<String, ResultTemplate> getTemplates() {
        // Returns a new map holding only active templates, so callers may change it without
        // touching the registry.
        HashMap<String, ResultTemplate> activeTemplates = new HashMap<>();
        for ( ResultTemplate template : templates.values() ) {
            if ( template.isActive() ) activeTemplates.put( template.getId(), template );
        }
        return activeTemplates;
    }

    public Map<String, ResultTemplate> getAllTemplates() {
        // Unlike getTemplates, this hands out the internal map itself, inactive templates
        // included, so changes made by the caller alter the registry.
        return templates;
    }

    public ResultTemplate getTemplate( String id ) {
        return templates.get( id );
    }

    private void addTemplate( ResultTemplate template ) {
        // A repeated id is treated as a definition error. Both templates are logged and init fails
        // with a RuntimeException, rather than one template silently replacing the other.
        if ( !templates.keySet().contains( template.getId() ) ) {
            templates.put( template.getId(), template );
        } else {
            log.error( "Duplicate result template old: {}", templates.get( template.getId() ) );
            log.error( "Duplicate result template new: {}", template );
            throw new RuntimeException( "Duplicate result template ids" );
        }
    }

}
