/*
 * Talks to a remote server's REST API for discount groups and labels, product groups and products,
 * cards, clients, card and certificate groups, organizations, shops, cash terminals, login,
 * version checks and discount unloading. Every URL is assembled from PROTOCOL, host, port and
 * contextPath, and only resetProfile fills those, so it must run before any request. Per-user
 * calls share a RestTemplate cached under the user's username:password in a map that postConstruct
 * creates. Discount-label, product and card-group reads go through retryBlock, which repeats a
 * lambda returning Either. Most other methods try once and rethrow RestClientException as
 * ServiceLoyaltyException.
 */
package su.obvaza.loyalty.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.ui.ModelMap;
import org.springframework.util.ObjectUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import su.obvaza.loyalty.domain.CampaignProductGroup;
import su.obvaza.loyalty.domain.Cash;
import su.obvaza.loyalty.domain.CertificateGroup;
import su.obvaza.loyalty.domain.CertificateGroupSearchResult;
import su.obvaza.loyalty.domain.CsRights;
import su.obvaza.loyalty.domain.CsUser;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.ProductListItem;
import su.obvaza.loyalty.domain.ProductSearchResult;
import su.obvaza.loyalty.domain.RightsSection;
import su.obvaza.loyalty.domain.ServerInfo;
import su.obvaza.loyalty.domain.ShopGroupLabel;
import su.obvaza.loyalty.domain.ShopLabel;
import su.obvaza.loyalty.domain.SimpleCardGroup;
import su.obvaza.loyalty.domain.WebUser;
import su.obvaza.loyalty.domain.cards.Card;
import su.obvaza.loyalty.domain.cards.CardGroup;
import su.obvaza.loyalty.domain.cards.CardGroupSearchResult;
import su.obvaza.loyalty.domain.cards.CardSearchResult;
import su.obvaza.loyalty.domain.cards.Client;
import su.obvaza.loyalty.domain.cards.ClientSearchResult;
import su.obvaza.loyalty.domain.cards.HistoryChange;
import su.obvaza.loyalty.domain.cards.Organization;
import su.obvaza.loyalty.domain.cards.OrganizationSearchResult;
import su.obvaza.loyalty.service.CampaignServiceData;
import su.obvaza.loyalty.service.IServerInfoChecker;
import su.obvaza.loyalty.service.ServiceLoyaltyException;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.service.exeptions.ServerException;
import su.obvaza.loyalty.service.impl.model.EncodedDiscount;
import su.obvaza.loyalty.service.impl.utils.RestServiceUtil;
import su.obvaza.loyalty.util.LoyaltyPropertyProfileAware;
import su.obvaza.loyalty.util.service.PropertyService;

/**
 * Реализация взаимодействия с КС.
 */
@Service
public class RestCampaignDataService extends LoyaltyPropertyProfileAware implements CampaignServiceData, IServerInfoChecker, Serializable {

    /**
     * Логгер.
     */
    private static final Logger log = LoggerFactory.getLogger(RestCampaignDataService.class);

    /**
     * Протокол.
     */
    private static final String PROTOCOL = "http://";

    /**
     * Ид кластера.
     */
    private static final String CLUSTER_ID_PROPERTY = "cluster_id";

    /**
     * Поиск по name_like.
     */
    private static final String NAME_LIKE_PROPERTY = "name_like";

    /**
     * Group name that getDiscountGroups and getDiscountTags replace with a fixed display name
     * before returning. The comparison is exact, so a name that differs only in case is left as it
     * is.
     */
    private static final String SHOP_GROUP_PROPERTY = "SHOP_GROUP";

    /**
     * Путь к api для работы с группами.
     */
    private static final String CARD_GROUP_REST_PATH = "rest/dictionaries/cardGroups";

    /**
     * Сообщение о несовместимости версий.
     */
    private static final String COMPATIBILITY_MESSAGE =
            "Текущая версия LoyaltyManagement несовместима с версией кассового сервера N {0}, " +
                    "номер сборки {1}, тип {2}, версия API {3}. Обратитесь к администратору.";

    /**
     * Static, so every instance of this class shares one cache. It is keyed by the full
     * system/info URL string, so getServerInfo and isAccessServer can answer repeated calls within
     * five seconds of a successful fetch without a network round trip. A new host gives a new key
     * and misses the cache.
     */
    private static final Cache<String, ServerInfo> serverInfoCache = CacheBuilder.newBuilder()
            .expireAfterWrite(5, TimeUnit.SECONDS)
            .build();

    /**
     * Form-encodes a value as UTF-8 with URLEncoder. For example, "a b&c" becomes "a+b%26c":
     * spaces turn into '+' (query-string form encoding) rather than %20.
     */
    public static String urlEscape(String urlParam) {
        String escapedParam;

        try {
            escapedParam = URLEncoder.encode(urlParam, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // Every Java platform is required to support UTF-8, so this branch is not expected to
            // run. If it did, the value would be returned unencoded and the failure only logged.
            log.error("Can`t escape param: {}", urlParam);

            escapedParam = urlParam;
        }

        return escapedParam;
    }

    /**
     * Шаблоны REST по ключу "логин:пароль".
     */
    private Map<String, RestTemplate> restTemplates;
    /**
     * Maps a shop id to a (title, shopCode) pair and is filled by getShopInfo. Entries expire
     * durationShopCache minutes after being written, and resetProfile drops them all.
     */
    private final Cache<String, java.util.AbstractMap.SimpleEntry<String, String>> shopsCache;
    /**
     * Maps a terminal id to its Cash and is filled by getCash. Only non-null responses are stored;
     * entries expire durationCashCache minutes after writing, and resetProfile clears them.
     */
    private final Cache<String, Cash> cashesCache;
    private CsUserConvertor csUserConvertor;
    private PropertyService propertyService;
    private CampaignLoggingHelperService campaignLoggingHelperService;
    /**
     * host, port and contextPath are joined into every request URL. They stay null until
     * resetProfile reads them from the property service.
     */
    private String host;
    private String port;
    private String contextPath;
    /**
     * Service account credentials. A login that matches both of them is granted ADMIN by authorize
     * without contacting the server.
     */
    private String serviceUsername;
    private String servicePassword;
    /**
     * Shop id used by the unloadSchema and runGenerateDiscount overloads that take no shopId. A
     * value starting with "${" is treated as unset, and no shopId parameter is sent.
     */
    private String shopCode;
    /**
     * Cluster id that discount groups and labels must carry to be kept. Since it is initialized to
     * null, only groups without a cluster id pass the filter.
     */
    private String validClusterID = null;
    /**
     * Number of tries retryBlock makes before giving up. Zero or less means the lambda never runs
     * and retryBlock throws at once.
     */
    private Integer attemptsCount;
    /**
     * Pause in milliseconds between failed tries in retryBlock. It is not applied after the last
     * try.
     */
    private Integer attemptTimeoutMs;

    /**
     * Reloads connection settings, service credentials and the default shop code from the property
     * service. It also clears the shop and cash caches, because entries fetched from one host
     * would otherwise keep being served for another until they expired.
     */
    public void resetProfile() {
        this.host = this.propertyService.getProperty("client.host");
        this.port = this.propertyService.getProperty("client.port");
        this.contextPath = this.propertyService.getProperty("client.contextPath");
        this.serviceUsername = this.propertyService.getProperty("service.username");
        this.servicePassword = this.propertyService.getProperty("service.password");
        this.shopsCache.invalidateAll();
        this.cashesCache.invalidateAll();
        this.shopCode = this.propertyService.getProperty("exchanger.rest.shop");
    }

    /**
     * Receives retry and cache settings from Spring properties, with defaults of 3 attempts, 500
     * ms between them and 5 minutes for both caches. Connection settings are not read here;
     * resetProfile supplies them.
     */
    @Autowired
    public RestCampaignDataService(CsUserConvertor csUserConvertor, PropertyService propertyService,
                                   CampaignLoggingHelperService campaignLoggingHelperService,
                                   @Value("${loyalty.campaigns.rest.attempts.count:3}") Integer attemptsCount,
                                   @Value("${loyalty.campaigns.rest.attempts.timeout.ms:500}") Integer attemptTimeoutMs,
                                   @Value("${su.obvaza.loyalty.cache.shop.duration.time:5}") Integer durationShopCache,
                                   @Value("${su.obvaza.loyalty.cache.cash.duration.time:5}") Integer durationCashCache) {
        this.csUserConvertor = csUserConvertor;
        this.propertyService = propertyService;
        this.campaignLoggingHelperService = campaignLoggingHelperService;
        this.attemptsCount = attemptsCount;
        this.attemptTimeoutMs = attemptTimeoutMs;
        // Both caches are built once here with a fixed expiry in minutes. Changing the duration
        // properties afterwards does not affect this instance.
        this.shopsCache = CacheBuilder.newBuilder().expireAfterWrite(durationShopCache, TimeUnit.MINUTES).build();
        this.cashesCache = CacheBuilder.newBuilder().expireAfterWrite(durationCashCache, TimeUnit.MINUTES).build();
    }

    /**
     * Runs the parent's postConstruct first and then creates the template map. getRestTemplate,
     * and through it every per-user request, needs this map to exist.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        // A ConcurrentHashMap, so that concurrent requests with the same credentials build at most
        // one template through computeIfAbsent.
        restTemplates = new ConcurrentHashMap<>();
    }

    /**
     * Returns the template cached under the username, ":" and password joined by
     * RestServiceUtil.buildString, creating it on first use. Two users share a template only when
     * both name and password match. A changed password gets a fresh template, and the old one
     * stays in the map.
     */
    public RestTemplate getRestTemplate(String username, String password) {
        String key = RestServiceUtil.buildString(username, ":", password);

        return restTemplates.computeIfAbsent(key, (s) -> {
            RestTemplate restTemplate = new BasicAuthRestTemplate(username, password);
            // Wraps the template's current request factory in a buffering one. This keeps request
            // and response bodies in memory so they can be read more than once along the chain.
            restTemplate.setRequestFactory(new BufferingClientHttpRequestFactory(restTemplate.getRequestFactory()));
            // Replaces any interceptors already on the template with a single
            // LoggingRequestInterceptor.
            restTemplate.setInterceptors(Collections.singletonList(new LoggingRequestInterceptor()));

            return restTemplate;
        });
    }

    /**
     * Получить группы скидочных тэгов.
     *
     * @return {@link List<ShopGroupLabel>} список групп скидочных тэгов.
     */
    @Override
    public List<ShopGroupLabel> getDiscountGroupsWithTags(LoyaltyUser user) throws ClientException {

        // Both loads go through retryBlock and throw ClientException after their last failed try.
        // An empty list from either one leads to an empty or unmatched result rather than an
        // error.
        final List<ShopGroupLabel> groupLabels = getDiscountGroups(user);
        final List<ShopLabel> shopLabels = getDiscountTags(user);
        if ((groupLabels == null) || (shopLabels == null)) {
            return new ArrayList<>();
        }
        // Attaches each label to the equal group in groupLabels, matched through
        // ShopGroupLabel.equals, then clears the label's own group reference so the link runs from
        // group to label only. Labels whose group is not in the list are dropped from the result,
        // since only groups are returned. For example, labels A and B pointing to group G yield [G
        // holding A and B].
        for (ShopLabel shopLabel : shopLabels) {
            if (groupLabels.contains(shopLabel.getShopGroupLabel())) {
                groupLabels.get(groupLabels.indexOf(shopLabel.getShopGroupLabel())).addLabel(shopLabel);
                shopLabel.setShopGroupLabel(null);
            }
        }
        return groupLabels;
    }

    /**
     * Performs the same merge as getDiscountGroupsWithTags. It also returns diagnostic text
     * describing the groups and labels as they arrived from the server, before merging.
     */
    public InfoAboutProcessOfFetchDiscountTags getExtandedDiscountGroupsWithTags(LoyaltyUser user) throws ClientException {

        final List<ShopGroupLabel> groupLabels = getDiscountGroups(user);
        final List<ShopLabel> shopLabels = getDiscountTags(user);
        // Must be built before the merge loop, because its constructor reads each label's group
        // and the loop below sets that group to null for every matched label.
        final InfoAboutProcessOfFetchDiscountTags info = new InfoAboutProcessOfFetchDiscountTags(groupLabels, shopLabels);
        if ((groupLabels == null) || (shopLabels == null)) {
            info.setResult(new ArrayList<>());
            return info;
        }
        for (ShopLabel shopLabel : shopLabels) {
            if (groupLabels.contains(shopLabel.getShopGroupLabel())) {
                groupLabels.get(groupLabels.indexOf(shopLabel.getShopGroupLabel())).addLabel(shopLabel);
                shopLabel.setShopGroupLabel(null);
            }
        }
        // The result holds the merged groups, while getInfo still describes the lists as they were
        // before merging.
        info.setResult(groupLabels);
        return info;
    }

    /**
     * Получить список объектов (см. {@link ShopGroupLabel})
     * с информацией о группах скидочных меток.
     *
     * @return - результат
     */
    @Override
    public List<ShopGroupLabel> getDiscountGroups(LoyaltyUser user) throws ClientException {

        log.debug("Load discount groups from cluster ID {}", validClusterID);

        RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

        ParameterizedTypeReference<List<ShopGroupLabel>> resultGroupType =
                new ParameterizedTypeReference<List<ShopGroupLabel>>() {
                };
        // Makes one GET per try. Server errors, unreadable bodies and I/O failures become the
        // "server error" message; any other RestClientException or a bad URI becomes the "server
        // unavailable" message. retryBlock repeats on either and finally throws ClientException
        // with the last message. A successful empty body yields null, which is handled below.
        final List<ShopGroupLabel> groupLabels = retryBlock(() -> {
            try {
                List<ShopGroupLabel> result = restTemplate.exchange(URI.create(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/shopGroupLabels")),
                        HttpMethod.GET, null, resultGroupType).getBody();
                return Either.right(result);
            } catch (HttpServerErrorException | org.springframework.http.converter.HttpMessageNotReadableException
                    | org.springframework.web.client.ResourceAccessException e) {
                return Either.left("Ошибка сервера", e);
            } catch (RestClientException | IllegalArgumentException e) {
                return Either.left("Сервер недоступен", e);
            }
        });

        // A null body is treated as "no groups" rather than as an error.
        if (groupLabels == null) {
            return new ArrayList<>();
        }

        // Filters in place through the iterator, because removing inside a for-each would throw
        // ConcurrentModificationException. A group survives only when its cluster id equals
        // validClusterID, or when both are null. With validClusterID "5", groups with cluster "5"
        // stay, while groups with "6" or with none are removed.
        for (Iterator<ShopGroupLabel> iterator = groupLabels.iterator(); iterator.hasNext(); ) {
            ShopGroupLabel groupLabel = iterator.next();

            // если группа называется SHOP_GROUP, то переименовываем группу
            if (SHOP_GROUP_PROPERTY.equals(groupLabel.getName())) {
                groupLabel.setName("Магазин");
            }

            if (groupLabel.getClusterId() != null) {
                if (!groupLabel.getClusterId().equals(validClusterID)) {
                    iterator.remove();
                }
            } else {
                if (validClusterID != null) {
                    iterator.remove();
                }
            }
        }
        return groupLabels;
    }

    /**
     * Получить список объектов (см. {@link ShopLabel})
     * с информацией о скидочных метках.
     *
     * @return - результат
     */
    @Override
    public List<ShopLabel> getDiscountTags(LoyaltyUser user) throws ClientException {

        log.debug("Load discount tags from cluster ID {}", validClusterID);

        RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

        ParameterizedTypeReference<List<ShopLabel>> resultLabelType =
                new ParameterizedTypeReference<List<ShopLabel>>() {
                };
        // Same retry behaviour and error mapping as the group load above, but against
        // rest/shopLabels.
        final List<ShopLabel> shopLabels = retryBlock(() -> {
            try {
                List<ShopLabel> result = restTemplate.exchange(URI.create(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/shopLabels")), HttpMethod.GET, null, resultLabelType).getBody();
                return Either.right(result);
            } catch (HttpServerErrorException | org.springframework.http.converter.HttpMessageNotReadableException
                    | org.springframework.web.client.ResourceAccessException e) {
                return Either.left("Ошибка сервера", e);
            } catch (RestClientException | IllegalArgumentException e) {
                return Either.left("Сервер недоступен", e);
            }
        });

        if (shopLabels == null) {
            return new ArrayList<>();
        }

        // Each label is judged by its own group. Labels without a group are logged and removed;
        // the others face the same cluster filter as getDiscountGroups, so a label survives only
        // if its group would survive there. The rename is repeated here because each deserialized
        // label carries its own group object.
        for (Iterator<ShopLabel> iterator = shopLabels.iterator(); iterator.hasNext(); ) {
            ShopLabel shopLabel = iterator.next();
            if (shopLabel.getShopGroupLabel() != null) {
                // если группа называется SHOP_GROUP, то переименовываем группу
                if (shopLabel.getShopGroupLabel().getName().equals(SHOP_GROUP_PROPERTY)) {
                    shopLabel.getShopGroupLabel().setName("Магазин");
                }

                if (shopLabel.getShopGroupLabel().getClusterId() != null) {
                    if (!shopLabel.getShopGroupLabel().getClusterId().equals(validClusterID)) {
                        iterator.remove();
                    }
                } else {
                    if (validClusterID != null) {
                        iterator.remove();
                    }
                }
            } else {
                log.warn("Shop label without shop group {}", shopLabel);
                iterator.remove();
            }
        }

        return shopLabels;
    }

    /**
     * Получить номенклатуру для товарной кампании.
     *
     * @return - результат
     */
    @Override
    public List<CampaignProductGroup> getProductGroups(String productCode, String shopId,
                                                       Boolean rootGroup, LoyaltyUser user)
            throws ClientException {

        Long countGroup = null;

        // First asks how many product groups the shop has, then requests all of them in one page
        // sized to that count. The shop id is added through UriComponentsBuilder, which encodes
        // it.
        URI url = UriComponentsBuilder.fromUriString(
                RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/tmcGroups/count")
        ).queryParam("shopid", shopId).build().encode().toUri();

        RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

        // HttpServerErrorException, an unreadable body or a ClassCastException becomes the "server
        // error" message. Any other RestClientException (including 4xx and I/O failures) and bad
        // arguments become "server unavailable". Both kinds are retried.
        countGroup = retryBlock(() -> {
            try {
                Long result = restTemplate.getForObject(url, Long.class);
                return Either.right(result);
            } catch (HttpServerErrorException | org.springframework.http.converter.HttpMessageNotReadableException | ClassCastException e) {
                return Either.left("Ошибка сервера", e);
            } catch (RestClientException | IllegalArgumentException e) {
                return Either.left("Сервер недоступен", e);
            }
        });

        List<CampaignProductGroup> campaignProductGroups = new ArrayList<>();
        // A missing or non-positive count returns an empty list and skips the second request. For
        // example, a count of 0 means tmcGroups is never called.
        if ((countGroup == null) || (countGroup <= 0)) {
            log.warn("Size product group is empty");
            return campaignProductGroups;
        }

        UriComponentsBuilder uriComponentsBuilder =
                UriComponentsBuilder.fromUriString(
                        RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/tmcGroups"));

        // rootGroup is unboxed here, so it must not be null. When it is true, rootGroups=true is
        // added; when productCode is given, parentGroupCode narrows the result to the children of
        // that group.
        if (rootGroup) {
            uriComponentsBuilder.queryParam("rootGroups", true);
        }

        if (productCode != null) {
            uriComponentsBuilder.queryParam("parentGroupCode", productCode);
        }

        // size equals the count fetched above, so the whole list fits on one page. For example, a
        // shop with 120 groups gets size=120.
        uriComponentsBuilder.queryParam("size", countGroup);

        uriComponentsBuilder.queryParam("shopid", shopId);

        final URI targetUrl = uriComponentsBuilder.build().encode().toUri();
        // This lambda catches only 4xx, 5xx, unreadable bodies and ClassCastException. An I/O
        // failure (ResourceAccessException) is not caught, so it leaves retryBlock on the first
        // try without being retried.
        final ResponseEntity<CampaignProductGroup[]> responseEntity = retryBlock(() -> {
            try {
                ResponseEntity<CampaignProductGroup[]> result = restTemplate.getForEntity(targetUrl, CampaignProductGroup[].class);
                return Either.right(result);
            } catch (HttpClientErrorException e) {
                return Either.left("Сервер недоступен", e);
            } catch (HttpServerErrorException | org.springframework.http.converter.HttpMessageNotReadableException | ClassCastException e) {
                return Either.left("Ошибка сервера", e);
            }
        });


        CampaignProductGroup[] objects = responseEntity.getBody();

        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add to or
        // remove from the result.
        campaignProductGroups = Arrays.asList(objects);

        // A single group without a code rejects the whole response with ClientException.
        for (CampaignProductGroup campaignProductGroup : campaignProductGroups) {
            if (campaignProductGroup.getCode() == null) {
                throw new ClientException();
            }
        }

        return campaignProductGroups;
    }

    /**
     * Logs a user in. The service account is recognized locally; any other login is checked by
     * POSTing the credentials to rest/login and then loading the user record with the same
     * credentials. Returns null when either response body is empty. serviceUsername and
     * servicePassword must already be set by resetProfile, because equals is called on them.
     */
    @Override
    public LoyaltyUser authorize(final String login, final String pass)
            throws ClientException, ServerException {

        LoyaltyUser loyaltyUser = null;

        /* Если предоставленные логин и пароль совпадают с сервисным аккаунтом, то
        проверку авторизации на сервере КС не делаем, а наделяем правами администратора. */
        if (serviceUsername.equals(login) && servicePassword.equals(pass)) {
            // The service user is converted with empty rights, and whatever rights the converter
            // set are then replaced by ADMIN alone.
            loyaltyUser = csUserConvertor.convert(new CsUser(serviceUsername, servicePassword, new CsRights()));
            loyaltyUser.getRightsSectionsUser().clear();
            loyaltyUser.getRightsSectionsUser().add(RightsSection.ADMIN);
        } else {
            WebUser webUser = null;
            CsUser csUser = null;
            // A plain template outside the per-user cache. The login request carries the
            // credentials in its body instead.
            RestTemplate restTemplate = new RestTemplate();
            try {
                // Авторизация.
                webUser = restTemplate.postForObject(
                        RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/login"),
                        new CsUser(login, pass, null),
                        WebUser.class);
                // Only a non-null login answer leads to the user lookup, which uses a new template
                // built from the same login and password.
                if (webUser != null) {
                    // Получение пользователя.
                    restTemplate = new BasicAuthRestTemplate(login, pass);
                    csUser = restTemplate.getForObject(
                            RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/users/", login),
                            CsUser.class);
                    if (csUser != null) {
                        // The server's user record gets the password entered here before
                        // conversion, so the converter has it available.
                        csUser.setPassword(pass);
                        loyaltyUser = csUserConvertor.convert(csUser);
                    }
                }
            } catch (IllegalArgumentException | HttpClientErrorException e) {
                throw new ClientException("Ошибка клиента.", e);
            } catch (HttpServerErrorException | ResourceAccessException e) {
                throw new ServerException("Ошибка сервера.", e);
            } catch (RestClientException e) {
                log.error("Failed get user: " + login, e);
                campaignLoggingHelperService.logSimpleMessage("Ошибка регистрации пользователя в системе.");
                throw new ClientException(e.toString());
            }
        }

        return loyaltyUser;
    }

    /**
     * Searches products one page at a time, with a single try. page and size are always sent.
     * cluster_id, code and name are sent only when non-empty, and code_like and name_like only
     * alongside their value and when not null. For example, code "12", codeLike true and an empty
     * name send page, size, code=12 and code_like=true.
     */
    @Override
    public ProductSearchResult findProductByPage(LoyaltyUser user,
                                                 String clusterId,
                                                 int pageNumber, int pageSize,
                                                 String code, Boolean codeLike,
                                                 String name, Boolean nameLike)
            throws ServiceLoyaltyException {
        try {
            UriComponentsBuilder builder = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/tmcs/bypage"))
                    .queryParam("page", pageNumber )
                    .queryParam("size", pageSize);
            if (!StringUtils.isEmpty(clusterId)) {
                builder.queryParam(CLUSTER_ID_PROPERTY, clusterId);
            }
            if (!StringUtils.isEmpty(code)) {
                builder.queryParam("code", code);
                if (codeLike != null) {
                    builder.queryParam("code_like", codeLike);
                }
            }
            if (!StringUtils.isEmpty(name)) {
                builder.queryParam("name", name);
                if (nameLike != null) {
                    builder.queryParam(NAME_LIKE_PROPERTY, nameLike);
                }
            }

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            ResponseEntity<ProductSearchResult> value = restTemplate.exchange(
                    builder.build().encode().toUri(),
                    HttpMethod.GET, null, new ParameterizedTypeReference<ProductSearchResult>() {
                    });

            return value.getBody();
        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }


    @Override
    public ProductListItem getProduct(String productCode, String shopId, LoyaltyUser user)
            throws ClientException {
        // Fetches one product by code for a shop, with retries. The URL is a plain string with the
        // query appended, so RestTemplate treats it as a URI template: it encodes the whole
        // string, and any {name} inside productCode or shopId would be read as a template
        // variable.
        RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());
        String url = RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath,
                "rest/dictionaries/tmcs/", productCode, "?shopid=", shopId);
        ProductListItem productListItem = null;

        productListItem = retryBlock(() -> {
            try {
                ProductListItem result = restTemplate.getForObject(url, ProductListItem.class);
                return Either.right(result);
            } catch (HttpClientErrorException e) {
                return Either.left("Сервер недоступен", e);
            } catch (HttpServerErrorException | org.springframework.http.converter.HttpMessageNotReadableException e) {
                return Either.left("Ошибка сервера", e);
            }
        });
        return productListItem;
    }

    @Override
    public Collection<ProductListItem> getProductNamesByCodes(Collection<String> productCodes, String shopId, LoyaltyUser user)
            throws ClientException {
        RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());
        // The codes are joined with commas into one query value, and an empty collection sends
        // codes with an empty value. For ["A1","B2"] and shop "7", the query ends with
        // ?shopid=7&codes=A1,B2.
        String codes = String.join(",", productCodes);
        String url = RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath,
                "rest/dictionaries/tmcs/namesByCodes/", "?shopid=", shopId, "&codes=", codes);
        Collection<ProductListItem> productListItem = null;
        ParameterizedTypeReference<Collection<ProductListItem>> resultProductsType =
                new ParameterizedTypeReference<Collection<ProductListItem>>() {
                };
        productListItem = retryBlock(() -> {
            try {
                // exchange with a String URL also treats it as a URI template. The type reference
                // keeps the element type, so the body is read as ProductListItem objects rather
                // than maps.
                Collection<ProductListItem> result = restTemplate.exchange(url,
                        HttpMethod.GET, null, resultProductsType).getBody();
                return Either.right(result);
            } catch (HttpClientErrorException e) {
                return Either.left("Сервер недоступен", e);
            } catch (HttpServerErrorException | org.springframework.http.converter.HttpMessageNotReadableException e) {
                return Either.left("Ошибка сервера", e);
            }
        });
        return productListItem;
    }

    /**
     * Exposes the live template map, not a copy. Entries added through it are picked up by
     * getRestTemplate.
     */
    public Map<String, RestTemplate> getRestTemplates() {
        return restTemplates;
    }

    /**
     * Replaces the whole template cache. The given map must allow concurrent use, because
     * getRestTemplate calls computeIfAbsent on it from any request thread.
     */
    public void setRestTemplates(Map<String, RestTemplate> restTemplates) {
        this.restTemplates = restTemplates;
    }


    @Override
    public List<SimpleCardGroup> getCardGroups(LoyaltyUser user) throws ClientException {

        // Uses the same count-then-fetch pattern as getProductGroups: the count from
        // cardGroups/count becomes the size of a single page request, so one call returns every
        // card group.
        URI url = UriComponentsBuilder.fromUriString(
                RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, CARD_GROUP_REST_PATH + "/count")
        ).build().encode().toUri();

        RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

        final Long countGroup = retryBlock(() -> {
            try {
                Long result = restTemplate.getForObject(url, Long.class);
                return Either.right(result);
            } catch (HttpServerErrorException | org.springframework.http.converter.HttpMessageNotReadableException | ClassCastException e) {
                return Either.left("Ошибка сервера", e);
            } catch (RestClientException | IllegalArgumentException e) {
                return Either.left("Сервер недоступен", e);
            }
        });

        List<SimpleCardGroup> cardGroups = new ArrayList<>();
        // A null or non-positive count returns an empty list and skips the second request.
        if ((countGroup == null) || (countGroup <= 0)) {
            return cardGroups;
        }

        UriComponentsBuilder uriComponentsBuilder =
                UriComponentsBuilder.fromUriString(
                        RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, CARD_GROUP_REST_PATH));

        uriComponentsBuilder.queryParam("size", countGroup);

        final URI targetUrl = uriComponentsBuilder.build().encode().toUri();
        // Unlike getProductGroups, this lambda also maps bad arguments and every other
        // RestClientException, including I/O failures, to "server unavailable", so those failures
        // are retried too.
        final ResponseEntity<SimpleCardGroup[]> responseEntity = retryBlock(() -> {
            try {
                ResponseEntity<SimpleCardGroup[]> result = restTemplate.getForEntity(targetUrl, SimpleCardGroup[].class);
                return Either.right(result);
            } catch (HttpServerErrorException | org.springframework.http.converter.HttpMessageNotReadableException | ClassCastException e) {
                return Either.left("Ошибка сервера", e);
            } catch (IllegalArgumentException | RestClientException e) {
                return Either.left("Сервер недоступен", e);
            }
        });

        SimpleCardGroup[] objects = responseEntity.getBody();

        // The groups are copied into the mutable ArrayList created above, so the caller can change
        // the returned list.
        cardGroups.addAll(Arrays.asList(objects));

        return cardGroups;
    }

    /**
     * Reads one card group at cardGroups/id/{id} with a single try. pathSegment encodes the id as
     * one segment, so an id "a/b" is sent as a%2Fb instead of adding a path level. Errors and bad
     * arguments become ServiceLoyaltyException.
     */
    @Override
    public SimpleCardGroup getSimpleCardGroup(LoyaltyUser user, String id) throws ClientException, ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, CARD_GROUP_REST_PATH)
            ).pathSegment("id", id).build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            return restTemplate.getForObject(url, SimpleCardGroup.class);
        } catch (IllegalArgumentException | RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Reads server info without user credentials, using a 5-second cache and a 5-second limit on
     * waiting for the request.
     */
    @Override
    public ServerInfo getServerInfo() throws ServiceLoyaltyException {
        URI url;
        try {
            url = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/system/info"))
                    .build().encode().toUri();
        } catch (IllegalStateException e){
            throw new ServiceLoyaltyException("Ошибка в параметрах запроса");
        }
        // Creates a new template on each call with 5-second connect and read timeouts. It is a
        // plain RestTemplate, so the request carries no credentials.
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(5000);
        requestFactory.setReadTimeout(5000);
        RestTemplate restTemplate = new RestTemplate(requestFactory);
        restTemplate.setInterceptors(Collections.singletonList(new LoggingRequestInterceptor()));
        try {
            ServerInfo ksInfo = serverInfoCache.getIfPresent(url.toString());
            if (ksInfo == null) {
                // The request runs through supplyAsync on the common ForkJoinPool, and get waits
                // at most 5 seconds; after that, TimeoutException is reported as "server
                // unavailable". Any exception from the request itself arrives here wrapped in
                // ExecutionException and is reported as an access error.
                CompletableFuture<ServerInfo> futureTask = CompletableFuture.supplyAsync(() -> restTemplate.getForObject(url, ServerInfo.class));
                ksInfo = futureTask.get(5, TimeUnit.SECONDS);
                // Only non-null answers are cached, so a null response is requested again on the
                // next call.
                if (ksInfo != null) {
                    serverInfoCache.put(url.toString(), ksInfo);
                }
            }
            return ksInfo;
        } catch (HttpClientErrorException | TimeoutException e) {
            throw new ServiceLoyaltyException("Сервер недоступен.");
        } catch (HttpServerErrorException | org.springframework.http.converter.HttpMessageNotReadableException | ClassCastException e) {
            throw new ServiceLoyaltyException("Ошибка сервера");
        } catch (IllegalArgumentException | RestClientException e) {
            throw new ServiceLoyaltyException("Сервер недоступен");
        } catch (InterruptedException | ExecutionException e) {
            throw new ServiceLoyaltyException("Ошибка доступа");
        }
    }

    /**
     * Returns true when server info can be obtained, from the cache or from the server. Any
     * ServiceLoyaltyException, including a timeout, gives false instead of propagating.
     */
    @Override
    public boolean isAccessServer() {
        try {
            if (getServerInfo() != null) {
                return true;
            }
        } catch (ServiceLoyaltyException e) {
            return false;
        }
        return false;
    }

    /**
     * Single-try count of card groups, with the body read as Integer. Any REST failure becomes
     * ServiceLoyaltyException carrying the original message.
     */
    @Override
    public Integer getCardGroupsCount(LoyaltyUser user) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, CARD_GROUP_REST_PATH + "/count"))
                    .build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            Integer count = restTemplate.getForObject(url, Integer.class);

            return count;

        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Reads a full CardGroup at cardGroups/id/{id}; getSimpleCardGroup reads the same address into
     * SimpleCardGroup instead.
     */
    @Override
    public CardGroup getCardGroup(LoyaltyUser user, String id) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, CARD_GROUP_REST_PATH)
            ).pathSegment("id", id).build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            return restTemplate.getForObject(url, CardGroup.class);
        } catch (IllegalArgumentException | RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Creates a card group and returns its id from the "idcardgroup" field of the response map, or
     * null when that field is missing. String.valueOf turns a numeric id such as 42 into "42".
     */
    @Override
    public String postCardGroup(LoyaltyUser user, CardGroup cardGroup) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, CARD_GROUP_REST_PATH))
                    .build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            String id = null;
            @SuppressWarnings("unchecked")
            final ModelMap map = restTemplate.postForObject(url, cardGroup, ModelMap.class);
            if ((map != null) && map.containsKey("idcardgroup")) {
                final Object o = map.get("idcardgroup");
                id = String.valueOf(o);
            }

            return id;
        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Deletes by numeric id at cardGroups/id/{id} and returns the raw response body text, which is
     * null for an empty body.
     */
    @Override
    public String deleteCardGroup(LoyaltyUser user, Integer id) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, CARD_GROUP_REST_PATH))
                    .pathSegment("id", String.valueOf(id)).build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.DELETE, null, String.class);

            return response.getBody();

        } catch (IllegalArgumentException | RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Unlike the searches that skip empty values, every filter here is always sent, including
     * cluster_id, name and name_like, whatever their values.
     */
    @Override
    public List<CardGroup> findCardGroup(LoyaltyUser user, String clusterId, int pageNumber, int pageSize, String name, boolean nameLike) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, CARD_GROUP_REST_PATH))
                    .queryParam(CLUSTER_ID_PROPERTY, clusterId)
                    .queryParam("page", pageNumber )
                    .queryParam("size", pageSize)
                    .queryParam("name", name)
                    .queryParam(NAME_LIKE_PROPERTY, nameLike)
                    .build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            ResponseEntity<List<CardGroup>> value = restTemplate.exchange(
                    url,
                    HttpMethod.GET, null, new ParameterizedTypeReference<List<CardGroup>>() {
                    });

            return value.getBody();
        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Single-try count of clients, with the body read as Integer.
     */
    @Override
    public Integer getClientCount(LoyaltyUser user) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/clients/count"))
                    .build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            Integer count = restTemplate.getForObject(url, Integer.class);

            return count;

        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Reads one client at clients/id/{id}. pathSegment encodes the id as a single segment.
     */
    @Override
    public Client getClient(LoyaltyUser user, String id) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/clients")
            ).pathSegment("id", id).build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            return restTemplate.getForObject(url, Client.class);
        } catch (IllegalArgumentException | RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Posts the client and returns the idclient of the client object in the response, or null when
     * the body is empty.
     */
    @Override
    public String postClient(LoyaltyUser user, Client client) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/clients"))
                    .build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            Client idClient = restTemplate.postForObject(url, client, Client.class);

            if (idClient==null) return null;
            return idClient.getIdclient();
        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Updates a client at clients/id/ followed by its idclient. path() appends the id as path
     * text, so a '/' inside it adds a path level. A 4xx answer is reported as "client not found";
     * any other REST failure is reported as no connection.
     */
    @Override
    public void putClient(LoyaltyUser user, Client client) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder.fromUriString(
                RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/clients/id/"))
                    .path(client.getIdclient())
                    .build().encode().toUri();
            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());
            restTemplate.put(url, client);
        } catch (HttpClientErrorException e) {
            throw new ServiceLoyaltyException("Не выполнено - клиент не найден.", e);
        } catch (RestClientException  e) {
            throw new ServiceLoyaltyException("Не выполнено - нет связи с КС.", e);
        }
    }
    /**
     * Deletes the client at clients/id/{id} and returns the response body text.
     */
    @Override
    public String deleteClient(LoyaltyUser user, String id) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/clients")
            ).pathSegment("id", id).build().encode().toUri();
            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.DELETE, null, String.class);

            return response.getBody();
        } catch (IllegalArgumentException | RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Lists one page of clients from the plain clients resource as a list. Filters are added by
     * buildQuery with the same rules as findClientByPage.
     */
    @Override
    public List<Client> findClient(
            LoyaltyUser user, String clusterId, int pageNumber, int pageSize,
            String lastName, Boolean lastNameLike,
            String name, Boolean nameLike,
            String patronymic, Boolean patronymicLike,
            String phoneNumber, Boolean phoneNumberLike,
            String organizationCode, String birthday,
            String codeword, Boolean codewordLike, String order,Boolean phoneOrNameContaining)
            throws ServiceLoyaltyException {
        try {
            UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/clients"))
                    .queryParam("page", pageNumber)
                    .queryParam("size", pageSize);
            buildQuery(uriComponentsBuilder, clusterId, lastName, lastNameLike, name, nameLike,
                    patronymic,patronymicLike, phoneNumber, phoneNumberLike, organizationCode,
                    birthday, codeword, codewordLike, order,phoneOrNameContaining);
            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            ResponseEntity<List<Client>> value = restTemplate.exchange(
                    uriComponentsBuilder.build().encode().toUri(),
                    HttpMethod.GET, null, new ParameterizedTypeReference<List<Client>>() {
                    });

            return value.getBody();
        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }


    /**
     * Single-try count of cards, with the body read as Integer.
     */
    @Override
    public Integer getCardsCount(LoyaltyUser user) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/cards/count"))
                    .build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            Integer count = restTemplate.getForObject(url, Integer.class);

            return count;

        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }

    }

    /**
     * Reads one card at cards/id/{id}, with the id encoded as a single path segment.
     */
    @Override
    public Card getCard(LoyaltyUser user, String id) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/cards")
            ).pathSegment("id", id).build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            return restTemplate.getForObject(url, Card.class);
        } catch (IllegalArgumentException | RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }
    /**
     * Looks a card up through the number query filter and returns the first match, or null when
     * the list is empty. When there are several matches, only the first in server order is
     * returned.
     */
    public Card getCardByNumber(LoyaltyUser loyaltyUser,String cardNumber) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder.fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":",
                    port, contextPath, "rest/dictionaries/cards"))
                    .queryParam("number", cardNumber)
                    .build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(loyaltyUser.getUserName(),loyaltyUser.getPassword());

            ResponseEntity<List<Card>> value = restTemplate.exchange(
                    url,
                    HttpMethod.GET, null, new ParameterizedTypeReference<List<Card>>() {
                    });

            return value.getBody().size()==0?null:value.getBody().get(0);
        } catch (IllegalArgumentException | RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }
    /**
     * Returns every card the server lists for the idclient filter, as the raw list body.
     */
    public List<Card> getCardsByIdClient(LoyaltyUser loyaltyUser,String idClient) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder.fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":",
                    port, contextPath, "rest/dictionaries/cards"))
                    .queryParam("idclient", idClient)
                    .build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(loyaltyUser.getUserName(),loyaltyUser.getPassword());

            return restTemplate.exchange(
                    url,
                    HttpMethod.GET, null, new ParameterizedTypeReference<List<Card>>() {
                    }).getBody();
        } catch (IllegalArgumentException | RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Creates a card. The "idcard" field of the response is cast to String, so the server must
     * return it as text. A 4xx answer is reported as "the card may already exist"; any other REST
     * failure as no connection.
     */
    @Override
    public String postCard(LoyaltyUser user, Card card) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/cards"))
                    .build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            String id = null;
            @SuppressWarnings("unchecked")
            final ModelMap map = restTemplate.postForObject(url, card, ModelMap.class);
            if ((map != null) && map.containsKey("idcard"))
                id = (String) map.get("idcard");

            return id;
        } catch (HttpClientErrorException e) {
            throw new ServiceLoyaltyException("Не выполнено - карта, возможно, уже существует.", e);
        } catch (RestClientException  e) {
            throw new ServiceLoyaltyException("Не выполнено - нет связи с КС.", e);
        }
    }

    /**
     * Updates a card at cards/id/ followed by its idcard, appended with path(). A 4xx answer is
     * reported as "card not found"; other REST failures as no connection.
     */
    @Override
    public void putCard(LoyaltyUser user, Card card) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/cards/id/"))
                    .path(card.getIdcard())
                    .build().encode().toUri();
            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());
            restTemplate.put(url, card);
        } catch (HttpClientErrorException e) {
            throw new ServiceLoyaltyException("Не выполнено - карта не найдена.", e);
        } catch (RestClientException  e) {
            throw new ServiceLoyaltyException("Не выполнено - нет связи с КС.", e);
        }
    }

    /**
     * Deletes the card at cards/id/{id} and returns the response body text.
     */
    @Override
    public String deleteCard(LoyaltyUser user, String id) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/cards")
            ).pathSegment("id", id).build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.DELETE, null, String.class);

            return response.getBody();
        } catch (IllegalArgumentException | RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Lists one page of cards. cluster_id, page, size and number_like are always sent; number,
     * idcardgroup and idclient only when not null. An empty number string is therefore still sent,
     * whereas findCardByPage leaves it out.
     */
    @Override
    public List<Card> findCard(LoyaltyUser user, String clusterId, int pageNumber, int pageSize,
                               String cardNumber, boolean cardNumberLike,
                               Integer idCardGroup, String idClient)
            throws ServiceLoyaltyException {
        try {
            UriComponentsBuilder builder = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/cards"))
                    .queryParam(CLUSTER_ID_PROPERTY, clusterId)
                    .queryParam("page", pageNumber )
                    .queryParam("size", pageSize)
                    .queryParam("number_like", cardNumberLike);
            if(cardNumber != null) {
                builder.queryParam("number", cardNumber);
            }
            if(idCardGroup != null){
                builder.queryParam("idcardgroup", idCardGroup);
            }
            if(idClient != null){
                builder.queryParam("idclient", idClient);
            }
            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            ResponseEntity<List<Card>> value = restTemplate.exchange(
                    builder.build().encode().toUri(),
                    HttpMethod.GET, null, new ParameterizedTypeReference<List<Card>>() {
                    });

            return value.getBody();
        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Asks cards/number/{cardNumber}/exists, with the number encoded as one segment. Returns the
     * server's Boolean, which is null for an empty body.
     */
    @Override
    public Boolean isCardExists(LoyaltyUser user, String cardNumber) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/cards/number")
            ).pathSegment(cardNumber, "exists").build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            return restTemplate.getForObject(url, Boolean.class);
        } catch (IllegalArgumentException | RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns a (title, shopCode) pair for a shop id, served from shopsCache when present. On a
     * miss it GETs rest/shops/{id}, takes each field only if the response map contains it (null
     * otherwise) and caches the pair under the id.
     */
    @Override
    public java.util.AbstractMap.SimpleEntry<String, String> getShopInfo(LoyaltyUser user, String id)
            throws ServiceLoyaltyException {
        java.util.AbstractMap.SimpleEntry<String, String> shopInfo = shopsCache.getIfPresent(id);
        if (shopInfo == null) {
            try {
                URI url = UriComponentsBuilder.fromUriString(
                        RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/shops/")
                ).path(id).build().encode().toUri();

                RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

                ModelMap map = restTemplate.getForObject(url, ModelMap.class);
                // Both fields are cast to String, so each must be text in the response.
                shopInfo = new java.util.AbstractMap.SimpleEntry<>(
                        (map.containsKey("title") ? (String) map.get("title") : null),
                        (map.containsKey("shopCode") ? (String) map.get("shopCode") : null)
                );
                shopsCache.put(id, shopInfo);
                // Returned right after caching; later calls get the same pair from shopsCache
                // until it expires.
                return shopInfo;
            } catch (RestClientException ex) {
                throw new ServiceLoyaltyException(ex.getMessage(), ex);
            }
        }
        return shopInfo;
    }

    /**
     * Returns the cash terminal for terminalId, from cashesCache or from rest/cashes/{terminalId}.
     * A null answer is returned but not cached, so every later call for that terminal asks the
     * server again.
     */
    @Override
    public Cash getCash(LoyaltyUser user, String terminalId) throws ServiceLoyaltyException {

        Cash cash = cashesCache.getIfPresent(terminalId);
        if (cash == null) {
            try {
                URI url = UriComponentsBuilder.fromUriString(
                        RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/cashes/")
                ).path(terminalId).build().encode().toUri();

                RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

                cash = restTemplate.getForObject(url, Cash.class);
                if (cash != null) {
                    cashesCache.put(terminalId, cash);
                }

                return cash;
            } catch (RestClientException ex) {
                throw new ServiceLoyaltyException(ex.getMessage(), ex);
            }
        }
        return cash;
    }

    /**
     * Получить объект для страничного отображения найденых карт по заданным параметрам.
     *
     * @param user                 текущий пользователь.
     * @param clusterId            ID кластера.
     * @param pageNumber           страница.
     * @param pageSize             количество выводимых элементов.
     * @param cardNumber           номер карты.
     * @param cardNumberLike       использовать ли like.
     * @param idCardGroup          ID группы карт.
     * @param idClient             ID клиента.
     * @return объект для отображения страницы с результатами.
     * @throws ServiceLoyaltyException ошибка запроса.
     */
    @Deprecated
    @Override
    public CardSearchResult findCardByPage(
            LoyaltyUser user,
            String clusterId,
            int pageNumber, int pageSize,
            String cardNumber, Boolean cardNumberLike,
            Integer idCardGroup, String idClient)
            throws ServiceLoyaltyException {
        // page and size are always sent. cluster_id and number are sent only when non-empty, and
        // number_like only together with a number; idcardgroup and idclient are sent when not
        // null. For example, number "100", a null like flag and idClient "9" send page, size,
        // number=100 and idclient=9.
        try {
            UriComponentsBuilder builder = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/cards/bypage"))
                    .queryParam("page", pageNumber)
                    .queryParam("size", pageSize);
            if (!StringUtils.isEmpty(clusterId)) {
                builder.queryParam(CLUSTER_ID_PROPERTY, clusterId);
            }
            if (!StringUtils.isEmpty(cardNumber)) {
                builder.queryParam("number", cardNumber);
                if (cardNumberLike != null) {
                    builder.queryParam("number_like", cardNumberLike);
                }
            }
            if (idCardGroup!= null) {
                builder.queryParam("idcardgroup", idCardGroup);
            }
            if (idClient != null) {
                builder.queryParam("idclient", idClient);
            }

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            ResponseEntity<CardSearchResult> value = restTemplate.exchange(
                    builder.build().encode().toUri(),
                    HttpMethod.GET, null, new ParameterizedTypeReference<CardSearchResult>() {
                    });

            return value.getBody();
        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Получить объект для страничного отображения найденой группы карт по заданным параметрам.
     *
     * @param user           текущий пользователь.
     * @param clusterId      ID кластера.
     * @param pageNumber     страница.
     * @param pageSize       количество выводимых элементов.
     * @param name           имя группы карт.
     * @param nameLike       использовать ли like.
     * @return объект для отображения страницы с результатами.
     * @throws ServiceLoyaltyException ошибка запроса.
     */
    @Override
    public CardGroupSearchResult findCardGroupByPage(
            LoyaltyUser user,
            String clusterId,
            int pageNumber, int pageSize,
            String name, boolean nameLike)
            throws ServiceLoyaltyException {
        // All filters are sent as given, including an empty cluster_id, name and name_like, unlike
        // findCardByPage, which skips empty values.
        try {
            URI url = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/cardGroups/bypage"))
                    .queryParam(CLUSTER_ID_PROPERTY, clusterId)
                    .queryParam("page", pageNumber )
                    .queryParam("size", pageSize)
                    .queryParam("name", name)
                    .queryParam(NAME_LIKE_PROPERTY, nameLike)
                    .build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            ResponseEntity<CardGroupSearchResult> value = restTemplate.exchange(
                    url,
                    HttpMethod.GET, null, new ParameterizedTypeReference<CardGroupSearchResult>() {
                    });

            return value.getBody();
        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Получить объект для страничного отображения найденых клиентов по заданным параметрам.
     *
     * @param user           текущий пользователь.
     * @param clusterId      ID кластера.
     * @param pageNumber     страница.
     * @param pageSize       количество выводимых элементов.
     * @param lastName       фамилия клиента.
     * @param lastNameLike   использовать ли like.
     * @param name           имя клиента.
     * @param nameLike       использовать ли like.
     * @param patronymic     отчество клиента.
     * @param patronymicLike использовать ли like.
     * @param phoneNumber    номер телефона клиента.
     * @param phoneNumberLike использовать ли like.
     * @param organizationCode код организации.
     * @param birthday       дата рождения клиента.
     * @param codeword       кодовое слово.
     * @param codewordLike   использовать ли like.
     * @param order          порядок сортировки.
     * @param phoneOrNameContaining поиск по вхождению в телефон или имя.
     * @return объект для отображения страницы с результатами.
     * @throws ServiceLoyaltyException ошибка запроса.
     */
    @Override
    public ClientSearchResult findClientByPage(
            LoyaltyUser user,
            String clusterId,
            int pageNumber, int pageSize,
            String lastName, Boolean lastNameLike,
            String name, Boolean nameLike,
            String patronymic, Boolean patronymicLike,
            String phoneNumber, Boolean phoneNumberLike,
            String organizationCode, String birthday, String codeword,
            Boolean codewordLike, String order,Boolean phoneOrNameContaining)
            throws ServiceLoyaltyException {
        // Same query rules as findClient through buildQuery, but against clients/bypage, returning
        // a paged result object instead of a list.
        try {
            UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/clients/bypage"))
                    .queryParam("page", pageNumber)
                    .queryParam("size", pageSize);
            buildQuery(uriComponentsBuilder, clusterId, lastName, lastNameLike, name, nameLike,
                    patronymic, patronymicLike,
                    phoneNumber, phoneNumberLike, organizationCode, birthday,
                    codeword, codewordLike, order,phoneOrNameContaining);
            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            ResponseEntity<ClientSearchResult> value = restTemplate.exchange(
                    uriComponentsBuilder.build().encode().toUri(),
                    HttpMethod.GET, null, new ParameterizedTypeReference<ClientSearchResult>() {
                    });

            return value.getBody();
        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Adds client filters to builder in a fixed order. Each text filter is added only when
     * non-empty, and its _like flag only when that text was added and the flag is not null.
     * organizationcode, birthday and order have no flag. phone_or_name_containing is added
     * whenever it is not null, independent of the others. For example, lastName "ab", lastNameLike
     * true and an empty name add only last_name=ab and last_name_like=true.
     */
    private static void buildQuery(UriComponentsBuilder builder, String clusterId,
                                   String lastName, Boolean lastNameLike,
                                   String name, Boolean nameLike,
                                   String patronymic, Boolean patronymicLike,
                                   String phoneNumber, Boolean phoneNumberLike,
                                   String organizationCode, String birthday,
                                   String codeword, Boolean codewordLike, String order,
                                   Boolean phoneOrNameContaining ) {
        if (!StringUtils.isEmpty(clusterId)) {
            builder.queryParam(CLUSTER_ID_PROPERTY, clusterId);
        }
        if (!StringUtils.isEmpty(lastName)) {
            builder.queryParam("last_name", lastName);
            if (lastNameLike != null) {
                builder.queryParam("last_name_like", lastNameLike);
            }
        }
        if (!StringUtils.isEmpty(name)) {
            builder.queryParam("name", name);
            if (nameLike != null) {
                builder.queryParam(NAME_LIKE_PROPERTY, nameLike);
            }
        }
        if (!StringUtils.isEmpty(patronymic)) {
            builder.queryParam("patronymic", patronymic);
            if (patronymicLike != null) {
                builder.queryParam("patronymic_like", patronymicLike);
            }
        }
        if (!StringUtils.isEmpty(organizationCode)) {
            builder.queryParam("organizationcode", organizationCode);
        }
        if (!StringUtils.isEmpty(phoneNumber)) {
            builder.queryParam("phonenumber", phoneNumber);
            if (phoneNumberLike != null) {
                builder.queryParam("phonenumber_like", phoneNumberLike);
            }
        }
        if (!StringUtils.isEmpty(birthday)) {
            builder.queryParam("birthday", birthday);
        }
        if (!StringUtils.isEmpty(codeword)) {
            builder.queryParam("codeword", codeword);
            if (codewordLike != null) {
                builder.queryParam("codeword_like", codewordLike);
            }
        }
        if (!StringUtils.isEmpty(order)) {
            builder.queryParam("order", order);
        }
        if (phoneOrNameContaining!=null ) {
            builder.queryParam("phone_or_name_containing", phoneOrNameContaining);
        }
    }


    /**
     * Single-try count of certificate groups, with the body read as Integer.
     */
    @Override
    public Integer getCertificateGroupsCount(LoyaltyUser user) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/certificates/count"))
                    .build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            Integer count = restTemplate.getForObject(url, Integer.class);

            return count;

        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Looks up cards bound to a phone number through account_binding_cards, sending the number as
     * the phoneNumber query value.
     */
    public List<Card> getShortCardsByPhoneNumber(LoyaltyUser user, String phoneNumber) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/account_binding_cards/byPhoneNumber"))
                    .queryParam("phoneNumber", phoneNumber)
                    .build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            ResponseEntity<List<Card>> value = restTemplate.exchange(
                    url,
                    HttpMethod.GET, null, new ParameterizedTypeReference<List<Card>>() {
                    });

            return value.getBody();
        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Sends all card numbers as one comma-joined value; for example, ["1","2"] becomes
     * cardNumbers=1,2, and an empty list sends an empty value.
     */
    public List<Card> getShortCardsByCardNumbers(LoyaltyUser user, final List<String> cardNumbers) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/account_binding_cards/byCardNumbers"))
                    .queryParam("cardNumbers", String.join(",", cardNumbers))
                    .build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            ResponseEntity<List<Card>> value = restTemplate.exchange(
                    url,
                    HttpMethod.GET, null, new ParameterizedTypeReference<List<Card>>() {
                    });

            return value.getBody();
        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Reads a single card by number from account_binding_cards/byCardNumber, returning null for an
     * empty body.
     */
    public Card getShortCardByNumber(LoyaltyUser user, String cardNumber) throws ServiceLoyaltyException {
        try {
            final URI url = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/account_binding_cards/byCardNumber"))
                    .queryParam("cardNumber", cardNumber)
                    .build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            return restTemplate.getForObject(url, Card.class);
        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Reads one certificate group at certificates/id/{id}, with the id encoded as a single
     * segment.
     */
    @Override
    public CertificateGroup getCertificateGroup(LoyaltyUser user, String id) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/certificates")
            ).pathSegment("id", id).build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            return restTemplate.getForObject(url, CertificateGroup.class);
        } catch (IllegalArgumentException | RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Creates a certificate group and returns the whole response body as the id text.
     */
    @Override
    public String postCertificateGroup(LoyaltyUser user, CertificateGroup card) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/certificates"))
                    .build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            final String id = restTemplate.postForObject(url, card, String.class);

            return id;
        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Deletes the certificate group at certificates/id/{id} and returns the response body text.
     */
    @Override
    public String deleteCertificateGroup(LoyaltyUser user, String id) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/certificates")
            ).pathSegment("id", id).build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.DELETE, null, String.class);

            return response.getBody();
        } catch (IllegalArgumentException | RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Получить объект для страничного отображения найденых групп сертификатов по заданным параметрам.
     *
     * @param user           текущий пользователь.
     * @param clusterId      ID кластера.
     * @param pageNumber     страница.
     * @param pageSize       количество выводимых элементов.
     * @param range          диапазон.
     * @param name           имя сертификата.
     * @param code           код сертификата.
     * @return объект для отображения страницы с результатами.
     * @throws ServiceLoyaltyException ошибка запроса.
     */
    @Override
    public CertificateGroupSearchResult findCertificateGroupByPage(
            LoyaltyUser user,
            String clusterId,
            int pageNumber, int pageSize,
            String range, String name, String code)
            throws ServiceLoyaltyException {
        // cluster_id, page and size are always sent. range, name and code pass through a HashMap
        // and are added only when non-empty, so their order in the query follows HashMap
        // iteration, not argument order.
        try {
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/certificates/bypage")
            ).queryParam(CLUSTER_ID_PROPERTY, clusterId)
                    .queryParam("page", pageNumber )
                    .queryParam("size", pageSize);

            Map<String,String> parameters = new HashMap<>();
            if(StringUtils.isNotEmpty(range))parameters.put("range",range);
            if(StringUtils.isNotEmpty(name))parameters.put("name",name);
            if(StringUtils.isNotEmpty(code))parameters.put("code",code);

            parameters.forEach(builder::queryParam);

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            ResponseEntity<CertificateGroupSearchResult> value = restTemplate.exchange(
                    builder.build().encode().toUri(),
                    HttpMethod.GET, null, new ParameterizedTypeReference<CertificateGroupSearchResult>() {
                    });

            return value.getBody();
        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Deletes every certificate group the user can see. Each round reads page 0 with up to 1000
     * entries and empty filters, then deletes each group by code. pageNumber stays 0 because each
     * round removes the groups just read, so the next first page holds the rest; the loop ends
     * only when a page comes back empty. For example, 2500 groups take rounds of 1000, 1000 and
     * 500, then one empty read. Any failed delete stops the loop with the exception.
     */
    public void deleteAllCertificateGroups(LoyaltyUser user) throws ServiceLoyaltyException {
        int pageNumber = 0;
        int pageSize = 1000;
        int count = 1;
        while (count != 0) {
            // Passing "" for clusterId still sends an empty cluster_id, because
            // findCertificateGroupByPage always adds it; the empty range, name and code are left
            // out.
            List<CertificateGroup> certificateGroup = findCertificateGroupByPage(user, "", pageNumber, pageSize, "", "", "").getContent();
            count = certificateGroup.size();
            for (CertificateGroup group : certificateGroup) {
                deleteCertificateGroup(user, group.getCode());
            }
        }
    }

    /**
     * Returns the certificate groups matching range from certificates/byrange, as a list.
     */
    public List<CertificateGroup> findCertificateGroupByRange(LoyaltyUser user, String range) throws ServiceLoyaltyException{
        try {
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/certificates/byrange")
            ).queryParam("range",range);
            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());
            ResponseEntity<List<CertificateGroup>> value = restTemplate.exchange(
                    builder.build().encode().toUri(),
                    HttpMethod.GET, null, new ParameterizedTypeReference<List<CertificateGroup>>() {
                    });
            return value.getBody();
        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * @param user         текущий пользователь
     * @param clusterId    ID кластера
     * @param pageNumber   страница
     * @param pageSize     количество выводимых элементов
     * @param idcardOLD    старый ID карты
     * @param idcardNEW    новый ID карты
     * @param userName     пользователь, выполнивший изминения
     * @param operation    операция
     * @param application  приложение
     * @return объект для отображения страницы с результатами
     * @throws ServiceLoyaltyException ошибка запроса
     */
    @Override
    public List<HistoryChange> findHistoryChangeCard(
            LoyaltyUser user,
            String clusterId,
            int pageNumber, int pageSize,
            String idcardOLD,
            String idcardNEW,
            String userName,
            String operation,
            String application)
            throws ServiceLoyaltyException {
        // cluster_id, page and size are always sent. Each of the five filters is sent only when
        // not null, so an empty string is still sent as an empty value.
        try {
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/cardChanged"))
                    .queryParam(CLUSTER_ID_PROPERTY, clusterId)
                    .queryParam("page", pageNumber)
                    .queryParam("size", pageSize);
            if (idcardOLD != null) builder.queryParam("idcardOLD", idcardOLD);
            if (idcardNEW != null) builder.queryParam("idcardNEW", idcardNEW);
            if (userName != null) builder.queryParam("userName", userName);
            if (operation != null) builder.queryParam("operation", operation);
            if (application != null) builder.queryParam("application", application);

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            ResponseEntity<List<HistoryChange>> value = restTemplate.exchange(
                    builder.build().encode().toUri(),
                    HttpMethod.GET, null, new ParameterizedTypeReference<List<HistoryChange>>() {});

            return value.getBody();

        } catch (RestClientException ex) {
            // Logged at debug level before wrapping; the exception also travels as the cause of
            // the thrown exception.
            log.debug("",ex);
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    @Override
    public List<HistoryChange> findHistoryChangeClient(
            LoyaltyUser user,
            String clusterId,
            int pageNumber, int pageSize,
            String idclientOLD,
            String idclientNEW,
            String userName,
            String operation,
            String application)
            throws ServiceLoyaltyException {
        // Same query rules as findHistoryChangeCard, using the client id filters against
        // clientChanged.
        try {
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/clientChanged"))
                    .queryParam(CLUSTER_ID_PROPERTY, clusterId)
                    .queryParam("page", pageNumber)
                    .queryParam("size", pageSize);
            if (idclientOLD != null) builder.queryParam("idclientOLD", idclientOLD);
            if (idclientNEW != null) builder.queryParam("idclientNEW", idclientNEW);
            if (userName != null) builder.queryParam("userName", userName);
            if (operation != null) builder.queryParam("operation", operation);
            if (application != null) builder.queryParam("application", application);

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            ResponseEntity<List<HistoryChange>> value = restTemplate.exchange(
                    builder.build().encode().toUri(),
                    HttpMethod.GET, null, new ParameterizedTypeReference<List<HistoryChange>>() {
                    });

            return value.getBody();
        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Every filter is sent as given, including name and name_like, even when empty.
     */
    @Override
    public OrganizationSearchResult findOrganizationByPage(LoyaltyUser user, int pageNumber, int pageSize, String clusterId, String name, boolean nameLike) throws ServiceLoyaltyException {
        try {
            UriComponentsBuilder builder = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/organizations/bypage"))
                    .queryParam(CLUSTER_ID_PROPERTY, clusterId)
                    .queryParam("page", pageNumber )
                    .queryParam("size", pageSize)
                    .queryParam("name", name)
                    .queryParam(NAME_LIKE_PROPERTY, nameLike);

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            ResponseEntity<OrganizationSearchResult> value = restTemplate.exchange(
                    builder.build().encode().toUri(),
                    HttpMethod.GET, null, new ParameterizedTypeReference<OrganizationSearchResult>() {
                    });

            return value.getBody();
        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Single-try count of organizations, with the body read as Integer.
     */
    @Override
    public Integer getOrganizationsCount(LoyaltyUser user) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/organizations/count"))
                    .build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            return restTemplate.getForObject(url, Integer.class);

        } catch (RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Reads one organization at organizations/id/{code}, with the code encoded as one segment.
     */
    @Override
    public Organization getOrganization(LoyaltyUser user, String code) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/organizations")
            ).pathSegment("id", code).build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            return restTemplate.getForObject(url, Organization.class);
        } catch (IllegalArgumentException | RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Creates an organization and returns the "organizationcode" field cast to String. A 4xx
     * answer is reported as "the organization may already exist"; other REST failures as no
     * connection.
     */
    @Override
    public String postOrganization(LoyaltyUser user, Organization organization) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/organizations"))
                    .build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

            String id = null;
            @SuppressWarnings("unchecked")
            final ModelMap map = restTemplate.postForObject(url, organization, ModelMap.class);
            if ((map != null) && map.containsKey("organizationcode")) id = (String) map.get("organizationcode");

            return id;
        } catch (HttpClientErrorException e) {
            throw new ServiceLoyaltyException("Не выполнено - организация, возможно, уже существует.", e);
        } catch (RestClientException e) {
            throw new ServiceLoyaltyException("Не выполнено - нет связи с КС.", e);
        }
    }

    /**
     * Deletes the organization at organizations/id/{code} and returns the response body text.
     */
    @Override
    public String deleteOrganization(LoyaltyUser user, String code) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/organizations")
            ).pathSegment("id", code).build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());
            return restTemplate.exchange(url, HttpMethod.DELETE, null, String.class).getBody();
        } catch (IllegalArgumentException | RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Reads the whole organizations resource in a single request, with no paging parameters.
     */
    @Override
    public List<Organization> findAllOrganization(LoyaltyUser user) throws ServiceLoyaltyException {
        try {
            URI url = UriComponentsBuilder
                        .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dictionaries/organizations"))
                        .build().encode().toUri();

            RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());
            ParameterizedTypeReference<List<Organization>> resultLabelType =
                new ParameterizedTypeReference<List<Organization>>() {};
            List<Organization> organizations = restTemplate.exchange(url, HttpMethod.GET, null, resultLabelType).getBody();

            return organizations;
        } catch (IllegalArgumentException | RestClientException ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Uses the shopCode that resetProfile loaded as the target shop.
     */
    @Override
    public void unloadSchema(final EncodedDiscount encodedDiscount, final LoyaltyUser user) {
        unloadSchema(encodedDiscount, user, shopCode);
    }

    /**
     * PUTs the encoded discount to rest/systemLoyalty using the user's template. shopId is sent
     * only when it is non-empty and not an unresolved placeholder: null or
     * "${exchanger.rest.shop}" sends no shopId, while "12" sends shopId=12. REST errors are not
     * caught and reach the caller as RestClientException.
     */
    @Override
    public void unloadSchema(final EncodedDiscount encodedDiscount, final LoyaltyUser user, final String shopId) {

        RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(
                RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/systemLoyalty"));
        if (shopId != null && !shopId.isEmpty() && !shopId.startsWith("${")) {
            uriBuilder.queryParam("shopId", shopId);
        }
        final URI uri = uriBuilder.build().encode().toUri();

        restTemplate.put(uri, encodedDiscount);
    }

    /**
     * @param commands - перечисление загружаемых справочников
     * @description Формирование и загрузка на ККСУ справочников и правил
     */
    public void runGenerateDiscount(final LoyaltyUser user, final DiscountUnloadService.RunCommand... commands) {
        // Uses the shopCode that resetProfile loaded as the target shop.
        runGenerateDiscount(user, shopCode, commands);
    }

    /**
     * @param commands - перечисление загружаемых справочников
     * @description Формирование и загрузка на ККСУ справочников и правил
     */
    @Override
    public void runGenerateDiscount(final LoyaltyUser user, final String shopId, final DiscountUnloadService.RunCommand... commands) {
        // Builds the rest/dicts/generate URL using the same shopId rule as unloadSchema.
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(
                RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/dicts/generate"));
        if (shopId != null && !shopId.isEmpty() && !shopId.startsWith("${")) {
            uriBuilder.queryParam("shopId", shopId);
        }
        final URI uri = uriBuilder.build().encode().toUri();
        // Collects each command's value in argument order. The request body is a map whose single
        // key "aifObjects" holds them as an array, so commands with values "a" and "b" send
        // aifObjects → [a, b].
        List<String> commandList = new ArrayList<>();
        for (final DiscountUnloadService.RunCommand runCommand : commands) {
            commandList.add(runCommand.getValue());
        }

        final Map<String, Object> map = new HashMap<>();
        map.put("aifObjects", commandList.toArray());

        RestTemplate restTemplate = getRestTemplate(user.getUserName(), user.getPassword());

        // The answer is only logged: it is parsed as JSON and written back out with indentation.
        // If it is not valid JSON, a warning is logged and the info line shows null. Nothing is
        // returned, and REST errors propagate to the caller.
        String answer = restTemplate.postForObject(uri, map, String.class);
        // A new ObjectMapper on each call, used only to format the log output.
        ObjectMapper mapper = new ObjectMapper();
        if (answer != null) {
            String prettyJson = null;
            try {
                Object jsonObject = mapper.readValue(answer, Object.class);
                prettyJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonObject);
            } catch (IOException e) {
                log.warn("Format json is not correct ", e);
            }
            log.info("GenerateDiscount: {}", prettyJson);
        }
    }

    /**
     * Deletes every organization with the same repeat-page-0 loop as deleteAllCertificateGroups.
     * It reads up to 1000 at a time with an empty cluster id, an empty name and name_like true,
     * and deletes each by code until a read returns none.
     */
    public void deleteAllOrganizations(LoyaltyUser user) throws ServiceLoyaltyException {
        int pageNumber = 0;
        int pageSize = 1000;
        int count = 1;
        while (count != 0) {
            List<Organization> organizations =
                    findOrganizationByPage(user, pageNumber, pageSize, "", "", true).getContent();
            count = organizations.size();
            for (Organization organization : organizations) {
                deleteOrganization(user, organization.getCode());
            }
        }
    }

    /**
     * Checks the server's REST API version. A failure to obtain info is rethrown with only its
     * message, prefixed for the compatibility check. Missing info or a missing version throws. An
     * incompatible version throws with version, build, type and API version filled into
     * COMPATIBILITY_MESSAGE. Returns true only when verificationRestApiVersion passes, and never
     * returns false.
     */
    @Override
    public boolean isCompatibility() throws ServiceLoyaltyException {
        log.debug("Checking version REST API CS");
        ServerInfo serverInfo = null;
        try {
            serverInfo = getServerInfo();
        } catch (ServiceLoyaltyException e) {
            throw new ServiceLoyaltyException("Проверка совместимости: " + e.getMessage());
        }
        // For an object that is not an array, collection, map or string, ObjectUtils.isEmpty is
        // true only for null, so this guards a null info and a null REST version.
        if (!ObjectUtils.isEmpty(serverInfo) && serverInfo.getVersionRest() != null) {
            if (!serverInfo.verificationRestApiVersion()) {
                throw new ServiceLoyaltyException(MessageFormat.format(
                        COMPATIBILITY_MESSAGE, serverInfo.getVersion(), serverInfo.getBuildNumber(),
                        serverInfo.getServerType(), serverInfo.getVersionRest()));
            } else {
                return true;
            }
        } else {
            throw new ServiceLoyaltyException("Информация о версии кассового сервера не получена");
        }
    }

    /**
     * Хранение информации по сбору текущих групп и меток
     */
    public static class InfoAboutProcessOfFetchDiscountTags {

        /**
         * Both text blocks are fixed at construction; result is set afterwards by the caller once
         * merging is done.
         */
        private final String groupLabelsInfo;
        private final String shopLabelsInfo;
        private List<ShopGroupLabel> result;

        /**
         * Builds two text reports stamped with the current time. One has a line per group with its
         * id, name and cluster; the other a line per label with its code, name and its group's id,
         * name and cluster. An empty list gets a "nothing" marker instead. getClass is called on
         * both lists, so neither may be null, and every label must still have its group.
         */
        public InfoAboutProcessOfFetchDiscountTags(List<ShopGroupLabel> groupLabels, List<ShopLabel> shopLabels) {
            StringBuilder shopInfoBuilder = new StringBuilder();
            shopInfoBuilder.append("==================TIME: ").append(new Date()).append("===================");
            shopInfoBuilder.append("Группы меток, которые вернулись с кассового сервера: \n");
            shopInfoBuilder.append("groupLabels.class = ").append(groupLabels.getClass().getName()).append("\n");
            if (CollectionUtils.isEmpty(groupLabels)) {
                shopInfoBuilder.append("НИЧЕГО\n");
            } else {
                groupLabels.forEach(groupLabel -> {
                    shopInfoBuilder.append("{");
                    shopInfoBuilder.append(" GroupId:").append(groupLabel.getId());
                    shopInfoBuilder.append(" GroupName: ").append(groupLabel.getName());
                    shopInfoBuilder.append(" ClusterId: ").append(groupLabel.getClusterId());
                    shopInfoBuilder.append("}\n");
                });
            }
            shopInfoBuilder.append("========================================\n");
            this.groupLabelsInfo = shopInfoBuilder.toString();
            //Метки
            StringBuilder labelsInfoBuilder = new StringBuilder();
            labelsInfoBuilder.append("==================TIME: ").append(new Date()).append("===================");
            labelsInfoBuilder.append("Метки, которые вернулись с кассового сервера: \n");
            labelsInfoBuilder.append("shopLabels.class = ").append(shopLabels.getClass().getName()).append("\n");
            if (CollectionUtils.isEmpty(shopLabels)) {
                labelsInfoBuilder.append("НИЧЕГО\n");
            } else {
                shopLabels.forEach(label -> {
                    labelsInfoBuilder.append("{");
                    labelsInfoBuilder.append(" Code: ").append(label.getCode());
                    labelsInfoBuilder.append(" Name: ").append(label.getName());
                    labelsInfoBuilder.append(" ShopGroupLabel: {");
                    labelsInfoBuilder.append(" GroupId: ").append(label.getShopGroupLabel().getId());
                    labelsInfoBuilder.append(" GroupName: ").append(label.getShopGroupLabel().getName());
                    labelsInfoBuilder.append(" ClusterId: ").append(label.getShopGroupLabel().getClusterId());
                    labelsInfoBuilder.append("}}\n");
                });
            }
            labelsInfoBuilder.append("========================================\n");
            this.shopLabelsInfo = labelsInfoBuilder.toString();
        }

        /**
         * Returns the groups report followed by the labels report.
         */
        public String getInfo() {
            return groupLabelsInfo + shopLabelsInfo;
        }

        public void setResult(List<ShopGroupLabel> result) {
            this.result = result;
        }

        public List<ShopGroupLabel> getResult() {
            return result;
        }
    }

    /**
     * Runs lambda up to attemptsCount times and returns the first successful value, which may be
     * null. After each failure it logs the exception and message, then sleeps attemptTimeoutMs
     * unless that was the last try. With 3 tries and 500 ms, three failures spend about one second
     * sleeping and then throw ClientException carrying the last failure's message. Exceptions the
     * lambda itself does not catch leave at once, without a retry.
     */
    private <T> T retryBlock(RetryLambda<T> lambda) throws ClientException {
        int attempts = 0;
        Either<T> either = null;

        while (attempts++ < attemptsCount) {
            either = lambda.execute();

            if (either.hasRight()) {
                return either.getRight();
            } else {
                // The exception is logged at error level with an empty message, followed by a
                // warning giving the attempt number and the failure message.
                log.error("", either.exception());
                log.warn("Requst failed. Attempt: {}. Error: {}", attempts, either.getLeft());

                // No pause after the final try, because no attempt follows it.
                if (attempts != attemptsCount) {
                    try {
                        Thread.sleep(attemptTimeoutMs);
                    } catch (InterruptedException e) {
                        // An interrupt during the pause is logged, and the next try still runs.
                        log.error("Thread sleep interrupted", e);
                    }
                }
            }
        }

        // either stays null only when the loop never ran, that is, when attemptsCount is zero or
        // less.
        if (either == null) {
            throw new ClientException("Request retry block could not be executed");
        } else {
            throw new ClientException(either.getLeft());
        }
    }

    /**
     * Performs one attempt of a request: returns Either.right with the body on success, or
     * Either.left with a message and the caught exception.
     */
    @FunctionalInterface
    private interface RetryLambda<T>{
        Either<T> execute();
    }

    /**
     * Result of one attempt: either a value (right, possibly null) or an error message with its
     * exception (left). The flags, not null checks, tell which one it is, so a successful null
     * body still counts as a success.
     */
    private static class Either<T>{
        private final T right;
        private final boolean hasRight;
        private final String left;
        private final Exception ex;
        private final boolean hasLeft;

        private Either(T right, String left, boolean hasRight, boolean hasLeft, Exception ex) {
            this.right = right;
            this.hasRight = hasRight;
            this.left = left;
            this.hasLeft = hasLeft;
            this.ex = ex;
        }

        /**
         * Marks a success; the value may be null.
         */
        public static <T> Either<T> right(T value){
            return new Either<>(value, null, true, false, null);
        }

        /**
         * Marks a failure, carrying the message that retryBlock logs and finally throws, together
         * with the cause it logs.
         */
        public static <T> Either<T> left(String error, Exception ex){
            return new Either<>(null, error, false, true, ex);
        }

        public boolean hasRight(){
            return hasRight;
        }

        public Exception exception(){
            return ex;
        }

        public T getRight() {
            return right;
        }

        public boolean isHasRight() {
            return hasRight;
        }

        public String getLeft() {
            return left;
        }

        public Exception getEx() {
            return ex;
        }

        public boolean isHasLeft() {
            return hasLeft;
        }
    }

    /**
     * Reads the server info from the given address; meant to run in an executor so the caller can
     * bound its wait.
     */
    public static class ServerInfoReceiver implements java.util.concurrent.Callable<ServerInfo> {
        private final RestTemplate restTemplate;
        private final URI uri;

        public ServerInfoReceiver(RestTemplate restTemplate, URI uri) {
            this.restTemplate = restTemplate;
            this.uri = uri;
        }

        @Override
        public ServerInfo call() {
            // Performs one GET through the given template, so timeouts, interceptors and
            // credentials come only from how that template was built.
            return restTemplate.getForObject(uri, ServerInfo.class);
        }
    }
}
