package su.obvaza.loyalty.service.dao;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.data.repository.NoRepositoryBean;

import su.obvaza.loyalty.domain.Campaign;

/**
 * Общие запросы ко всем коллекциям кампаний; каждая кампания своего типа хранится в своей коллекции.
 */
@NoRepositoryBean
public interface CampaignMongoRepository<T extends Campaign, ID extends Serializable> extends MongoRepository<T, ID> {

    /** Черновики, созданные на основе кампании с данным идентификатором. */
    List<T> findByParentId(final String parentId);

    /**
     * Returns a list because codes are not treated as unique. Each typed repository runs this
     * query against its own collection, so a code is matched within one campaign type only.
     */
    List<T> findByCode(final String code);

    /** Кампании, построенные по шаблону результата (шаблон хранится вложенным в поле resultTemplate). */
    @Query("{'resultTemplate._id': ?0}")
    List<T> findByResultTemplateId(final String templateId);

    /** Кампании, в условиях которых использован шаблон условия (conditions.template). */
    @Query("{'conditions.template._id': ?0}")
    List<T> findByConditionTemplateId(final String templateId);
}
