package su.obvaza.loyalty.service.dao;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Sort;

import su.obvaza.loyalty.domain.Campaign;

/**
 * Operations on campaigns that Spring Data cannot derive; implemented by BaseCampaignRepositoryImpl.
 */
public interface CampaignMongoRepositoryCustom<T extends Campaign> {

    /**
     * Возвращает порцию кампаний из заданного набора идентификаторов.
     * @param ids - идентификаторы кампаний,
     * @param firstObjNum - сколько пропустить с начала,
     * @param pageSize - длина порции,
     * @param sort - условия сортировки,
     * @param converterType - тип преобразователя записей в объекты.
     * @return - список найденных кампаний.
     */
    List<T> findByIdsByPage(Set<String> ids, Integer firstObjNum, Integer pageSize, Sort sort,
                            ObjectConverterType converterType);
}
