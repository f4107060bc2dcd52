package su.obvaza.loyalty.domain.sequences;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.mapping.MongoPersistentEntity;
import org.springframework.data.mongodb.core.mapping.MongoPersistentProperty;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Именованные последовательности целых чисел в коллекции sequences: документ {_id: имя, seq: последнее значение}.
 */
@Slf4j
@Service
public class SequenceGeneratorService {

    static final String COLLECTION = "sequences";
    private static final String SEQ = "seq";

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Следующее значение последовательности; отсутствующая последовательность начинается с 1.
     * @param sequenceName - имя последовательности.
     * @return - новое значение.
     */
    public Integer generateSequence(String sequenceName) {
        // $inc с upsert и возвратом нового документа атомарен: два вызова не получат одно значение
        DBObject sequence = mongoTemplate.getCollection(COLLECTION).findAndModify(
                new BasicDBObject("_id", sequenceName), null, null, false,
                new BasicDBObject("$inc", new BasicDBObject(SEQ, 1)), true, true);
        // The result is non-null because upsert with returnNew always yields a document. It is
        // read through Number because the stored value may be Integer or Long.
        return ((Number) sequence.get(SEQ)).intValue();
    }

    /**
     * Следующее значение последовательности, которое больше любого числового значения поля в
     * коллекции сущности (например, уже занятых кодов кампаний).
     * @param sequenceName - имя последовательности,
     * @param fieldName - поле сущности,
     * @param entityClass - класс сущности, по коллекции которого сверяется последовательность.
     * @return - новое значение.
     */
    public Integer generateSequence(String sequenceName, String fieldName, Class<?> entityClass) {
        // Example: stored codes "5", "12" and "abc" give 12. A sequence at 3 is raised to 12 and
        // 13 is returned; a sequence at 20 stays and 21 is returned.
        int max = maxNumericValue(fieldName, entityClass);
        // $max только поднимает последовательность, поэтому уже выданные значения не повторятся
        mongoTemplate.upsert(new Query(Criteria.where("_id").is(sequenceName)), new Update().max(SEQ, max), COLLECTION);
        return generateSequence(sequenceName);
    }

    /**
     * Наибольшее целое значение поля в коллекции сущности; нечисловые значения пропускаются.
     */
    private int maxNumericValue(String fieldName, Class<?> entityClass) {
        MongoPersistentEntity<?> entity = mongoTemplate.getConverter().getMappingContext().getPersistentEntity(entityClass);
        MongoPersistentProperty property = entity == null ? null : entity.getPersistentProperty(fieldName);
        // Maps the Java property name to the stored field name. An unknown property name is used
        // verbatim.
        String field = property == null ? fieldName : property.getFieldName();
        String collection = mongoTemplate.getCollectionName(entityClass);

        // Starts at 0, so an empty collection, or one with only non-numeric values, gives 0.
        int max = 0;
        // Scans every document that has the field, projecting only that field.
        try (DBCursor cursor = mongoTemplate.getCollection(collection).find(
                new BasicDBObject(field, new BasicDBObject("$exists", true)), new BasicDBObject(field, 1))) {
            for (DBObject o : cursor) {
                Object value = o.get(field);
                // Numbers are truncated (12.9 becomes 12). Strings must parse as int, so "12.5" or
                // "abc" count as 0.
                int number = value instanceof Number ? ((Number) value).intValue() : NumberUtils.toInt(String.valueOf(value), 0);
                max = Math.max(max, number);
            }
        }
        log.debug("Max value of {}.{} is {}", collection, field, max);
        return max;
    }
}
