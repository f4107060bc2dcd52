package su.obvaza.loyalty.service;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignGroup;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.ShopLabel;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.service.impl.CampaignFilter;

/**
 * Campaign storage and lifecycle operations, generic over the concrete campaign type T.
 */
public interface CampaignService<T extends Campaign> {

    /**
     * One day in milliseconds: 1440 minutes × 60000 ms = 86,400,000.
     */
    Long DAY_TIME = 1440 * 60000L;

    /**
     * Получение списка проектов со статусами: черновик, тест, пилот, блокировка
     *
     * @return Список проектов
     */
    @Deprecated
    List<T> getCampaigns();

    /**
     * Получение списка активных и завершённых проектов
     *
     * @return Список проектов
     */
    List<T> getCampaignsActiveAndEnd();

    /**
     * Получение списка проектов по состояниям
     *
     * @param states Состояния проекта, включаемые в выборку
     * @return Список проектов
     */
    List<T> getCampaignsByStates(List<CampaignState> states);

    /**
     * Получение списка групп каталогов с активными проектами
     *
     * @return Список групп каталогов
     */
    List<CampaignGroup> getCampaignGroupsWithActiveCampaigns();

    /**
     * Получение списка групп каталогов с проектами для демо VPOS
     *
     * @return Список групп каталогов
     */
    List<CampaignGroup> getCampaignGroupsWithCampaignsForDemoVpos();


    String getCampaignsCollectionName();

    /**
     * @param id ИД проекта
     * @return Проект
     */
    T getCampaign(String id);

    /**
     * @param id ИД проекта
     * @return Проект наполненный всеми составными сущностями
     */
    T getFullCampaign(String id);

    /**
     * Сохранить полный проект, включая отдельные сущности
     *
     * @param campaign Проект
     */
    void saveCampaign(T campaign) throws ServiceLoyaltyException, ClientException;

    /**
     * Сохранить полный проект в том числе и каталоги
     *
     * @param campaign Проект
     */
    void saveCampaignWithCatalogs(T campaign) throws ServiceLoyaltyException, ClientException;


    /**
     * Удалить проект с связанными сущностями, если они себя не переиспользуют
     *
     * @param id ИД проекта
     */
    void removeCampaign(String id);

    /**
     * Удалить проекты с связанными сущностями, если они себя не переиспользуют
     *
     * @param campaigns Проекты
     */
    void removeCampaigns(List<T> campaigns);

    /**
     * All campaigns that share the given code. There may be more than one.
     */
    List<T> getCampaignsByCode(final String code);

    /**
     * Campaigns whose parent id equals the given id.
     */
    List<T> getCampaignsByParentId(final String parentId);


    /**
     * Сохранить шаблон проекта
     *
     * @param template Шаблон проекта
     */
    void saveTemplateCampaign(T template);

    /**
     * Создать шаблон проекта
     *
     * @param template Шаблон проекта
     */
    void createTemplateCampaign(T template);

    /**
     * @return Список всех шаблонов проектов
     */
    List<T> getTemplateCampaigns();

    /**
     * @param id ИД шаблона проекта
     * @return Шаблон проекта
     */
    T getTemplateCampaign(String id);

    /**
     * Удалить шаблон проекта
     *
     * @param campaign Шаблон проекта
     */
    void removeCampaignTemplate(T campaign);

    /**
     * Campaigns that belong to the composite campaign with this id.
     */
    List<T> getCampaignsByCompositeParentId(String parentId);

    String getCampaignTemplateCollectionName();

    /**
     * Concrete campaign class this service works with. Used when instantiating campaigns.
     */
    Class<? extends Campaign> getType();

    List<T> getCampaignsByFilter(final CampaignFilter filter);

    /**
     * Builds a new campaign from the template with this id.
     */
    T createCampaignOfCampaignTemplate(String templateId);


    /**
     * Creates a draft active campaign from a template. The reflective exceptions come from
     * instantiating the campaign class.
     */
    void createDraftActiveCampaign(String templateId) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, ServiceLoyaltyException, ClientException;

    /**
     * Instantiates type T reflectively, which is why reflective exceptions are declared.
     */
    T createCampaign() throws IllegalAccessException, InstantiationException;


    /**
     * Activates the campaign on behalf of the given user. Server or client failures surface as the
     * declared exceptions.
     */
    void activateCampaign(T campaign, LoyaltyUser currentUser) throws ServiceLoyaltyException, ClientException;

    /**
     * Reports whether a campaign with this id exists.
     */
    boolean isExist(String campaignId);

    /**
     * Campaigns built from the given result template. The template overloads below search
     * templates instead.
     */
    List<T> getCampaignsByResultTemplateId(String resultTemplateId);

    /**
     * Templates for which the minimum price is ignored.
     */
    List<T> getCampaignTemplatesMinPriceIgnored();

    List<T> getTemplatesByResultTemplateId(String resultTemplateId);

    /**
     * Campaigns that use the given condition template.
     */
    List<T> getCampaignsByConditionTemplateId(String conditionTemplateId);

    List<T> getTemplatesByConditionTemplateId(String conditionTemplateId);

    /**
     * Получение активных проектов по меткам магазинов
     */
    List<T> getActiveByShopLabelCodes(List<ShopLabel> codes);
}
