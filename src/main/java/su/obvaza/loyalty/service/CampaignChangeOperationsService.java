package su.obvaza.loyalty.service;

import java.util.Collection;

import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.service.exeptions.ClientException;

/**
 * Обеспечивает операции с изменением кампании внутри сервисного слоя,
 * когда по различным причинам нельзя производить прямое изменение и сохранение кампании.
 */
public interface CampaignChangeOperationsService {

    /**
     * устанавливает для сохраняемой кампании ID, полученный с сервера лояльности.
     * Входящая кампания не должна иметь ID, иначе будет возвращет без изменений.
     *
     * @param campaign не блокированная кампания
     * @param user     a user
     */
    Campaign changeCatalogIdServer(Campaign campaign, LoyaltyUser user);

    /**
     * устанавливает для сохраняемой кампании случайный catalog ID
     * Входящая кампания не должна иметь ID, иначе будет возвращет без изменений.
     *
     * @param campaign не блокированная кампания
     */
    Campaign changeCatalogIdRandom(Campaign campaign);

    /**
     * удаляет из сохраняемой кампании выбывшие с момента открытия кампании
     * на редактирование каталоги (удалены из магазина).
     *
     * @param campaign не блокированная кампания
     */
    Campaign removeExcessCatalogs(Campaign campaign) throws ClientException;

    /**
     * удаляет из сохраняемой кампании выбывшие с момента открытия кампании
     * на редактирование группы карт (удалены из магазина).
     *
     * @param campaign не блокированная кампания
     */
    Campaign removeExcessCardCroups(Campaign campaign) throws ClientException;

    /**
     * удаляет из сохраняемой кампании выбывшие с момента открытия кампании
     * на редактирование группы продуктов (удалены из магазина).
     *
     * @param campaign не блокированная кампания
     */
    Campaign removeExcessProductGroups(Campaign campaign) throws ClientException;

    /**
     * Актулизирует значение для специального аттрибута в сохраняемой кампании
     * путем сравнения со значением этого атрибута, полученного с сервера и увеличения его на 1.
     * В случае отсутствия такого аттрибута создает его.
     * Как правило, это значение после обновления должно быть 0, так как
     * оно необходимо лишь при первом сохранении кампании.
     *
     * @param campaign не блокированная кампания
     * @throws ClientException в случае, если кампания помечена как не блокированная, иначе ничего
     */
    Campaign changeIdCounter(Campaign campaign) throws ClientException;

    /**
     * производит попытку удалить каталоги из репозитория
     *
     * @param catalogs коллекция каталогов
     */
    void removeCatalogs(Collection<Catalog> catalogs);
}
