/*
 * Reads and writes arbitrary Mongo collections as raw field maps, without mapping to domain
 * classes. Lookup and save both match documents on a single field through the shared
 * buildQueryForKey.
 */
package su.obvaza.loyalty.service.impl;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class CustomRepositoryService {

    @Autowired
    private MongoTemplate mongoTemplate;

    public List<Map<String, Object>> fetch(String collectionName) {
        // findAll with the raw Map class returns untyped maps, hence the unchecked cast to
        // string-keyed maps.
        List<?> rawList = mongoTemplate.findAll(Map.class, collectionName);
        //noinspection unchecked
        return (List<Map<String, Object>>) rawList;
    }

    /**
     * Returns the first document whose keyFieldName equals keyFieldValue, or null when none
     * matches.
     */
    public Map<String, Object> getOneByKey(String keyFieldName, Object keyFieldValue, String collectionName) {
        //noinspection unchecked
        return mongoTemplate.findOne(buildQueryForKey(keyFieldName, keyFieldValue), Map.class, collectionName);
    }

    private static Query buildQueryForKey(String keyName, Object keyValue) {
        Criteria criteria = new Criteria();
        criteria.and(keyName).is(keyValue);
        return new Query(criteria);
    }

    public void saveDocument(Map<String, Object> fields, String collectionName, String keyName) {
        // replaces all documents having the same key value
        mongoTemplate.remove(buildQueryForKey(keyName, fields.get(keyName)), collectionName);
        mongoTemplate.insert(fields, collectionName);
    }

}
