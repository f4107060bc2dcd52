/*
 * Checks that CustomRepositoryService treats the given field as a key in an arbitrary Mongo
 * collection. Saving a second document with key k1 replaces the first instead of adding one, so
 * fetch returns two documents and getOneByKey sees the latest value. The collection name is random
 * and is dropped in finally.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

import su.obvaza.loyalty.TestApp;

/**
 * Правка произвольной коллекции Mongo.
 */
public class CustomRepositoryServiceTest {

    @Test
    public void savingDocumentReplacesTheOneWithSameKey() {
        CustomRepositoryService repository = TestApp.bean(CustomRepositoryService.class);
        // Hyphens are stripped from the UUID, leaving a name of letters, digits and underscores.
        String collection = "custom_" + UUID.randomUUID().toString().replace("-", "");
        try {
            repository.saveDocument(document("k1", 1), collection, "key");
            repository.saveDocument(document("k2", 2), collection, "key");
            // k1 is saved again with value 3, so the expected result is two documents, with k1
            // holding 3 and k2 holding 2.
            repository.saveDocument(document("k1", 3), collection, "key");

            List<Map<String, Object>> all = repository.fetch(collection);
            assertEquals(2, all.size());
            assertEquals(3, repository.getOneByKey("key", "k1", collection).get("value"));
            assertEquals(2, repository.getOneByKey("key", "k2", collection).get("value"));
        } finally {
            TestApp.bean(MongoTemplate.class).dropCollection(collection);
        }
    }

    private static Map<String, Object> document(String key, int value) {
        Map<String, Object> document = new HashMap<>();
        document.put("key", key);
        document.put("value", value);
        return document;
    }
}
