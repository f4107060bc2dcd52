/*
 * Serves discount result templates from the MongoDB collection discountResultTemplate and seeds
 * that collection once from the in-code template set when it is empty. After Spring injects the
 * MongoTemplate, init checks the document count. Only for an empty collection does it copy every
 * template built by DiscountResultTemplateServiceImpl into the collection. Every read queries the
 * collection afresh through findAll, findOne or a projected find, so nothing is cached and changes
 * made by save or remove show up on the next call. The map-returning getters key results by
 * template id and differ only in which templates they keep.
 */
package su.obvaza.loyalty.service.template.result;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.service.ResultTemplateService;
import su.obvaza.loyalty.util.LoyaltyPropertyProfileAware;

@Service
public class DiscountResultTemplateServiceMongo extends LoyaltyPropertyProfileAware implements ResultTemplateService {
    private static final Logger log = LoggerFactory.getLogger( DiscountResultTemplateServiceMongo.class );

    private static final String DISCOUNT_RESULT_TEMPLATE_COLLECTION_NAME = "discountResultTemplate";

    @Autowired
    private MongoTemplate mongoTemplate;

    @PostConstruct
    public void init() {
        // Seeding runs only on an empty collection. Templates edited or removed in the database
        // therefore survive a restart, and templates added to the in-code set later are not copied
        // into a collection that already holds documents.
        if ( mongoTemplate.getCollection( DISCOUNT_RESULT_TEMPLATE_COLLECTION_NAME ).count() == 0 ) {
            log.info( "Init discount result templates" );
            DiscountResultTemplateServiceImpl templateService = new DiscountResultTemplateServiceImpl();
            templateService.init();
            save( templateService.getAllTemplates().values() );
        }
    }

    public void resetProfile() {
    }

    @Override
    public Map<String, ResultTemplate> getTemplates() {
        Map<String, ResultTemplate> map = new HashMap<>();
        // Inactive templates are dropped here, while getAllTemplates keeps them.
        for ( ResultTemplate template : findAll() ) {
            if ( template.isActive() ) {
                map.put( template.getId(), template );
            }
        }
        return map;
    }

    @Override
    public Map<String, ResultTemplate> getAllTemplates() {
        Map<String, ResultTemplate> map = new HashMap<>();
        for ( ResultTemplate template : findAll() ) {
            map.put( template.getId(), template );
        }
        return map;
    }

    @Override
    public ResultTemplate getTemplate( String id ) {
        log.debug( "get campaign template with id: {}", id );
        return findOne( id );
    }

    @Override
    public ResultTemplate save( ResultTemplate template ) {
        // MongoTemplate.save inserts a new document or replaces the one with the same id, so
        // saving an existing template overwrites the stored copy; the same instance passed in is
        // returned.
        mongoTemplate.save( template, DISCOUNT_RESULT_TEMPLATE_COLLECTION_NAME );
        return template;
    }

    @Override
    public void remove( ResultTemplate template ) {
        mongoTemplate.remove( template, DISCOUNT_RESULT_TEMPLATE_COLLECTION_NAME );
    }

    public List<ResultTemplate> findAll() {
        return mongoTemplate.findAll( ResultTemplate.class, DISCOUNT_RESULT_TEMPLATE_COLLECTION_NAME );
    }

    public ResultTemplate findOne( String templateId ) {
        Query query = new Query( Criteria.where( "_id" ).is( templateId ) );
        return mongoTemplate.findOne( query, ResultTemplate.class, DISCOUNT_RESULT_TEMPLATE_COLLECTION_NAME );
    }

    public <S extends ResultTemplate> Iterable<S> save( Iterable<S> entities ) {
        for ( ResultTemplate resultTemplate : entities ) {
            save( resultTemplate );
        }
        return entities;
    }

    @Override
    public String getMaxId() {
        Query query = new Query();
        // Only the _id field is loaded, since nothing else is read from the results.
        query.fields().include( "_id" );
        List<ResultTemplate> resultTemplates = mongoTemplate.find( query, ResultTemplate.class, DISCOUNT_RESULT_TEMPLATE_COLLECTION_NAME );
        Integer max = 0;
        for ( ResultTemplate template : resultTemplates ) {
            Integer val = 0;
            try {
                // Ids that are not decimal integers, or that overflow an int, throw here and are
                // skipped. Negative ids never beat the starting 0, so an empty collection, or one
                // holding only ids like "abc", gives "0". For ids "15", "1002" and "abc" the
                // result is "1002".
                val = Integer.valueOf( template.getId() );
            } catch ( NumberFormatException ex ) {
                log.debug( "Result template id '{}' is not number", template.getId() );
                continue;
            }
            if ( val > max ) max = val;
        }
        return max.toString();
    }

    @Override
    public Map<String, ResultTemplate> getCompositeTemplates() {
        Map<String, ResultTemplate> map = new HashMap<>();
        for ( ResultTemplate template : findAll() ) {
            // Composite candidates are active templates whose result type is anything other than
            // KIT_OBJECT.
            if ( template.isActive() && template.getResultType() != CampaignResult.ResultType.KIT_OBJECT ) {
                map.put( template.getId(), template );
            }
        }
        return map;
    }
}
