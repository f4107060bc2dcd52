package su.obvaza.loyalty.service.dao;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteConcern;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.annotation.Id;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Subclasses must extend this with concrete type arguments, since the entity class is read from
 * the generic superclass.
 */
public abstract class ObjectRepositoryImpl<T, I extends Serializable> implements ObjectRepositoryCustom<T, I> {
    private static final Logger log = LoggerFactory.getLogger(ObjectRepositoryImpl.class);

    private final static String ERROR_MSG = "Error. ";

    /**
     * Evaluated during construction; this throws if the subclass is itself generic or raw.
     */
    @SuppressWarnings("unchecked")
    protected final Class<T> entityClass = (Class<T>)
            ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

    private final String idEntityFieldName =
            FieldUtils.getFieldsListWithAnnotation(entityClass, Id.class)
                    .get(0).getName();

    @Autowired
    protected MongoOperations mongoTemplate;

    @PostConstruct
    public void init() {
        // Every write to this entity's collection waits for server acknowledgement.
        mongoTemplate.getCollection(mongoTemplate.getCollectionName(entityClass))
                .setWriteConcern(WriteConcern.ACKNOWLEDGED);
    }

    /**
     * Возвращаем курсор для текущего запроса.
     * @param query - условие выборки,
     * @param firstObjNum - сколько пропустить с начала(пейджинг отчёта),
     * @param pageSize - длина порции объектов в отчёт(пейджинг отчёта),
     * @param sort - обёртка условий сортировки,
     * @return - курсор или null при ошибке.
     */
    private DBCursor getCursor(final DBObject query, final Integer firstObjNum, final Integer pageSize,
                               final Sort sort) {
        // The null check after this covers a driver that returns no cursor.
        DBCursor cursor = mongoTemplate.getCollection(mongoTemplate.getCollectionName(entityClass)).find(query);
        if (cursor!=null) {
            try {
                // Skip and limit are only applied when given; null means the whole result set.
                if (firstObjNum != null)
                    cursor.skip(firstObjNum);

                if (pageSize != null)
                    cursor.limit(pageSize);

                // The Sort is rebuilt as a raw Mongo sort document; for example, id ascending and
                // name descending become {_id: 1, name: -1}.
                if (sort!=null) {
                    final BasicDBObject sorting = new BasicDBObject();
                    Sort.Order order;
                    String sortedField;
                    Iterator<Sort.Order> ordersIterator = sort.iterator();
                    while (ordersIterator.hasNext()) {
                        order = ordersIterator.next();
                        // поле с @Id хранится в базе как _id
                        sortedField = (idEntityFieldName.equals(order.getProperty())?"_id":order.getProperty());
                        sorting.append(sortedField, order.isAscending() ? 1 : -1);
                    }

                    cursor.sort(sorting);
                }
            }catch (Exception e) {
                log.error(ERROR_MSG, e);
                return null;
            }
        }
        return cursor;

    }

    /**
     * Возвращает список объектов по фильтру пейджинга и сортировки.
     * @param query - условие выборки,
     * @param firstObjNum - сколько пропустить с начала(пейджинг отчёта),
     * @param pageSize - длина порции объектов в отчёт(пейджинг отчёта),
     * @param sort - обёртка условий сортировки,
     * @param converterType - тип преобразователя DBObject в Объекты
     * @return - список найденных объектов.
     */
    protected List<T> find(final DBObject query, final Integer firstObjNum, final Integer pageSize, final Sort sort,
                           final ObjectConverterType converterType) {
        final List<T> objects = new ArrayList<>();
        final DBCursor cursor = getCursor(query, firstObjNum, pageSize, sort);
        // A null cursor yields an empty list; on an error midway, the objects already read are
        // still returned.
        if (cursor!=null)
            try {
                while (cursor.hasNext()) {
                    final DBObject o = cursor.next();
                    // Null documents are skipped rather than converted.
                    if (o != null) {
                        objects.add(convert(o, converterType));
                    }
                }
            }catch (Exception e){
                log.error(ERROR_MSG, e);
            }finally {
                // The cursor is always closed, even after a conversion failure.
                cursor.close();
            }
        return objects;
    }

    /**
     * A converter type of null throws a NullPointerException in the switch; the default branch
     * only catches values added later.
     */
    private T convert(final DBObject o, final ObjectConverterType converterType) {
        switch (converterType) {
            case SHORT: return shortConvert(o);
            case PLAIN:
            case EXTENDED:
                return plainConvert(o);
            case FULL: return fullConvert(o);
            default: return shortConvert(o);
        }
    }

    /**
     * Преобразователь записей в Java объекты (упрощённое преобразование - применять если надоба).
     * @param o - запись из базы.
     * @return - объект преобразованный из записи.
     */
    protected T shortConvert(DBObject o) {
        // Извне надо переопределять при необходимости
        return fullConvert(o);
    }

    /**
     * Преобразователь записей в Java объекты (простое преобразование).
     * @param o - запись из базы.
     * @return - объект преобразованный из записи.
     */
    protected T plainConvert(DBObject o) {
        return fullConvert(o);
    }

    /**
     * Преобразователь записей в Java объекты (полное преобразование).
     * @param o - запись из базы.
     * @return - объект преобразованный из записи.
     */
    protected T fullConvert(DBObject o) {
        return mongoTemplate.getConverter().read(entityClass, o);
    }

    /**
     * Возвращает количество объектов, удовлетворяющих условию выборки.
     * @param query - условие выборки,
     * @return - количество объектов или 0 при ошибке.
     */
    protected int count(DBObject query) {
        DBCursor cursor = getCursor(query, null, null, null);
        if (cursor!=null)
            try {
                // Counting uses the query alone; no skip or limit is applied here.
                return cursor.count();
             }catch (Exception e) {
                log.error(ERROR_MSG, e);
             }finally {
                cursor.close();
        }
        return 0;
    }

    /**
     * Удаляет записи из базы по критерию.
     * @param query - критерий отбора записей для удаления.
     * @return - количество удалённых записей.
     */
    protected int removeByQuery(Query query) {
        return mongoTemplate.remove(query, mongoTemplate.getCollectionName(entityClass)).getN();
    }
}
