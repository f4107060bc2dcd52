/*
 * Shared implementation of the custom campaign query on top of ObjectRepositoryImpl; each typed
 * repository subclasses it with its own campaign type.
 */
package su.obvaza.loyalty.service.dao;

import com.mongodb.BasicDBObject;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Sort;

import su.obvaza.loyalty.domain.Campaign;

/**
 * Custom campaign operations shared by the typed campaign repositories; subclasses bind T.
 */
public abstract class BaseCampaignRepositoryImpl<T extends Campaign> extends ObjectRepositoryImpl<T, String>
        implements CampaignMongoRepositoryCustom<T> {

    @Override
    public List<T> findByIdsByPage(Set<String> ids, Integer firstObjNum, Integer pageSize, Sort sort,
                                   ObjectConverterType converterType) {
        // Builds the Mongo filter {_id: {$in: ids}} and hands skip, page size, sort and conversion
        // to the inherited find.
        return find(new BasicDBObject("_id", new BasicDBObject("$in", ids)), firstObjNum, pageSize, sort, converterType);
    }
}
