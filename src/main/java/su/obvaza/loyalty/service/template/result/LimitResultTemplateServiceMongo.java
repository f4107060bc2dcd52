/*
 * Serves limit result templates from the MongoDB collection limitResultTemplate and fills it once
 * from LimitResultTemplateServiceImpl when the collection has no documents. Reads go straight to
 * the database on every call through findAll, findOne or a projected find, so saved or removed
 * templates are seen at once. getTemplates and getAllTemplates key templates by id, with and
 * without the active filter. getCompositeTemplates always answers with an empty map, so no limit
 * template is ever offered as a composite one.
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

import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.service.ResultTemplateService;
import su.obvaza.loyalty.util.LoyaltyPropertyProfileAware;

@Service
public class LimitResultTemplateServiceMongo extends LoyaltyPropertyProfileAware implements ResultTemplateService {
    private static final Logger log = LoggerFactory.getLogger( LimitResultTemplateServiceMongo.class );

    private static final String LIMIT_RESULT_TEMPLATE_COLLECTION_NAME = "limitResultTemplate";

    @Autowired
    private MongoTemplate mongoTemplate;

    @PostConstruct
    public void init() {
        // Runs after the MongoTemplate field is injected. An empty collection is the only trigger,
        // so existing documents are never overwritten by the in-code defaults at startup.
        if ( mongoTemplate.getCollection( LIMIT_RESULT_TEMPLATE_COLLECTION_NAME ).count() == 0 ) {
            log.info( "Init limit result templates" );
            LimitResultTemplateServiceImpl templateService = new LimitResultTemplateServiceImpl();
            templateService.init();
            save( templateService.getAllTemplates().values() );
        }
    }

    /**
     * Nothing to reset: the only state this class holds is the injected MongoTemplate.
     */
    public void resetProfile() {
    }

    @Override
    public Map<String, ResultTemplate> getTemplates() {
        Map<String, ResultTemplate> map = new HashMap<>();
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
        // Inserts or replaces by id, so saving a template again updates the stored copy.
        mongoTemplate.save( template, LIMIT_RESULT_TEMPLATE_COLLECTION_NAME );
        return template;
    }

    @Override
    public void remove( ResultTemplate template ) {
        mongoTemplate.remove( template, LIMIT_RESULT_TEMPLATE_COLLECTION_NAME );
    }

    public List<ResultTemplate> findAll() {
        return mongoTemplate.findAll( ResultTemplate.class, LIMIT_RESULT_TEMPLATE_COLLECTION_NAME );
    }

    public ResultTemplate findOne( String templateId ) {
        // MongoTemplate.findOne returns null when no document has this id.
        Query query = new Query( Criteria.where( "_id" ).is( templateId ) );
        return mongoTemplate.findOne( query, ResultTemplate.class, LIMIT_RESULT_TEMPLATE_COLLECTION_NAME );
    }

    /**
     * Saves one document per element and is used by init to copy the seed templates. Returns the
     * same iterable it was given.
     */
    public <S extends ResultTemplate> Iterable<S> save( Iterable<S> entities ) {
        for ( ResultTemplate resultTemplate : entities ) {
            save( resultTemplate );
        }
        return entities;
    }

    @Override
    public String getMaxId() {
        Query query = new Query();
        query.fields().include( "_id" );
        List<ResultTemplate> resultTemplates = mongoTemplate.find( query, ResultTemplate.class, LIMIT_RESULT_TEMPLATE_COLLECTION_NAME );
        Integer max = 0;
        for ( ResultTemplate template : resultTemplates ) {
            Integer val = 0;
            try {
                // Non-numeric ids and ids beyond the int range are skipped. The result is the
                // largest numeric id, or "0" when none exceeds zero; for example, ids "7" and "x1"
                // give "7".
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
        return new HashMap<>();
    }
}
