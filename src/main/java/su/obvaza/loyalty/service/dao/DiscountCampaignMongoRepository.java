package su.obvaza.loyalty.service.dao;

import java.util.Collection;
import java.util.List;

import org.springframework.data.mongodb.repository.Query;

import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.DiscountCampaign;

/**
 * Campaign lookups for discount campaigns, with extra operations from
 * CampaignMongoRepositoryCustom implemented by DiscountCampaignMongoRepositoryImpl.
 */
public interface DiscountCampaignMongoRepository extends CampaignMongoRepository<DiscountCampaign,String>,
        CampaignMongoRepositoryCustom<DiscountCampaign> {


    /** Находит все кампании с данным идентификатором головной композитной кампании.
     * @param compositeParentId - идентификатор головной композитной кампании.
     * @return - коллекцию кампаний.
     * */
    List<DiscountCampaign> findByCompositeParentId(final String compositeParentId);

    /**
     * Кампании с признаком minPriceIgnored = true. Запрос задан явно: по имени метода с результатом
     * List&lt;Campaign&gt; Spring Data строил бы проекцию на абстрактный Campaign.
     */
    @Query("{'minPriceIgnored': true}")
    List<Campaign> findByMinPriceIgnoredIsTrue();

    /**
     * Считает кампании, в результатах которых есть счётчик с заданным идентификатором
     * (поле <b>results.counters._id</b>).
     * Значение больше нуля означает, что счётчик используется хотя бы в одной кампании.
     * @param counterId - идентификатор счётчика(действия).
     * @return - количество найденных кампаний.
     * */
    @Query(value = "{'results.counters._id' : ?0}", count = true)
    Long findCampaignByIdCounter(final String counterId);


    /**
     * Поиск активных кампаний в привязке к заданным группе магазинов и меткам, которыми помечены магазины.
     * @param shopGroupName - имя группы магазинов.
     * @param shopLabelsNames - коллекция с именами меток магазинов.
     * @return - коллекция найденных кампаний.
     * */
    @Query(value = "{$and: [" +
            "{'shopGroupLabels.name': ?0}," +
            " {'shopGroupLabels.labels.name': {$in: ?1}}," +
            " {'state': 'ACTIVE'}" +
            "]}",
            count = true)
    List<Campaign> findActiveByShopGroupAndShopLabelsNames(final String shopGroupName, final Collection<String> shopLabelsNames);
}
