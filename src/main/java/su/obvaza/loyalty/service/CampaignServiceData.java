package su.obvaza.loyalty.service;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.List;

import su.obvaza.loyalty.domain.CampaignProductGroup;
import su.obvaza.loyalty.domain.Cash;
import su.obvaza.loyalty.domain.CertificateGroup;
import su.obvaza.loyalty.domain.CertificateGroupSearchResult;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.ProductListItem;
import su.obvaza.loyalty.domain.ProductSearchResult;
import su.obvaza.loyalty.domain.ShopGroupLabel;
import su.obvaza.loyalty.domain.ShopLabel;
import su.obvaza.loyalty.domain.SimpleCardGroup;
import su.obvaza.loyalty.domain.cards.Card;
import su.obvaza.loyalty.domain.cards.CardGroup;
import su.obvaza.loyalty.domain.cards.CardGroupSearchResult;
import su.obvaza.loyalty.domain.cards.CardSearchResult;
import su.obvaza.loyalty.domain.cards.Client;
import su.obvaza.loyalty.domain.cards.ClientSearchResult;
import su.obvaza.loyalty.domain.cards.HistoryChange;
import su.obvaza.loyalty.domain.cards.Organization;
import su.obvaza.loyalty.domain.cards.OrganizationSearchResult;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.service.exeptions.ServerException;
import su.obvaza.loyalty.service.impl.BasicAuthRestTemplate;
import su.obvaza.loyalty.service.impl.DiscountUnloadService;
import su.obvaza.loyalty.service.impl.model.EncodedDiscount;

/**
 * Remote access to loyalty server data: cards, clients, groups, organizations and schema
 * unloading. It also checks server reachability and version compatibility.
 */
public interface CampaignServiceData extends IServerAccessibilityChecker, CompatibilityVersionService {

    /**
     * Discount groups together with their tags, loaded for the given user.
     */
    List<ShopGroupLabel> getDiscountGroupsWithTags(LoyaltyUser user) throws ClientException;

    /**
     * Запрос справочника "продуктовых тегов" у сервера ЗЭ
     *
     * @param user данные пользователя
     * @return все теги продуктов
     * @throws ClientException
     */
    List<ShopLabel> getDiscountTags(LoyaltyUser user) throws ClientException;

    /**
     * Запрос справочника "продуктовых групп" у сервера ЗЭ
     *
     * @param user данные пользователя
     * @return все группы продуктов
     * @throws ClientException
     */
    List<ShopGroupLabel> getDiscountGroups(LoyaltyUser user) throws ClientException;

    /**
     * Запрос справочника "продуктовых групп" у сервера
     *
     * @param pathFilter фильтр по пути
     * @param user       данные пользователя
     * @return все группы продуктов
     * @throws ClientException
     */
    List<CampaignProductGroup> getProductGroups(String pathFilter, String id, Boolean simple, LoyaltyUser user) throws ClientException;

    /**
     * Авторизовать на сервере
     *
     * @param login    Логин
     * @param password Пароль
     * @return Данные о пользователе
     * @throws ClientException
     */
    LoyaltyUser authorize(String login, String password) throws ClientException, ServerException;

    //-----------------------------------------------------------------------------products------------------------------------------------------------------------------------------------\\

    ProductSearchResult findProductByPage(LoyaltyUser user, String sort, int page, int pageSize, String shopCode, Boolean active, String discTagIds, Boolean discTagInAnd) throws ServiceLoyaltyException;

    /**
     * Reads a single product in the context of a shop.
     */
    ProductListItem getProduct(String productId, String shopCode, LoyaltyUser user) throws ClientException;

    /**
     * Resolves names for many product codes in one call for a single shop.
     */
    Collection<ProductListItem> getProductNamesByCodes(Collection<String> productCodes, String shopCode, LoyaltyUser user) throws ClientException;


    //    -------------------------------------------------------------------card-groups------------------------------------------------------------------------------------------------------\\


    List<SimpleCardGroup> getCardGroups(LoyaltyUser loyaltyUser) throws ClientException;

    /**
     * Получить 1 групу карт
     *
     * @param loyaltyUser данные пользователя
     * @param cardGroupId id
     * @return SimpleCardGroup
     * @throws ClientException,ServiceLoyaltyException
     */
    SimpleCardGroup getSimpleCardGroup(LoyaltyUser loyaltyUser, String cardGroupId) throws ClientException, ServiceLoyaltyException;

    //    -------------------------------------------------------------------cards------------------------------------------------------------------------------------------\\


    /**
     * Методу подсчёта количества карт
     *
     * @param loyaltyUser данные авторизации пользователя
     * @return Количество доступных карт
     */
    Integer getCardsCount(LoyaltyUser loyaltyUser) throws ServiceLoyaltyException;

    /**
     * Получение данных по карте с сервера
     *
     * @param loyaltyUser - данные авторизации пользователя
     * @param cardId      код карты
     * @return карта
     */
    Card getCard(LoyaltyUser loyaltyUser, String cardId) throws ServiceLoyaltyException;

    /**
     * Проверка на наличие такой карты в базе ЗЭ
     *
     * @param loyaltyUser - данные авторизации пользователя
     * @param cardId      id карты номер
     * @return true/false
     */
    Boolean isCardExists(LoyaltyUser loyaltyUser, String cardId) throws ServiceLoyaltyException;

    /**
     * Добавить Карту на сервер
     *
     * @param loyaltyUser данные авторизации пользователя
     * @param card        карта
     * @return token
     */
    String postCard(LoyaltyUser loyaltyUser, Card card) throws ServiceLoyaltyException;

    /**
     * Обновляет данные карты ЗЭ
     *
     * @param loyaltyUser - данные авторизации пользователя
     * @param card        карта
     */
    void putCard(LoyaltyUser loyaltyUser, Card card) throws ServiceLoyaltyException;

    /**
     * Удаляет карту из ЗЭ
     *
     * @param loyaltyUser - данные авторизации пользователя
     * @param cardId      id карты
     * @return Code HTTP
     */
    String deleteCard(LoyaltyUser loyaltyUser, String cardId) throws ServiceLoyaltyException;

    /**
     * Получить страницу list of cards.
     *
     * @param loyaltyUser   user data
     * @param sort          ASC, DESC (default: ID)
     * @param page          начальная страница (default 0)
     * @param size          размер страници (default бесконечность)
     * @param shopCode      ограничить выборку по кодам организации
     * @param clientId      то же по привязке к клиенту
     * @param cardGroupsIds то же по списку кодов групп
     * @return list of cards.
     */
    List<Card> findCard(LoyaltyUser loyaltyUser, String sort,
                        int page, int size, String shopCode, boolean desc,
                        Integer clientId, String cardGroupsIds) throws ServiceLoyaltyException;

    /**
     * Найти все карты соответствующие условиям filter с пагинацией
     *
     * @param loyaltyUser   user data
     * @param sort          ASC, DESC (default CODE)
     * @param page          начальная страница (default 0)
     * @param size          размер страници (default бесконечность)
     * @param shopName      ограничить выборку по кодам организации
     * @param clientId      то же по привязке к клиенту
     * @param cardGroupsIds то же по списку кодов групп
     * @return CardSearchResult.
     */
    CardSearchResult findCardByPage(LoyaltyUser loyaltyUser, String sort, int page,
                                    int size, String shopName, Boolean desc, Integer clientId,
                                    String cardGroupsIds) throws ServiceLoyaltyException;
//    ----------------------------------------------------------------card_groups----------------------------------------------------------------------------------------------------------------\\

    /**
     * Method of counting the number of card groups
     *
     * @param loyaltyUser user data
     * @return number of available card groups
     */
    Integer getCardGroupsCount(LoyaltyUser loyaltyUser) throws ServiceLoyaltyException;

    /**
     * Получения данных по группе карт с сервера
     *
     * @param loyaltyUser - данные авторизации пользователя
     * @param id          код группы карт
     * @return группа карт
     */
    CardGroup getCardGroup(LoyaltyUser loyaltyUser, String id) throws ServiceLoyaltyException;

    /**
     * Добавить группу Карт на сервер
     *
     * @param loyaltyUser - данные авторизации пользователя
     * @param cardGroup   группа карт
     * @return id
     */
    String postCardGroup(LoyaltyUser loyaltyUser, CardGroup cardGroup) throws ServiceLoyaltyException;

    /**
     * удаление группы карт с сервера
     *
     * @param loyaltyUser - данные авторизации пользователя
     * @param id          код группы карт
     * @return Код HTTP
     */
    String deleteCardGroup(LoyaltyUser loyaltyUser, Integer id) throws ServiceLoyaltyException;

    /**
     * Получить страницу list of card groups.
     *
     * @param loyaltyUser   user data
     * @param sort          ASC, DESC (default: ID)
     * @param page          начальная страница (default 0)
     * @param size          размер страници (default бесконечность)
     * @param shopCode      ограничить выборку по кодам организации
     * @return list of card groups.
     */
    List<CardGroup> findCardGroup(LoyaltyUser loyaltyUser, String sort, int page,
                                  int size, String shopCode, boolean desc) throws ServiceLoyaltyException;

    /**
     * Найти все группы карт соответствующие условиям filter
     *
     * @param loyaltyUser    user data
     * @param sort           ASC, DESC
     * @param page           page
     * @param size           size
     * @param shopCode       ограничить выборку по коду организации
     * @param hiddenPrintUrl ограничить выборку по наличию/отсутствию hiddenPrintUrl
     * @return CardGroupSearchResult.
     */
    CardGroupSearchResult findCardGroupByPage(LoyaltyUser loyaltyUser, String sort, int page, int size, String shopCode, boolean hiddenPrintUrl) throws ServiceLoyaltyException;

    //    ----------------------------------------------------------------clients------------------------------------------------------------------------------------------------------\\
    /**
     * Method of counting the number of clients
     *
     * @param loyaltyUser user data
     * @return number of available clients
     */
    Integer getClientCount(LoyaltyUser loyaltyUser) throws ServiceLoyaltyException;

    /**
     * Получения данных по Клиенту с сервера
     *
     * @param loyaltyUser - данные авторизации пользователя
     * @param id          код клиента
     * @return client
     */
    Client getClient(LoyaltyUser loyaltyUser, String id) throws ServiceLoyaltyException;

    /**
     * Добавить Клиента на сервер
     *
     * @param loyaltyUser - данные авторизации пользователя
     * @param client      client
     * @return id
     */
    String postClient(LoyaltyUser loyaltyUser, Client client) throws ServiceLoyaltyException;

    /**
     * Обновляет данные  Клиента на сервере
     *
     * @param loyaltyUser - данные авторизации пользователя
     * @param client      client
     */
    void putClient(LoyaltyUser loyaltyUser, Client client) throws ServiceLoyaltyException;

    /**
     * удаление Клиента с сервера
     *
     * @param loyaltyUser - данные авторизации пользователя
     * @param id          код клиента
     * @return Code HTTP
     */
    String deleteClient(LoyaltyUser loyaltyUser, String id) throws ServiceLoyaltyException;

    /**
     * Получить страницу list of clients.
     *
     * @param loyaltyUser   user data
     * @param sort          ASC, DESC (default: ID)
     * @param page          начальная страница (default 0)
     * @param size          размер страници (default бесконечность)
     * @param blocked       ограничить выборку по признаку блокировки, 0 - true, 1 - false
     * @param hasDiscountId то же по привязке к клиенту
     * @return list of clients.
     */
    List<Client> findClient(LoyaltyUser loyaltyUser, String sort,
                            int page, int size, String shopCode, Boolean desc, String blocked, Boolean blockedInAnd,
                            String cardId, Boolean cardIdInAnd, String hasDiscountId, Boolean hasDiscountIdInAnd,
                            String search, String firstName, String lastName, Boolean isSearchExact,
                            String discountGroupId, Boolean discountGroupIdInAnd) throws ServiceLoyaltyException;

    /**
     * Найти все записи соответствующие условиям sort
     *
     * @param loyaltyUser     user data
     * @param sort            ASC, DESC
     * @param page            page
     * @param size            size
     * @param shopLabelsCode        ограничить выборку по коду организации
     * @param blocked         ограничить выборку по признаку блокировки, 0 - true, 1 - false
     * @param cardId          то же по привязке к карте
     * @param hasDiscountId   то же по привязке к клиенту
     * @param discountGroupId ограничить выборку по id группы
     * @param isSearchExact   true - будет вестись поиск записи с полным совпадением
     * @param firstName       ограничить выборку по имени
     * @param lastName        ограничить выборку по фамилии
     * @return ClientSearchResult.
     */
    ClientSearchResult findClientByPage(LoyaltyUser loyaltyUser, String sort, int page, int size, String shopLabelsCode, Boolean desc, String blocked, Boolean blockedInAnd,
                                        String cardId, Boolean cardIdInAnd, String hasDiscountId, Boolean hasDiscountIdInAnd,
                                        String search, String firstName, String lastName, Boolean isSearchExact,
                                        String discountGroupId, Boolean discountGroupIdInAnd) throws ServiceLoyaltyException;

    //    -------------------------------------------------------------discount-providers-------------------------------------------------------------------------------------\\

    /**
     * @param loyaltyUser - данные авторизации пользователя
     * @param shopCode    код организации
     * @return code/name
     */
    AbstractMap.SimpleEntry<String, String> getShopInfo(LoyaltyUser loyaltyUser, String shopCode) throws ServiceLoyaltyException;

    //    -------------------------------------------------------------casses--------------------------------------------------------------\\

    /**
     * Получение данных по кассе с сервера
     *
     * @param loyaltyUser - данные авторизации пользователя
     * @param id          код кассы
     * @return касса
     */
    Cash getCash(LoyaltyUser loyaltyUser, String id) throws ServiceLoyaltyException;
//-----------------------------------------------------------------------certificateGroup---------------------------------------------------------------------------------\\


    /**
     * Method of counting the number of certificate groups
     *
     * @param loyaltyUser user data
     * @return number of available certificate groups
     */
    Integer getCertificateGroupsCount(LoyaltyUser loyaltyUser) throws ServiceLoyaltyException;

    /**
     * Получения данных по группе сертификатов с сервера
     *
     * @param loyaltyUser - данные авторизации пользователя
     * @param id          код группы сертификатов
     * @return certificateGroup
     */
    CertificateGroup getCertificateGroup(LoyaltyUser loyaltyUser, String id) throws ServiceLoyaltyException;

    /**
     * Добавить группу сертификатов на сервер
     *
     * @param certificateGroup - certificateGroup
     * @param loyaltyUser      - данные авторизации пользователя
     * @return id
     */
    String postCertificateGroup(LoyaltyUser loyaltyUser, CertificateGroup certificateGroup) throws ServiceLoyaltyException;

    /**
     * удаление группы сертификатов с сервера
     *
     * @param loyaltyUser - данные авторизации пользователя
     * @param id          код группы сертификатов
     * @return Code HTTP
     */
    String deleteCertificateGroup(LoyaltyUser loyaltyUser, String id) throws ServiceLoyaltyException;

    /**
     * Найти все группы сертификатов соответствующие условиям filter с пагинацией
     *
     * @param loyaltyUser          user data
     * @param sort                 ASC, DESC
     * @param page                 page
     * @param size                 size
     * @param code                 ограничить выборку по коду
     * @param shopCode             ограничить выборку по коду организации
     * @param certificateGroupCode ограничить выборку по привязке к сертификату
     * @return Список групп сертификатов.
     */
    CertificateGroupSearchResult findCertificateGroupByPage(LoyaltyUser loyaltyUser, String sort, int page,
                                                            int size, String code, String shopCode,
                                                            String certificateGroupCode) throws ServiceLoyaltyException;

    /**
     * search card changes HISTORY
     *
     * @param loyaltyUser           user data
     * @param sort                  ASC, DESC
     * @param page                  page
     * @param size                  size
     * @param clientCode            ограничить выборку по коду клиента
     * @param cardCode              ограничить выборку по коду карты
     * @param startDate             ограничить выборку по дате начала самого раннего объекта
     * @param endDate               ограничить выборку по дате окончания самого позднего объекта
     * @param recordTypeDescription тип записи с которой сравнить
     * @return HistoryChange list
     */
    List<HistoryChange> findHistoryChangeCard(LoyaltyUser loyaltyUser, String sort, int page, int size,
                                              String clientCode, String cardCode, String startDate, String endDate,
                                              String recordTypeDescription) throws ServiceLoyaltyException;

    /**
     * search client changes HISTORY
     *
     * @param loyaltyUser           user data
     * @param sort                  ASC, DESC
     * @param page                  page
     * @param size                  size
     * @param clientCode            ограничить выборку по коду клиента
     * @param cardCode              ограничить выборку по коду карты
     * @param startDate             ограничить выборку по дате начала самого раннего объекта
     * @param endDate               ограничить выборку по дате окончания самого позднего объекта
     * @param recordTypeDescription тип записи с которой сравнить
     * @return HistoryChange list
     */
    List<HistoryChange> findHistoryChangeClient(LoyaltyUser loyaltyUser, String sort, int page, int size,
                                                String clientCode, String cardCode, String startDate, String endDate,
                                                String recordTypeDescription) throws ServiceLoyaltyException;
    //    --------------------------------------------------------------organization----------------------------------------------------------------------------------------------------\\

    /**
     * Найти все организации соответствующие условиям filter с пагинацией
     *
     * @param loyaltyUser user data
     * @param sort        ASC, DESC
     * @param page        page
     * @param size        size
     * @param shopCode    ограничить выборку по коду организации
     * @param deleted     ограничить выборку по удалённым организациям
     * @return SearchResult.
     */
    OrganizationSearchResult findOrganizationByPage(LoyaltyUser loyaltyUser,
                                                    int page, int size, String sort, String shopCode,
                                                    boolean deleted) throws ServiceLoyaltyException;

    /**
     * Получение количества организаций с сервера
     *
     * @param loyaltyUser user data
     * @return organizations count
     */
    Integer getOrganizationsCount(LoyaltyUser loyaltyUser) throws ServiceLoyaltyException;

    /**
     * Получить данные об организации с сервера
     *
     * @param loyaltyUser user data
     * @param id          код организации
     * @return организация
     */
    Organization getOrganization(LoyaltyUser loyaltyUser, String id) throws ServiceLoyaltyException;

    /**
     * Добавить организацию на сервер
     *
     * @param loyaltyUser  user data
     * @param organization организация
     * @return Организация
     */
    String postOrganization(LoyaltyUser loyaltyUser, Organization organization) throws ServiceLoyaltyException;

    /**
     * Удалить организацию с сервера
     *
     * @param loyaltyUser user data
     * @param id          код организации
     * @return Code HTTP
     */
    String deleteOrganization(LoyaltyUser loyaltyUser, String id) throws ServiceLoyaltyException;

    /**
     * Получение всех организаций с сервера
     *
     * @param loyaltyUser user data
     * @return organizations
     */
    List<Organization> findAllOrganization(LoyaltyUser loyaltyUser) throws ServiceLoyaltyException;

    /**
     * Unloads the encoded discount schema to the server on behalf of the user.
     */
    void unloadSchema(EncodedDiscount encodedDiscount, LoyaltyUser loyaltyUser);

    /**
     * Same as the two-argument unloadSchema, but the target path gets the given prefix.
     */
    void unloadSchema(EncodedDiscount encodedDiscount, LoyaltyUser loyaltyUser, String pathPrefix);

    /**
     * Runs discount generation with the listed commands. The varargs may be empty.
     */
    void runGenerateDiscount(LoyaltyUser loyaltyUser, String testDiscount, DiscountUnloadService.RunCommand... runCommands);


    /**
     * Creates REST templates that authenticate with basic auth.
     */
    interface BasicAuthRestTemplateFactory {

        /**
         * Builds a template bound to the given credentials.
         */
        BasicAuthRestTemplate getBasicAuthRestTemplateInstance(String usernameAdress, String password);

    }
}
