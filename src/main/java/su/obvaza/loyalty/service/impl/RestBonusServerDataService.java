/*
 * Talks to a bonus server over HTTP for the loyalty service. It reads and creates cards and
 * accounts, lists, applies and cancels asset transactions, and probes the server's version
 * endpoint for reachability, mode and credentials. resetProfile must run first: it loads host,
 * port, context path and credentials through PropertyService and builds two RestTemplates, one
 * used only by getServerInfo and the other for every other request. Each call builds its URI from
 * the loaded settings and sends the request. Client errors become ServiceLoyaltyException, or the
 * matching BS exception when a 400 body names a known error class.
 */
package su.obvaza.loyalty.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import su.obvaza.loyalty.domain.ServerInfo;
import su.obvaza.loyalty.domain.cards.bonuses.Account;
import su.obvaza.loyalty.domain.cards.bonuses.AccountExtended;
import su.obvaza.loyalty.domain.cards.bonuses.Asset;
import su.obvaza.loyalty.domain.cards.bonuses.AssetExtended;
import su.obvaza.loyalty.domain.cards.bonuses.BonusCard;
import su.obvaza.loyalty.domain.cards.bonuses.BonusCardExtended;
import su.obvaza.loyalty.domain.utils.LoyaltyConstants;
import su.obvaza.loyalty.service.BonusDataService;
import su.obvaza.loyalty.service.IServerInfoChecker;
import su.obvaza.loyalty.service.ServiceLoyaltyException;
import su.obvaza.loyalty.service.exception.bs.BSAccountAlreadyExistsException;
import su.obvaza.loyalty.service.exception.bs.BSAccountNotFoundException;
import su.obvaza.loyalty.service.exception.bs.BSCardAlreadyExistsException;
import su.obvaza.loyalty.service.exception.bs.BSCardNotFoundException;
import su.obvaza.loyalty.service.exception.bs.BSErrorClassName;
import su.obvaza.loyalty.service.impl.utils.RestServiceUtil;
import su.obvaza.loyalty.util.LoyaltyPropertyProfileAware;
import su.obvaza.loyalty.util.service.PropertyService;

/**
 * The constructor only stores PropertyService and does not call resetProfile, so the connection
 * fields and both templates stay null until resetProfile or the setters have run.
 */
@Service
public class RestBonusServerDataService extends LoyaltyPropertyProfileAware implements BonusDataService, IServerInfoChecker, Serializable {

    private static final Logger log = LoggerFactory.getLogger(RestBonusServerDataService.class);
    /**
     * The scheme is fixed here, so every request is plain HTTP; only host, port and context path
     * come from properties.
     */
    private static final String PROTOCOL = "http://";

    /**
     * isAuthorized compares this against the lowercased exception message, so the match ignores
     * the case the message uses.
     */
    private static final String UNAUTHORIZED = "unauthorized";
    private static final String UNAUTHORIZED_ERROR_MSG = "Bonus server: " + HttpStatus.UNAUTHORIZED.getReasonPhrase();
    /**
     * This is an SLF4J pattern rather than a finished message: its two placeholders take the
     * status code and the response body.
     */
    private static final String BAD_REQUEST_ERROR_MSG_PREFIX = "Error code {}, response body {}";

    private final PropertyService propertyService;

    /**
     * These connection settings are all filled by resetParam and are null before it runs.
     */
    private String host;
    private String port;
    private String contextPath;
    private String terminalId;
    /**
     * Boolean.valueOf yields true only for the text "true" in any case, and false for null or
     * anything else. After resetParam this is therefore never null, and the unboxing in
     * resetProfile cannot fail.
     */
    private Boolean authByTerminalId;
    private String username;
    private String password;

    /**
     * restTemplate is built with credentials and serves every call except getServerInfo.
     * restTemplateWithoutAuth has the 5 s timeouts and is handed only to the server-info task.
     */
    private RestTemplate restTemplate;
    private RestTemplate restTemplateWithoutAuth;

    @Autowired
    public RestBonusServerDataService(PropertyService propertyService) {
        this.propertyService = propertyService;
    }

    /**
     * Re-reads all seven settings on each call. Calling it alone does not rebuild the templates,
     * so changed credentials take effect only through resetProfile.
     */
    public void resetParam() {
        host = propertyService.getProperty("bonus.server.rest.host");
        port = propertyService.getProperty("bonus.server.rest.port");
        contextPath = propertyService.getProperty("bonus.server.rest.contextpath");
        terminalId = propertyService.getProperty("terminal.id");
        authByTerminalId = Boolean.valueOf(propertyService.getProperty("bonus.server.auth.terminalid"));
        username = propertyService.getProperty("bonus.server.username");
        password = propertyService.getProperty("bonus.server.password");
    }

    /**
     * resetParam has to run first so that authByTerminalId and the credentials are current when
     * the authenticated template is built. The 5000 ms connect and 5000 ms read timeouts are set
     * only on the factory of restTemplateWithoutAuth; BasicAuthRestTemplate is constructed without
     * that factory.
     */
    public void resetProfile() {
        resetParam();
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(5000);
        requestFactory.setReadTimeout(5000);
        restTemplateWithoutAuth = new RestTemplate(requestFactory);
        // With terminal auth, the terminal id goes in as the first argument with an empty second
        // argument, and username and password are ignored. Otherwise username and password are
        // used and the terminal id is ignored.
        if (authByTerminalId)
            restTemplate = new BasicAuthRestTemplate(terminalId, "");
        else
            restTemplate = new BasicAuthRestTemplate(username, password);
    }

    @Override
    public boolean isServerCorrectMode() throws ServiceLoyaltyException {
        ServerInfo serverInfo = getServerInfo();
        if (serverInfo == null) {
            throw new ServiceLoyaltyException("Сервер недоступен");
        }
        String serverMode = serverInfo.getServerMode();
        return (Objects.equals(LoyaltyConstants.ServerMode.FULL_MODE.toString(), serverMode));
    }

    @Override
    public boolean isAuthorized() throws ServiceLoyaltyException {
        try {
            URI uri = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/version"))
                    .build().encode().toUri();
            log.debug("Get serverInfo url: {}", uri);
            restTemplate.getForObject(uri, ServerInfo.class);
            return true;
        } catch (HttpClientErrorException ex) {
            if (ex.getMessage().toLowerCase().contains(UNAUTHORIZED)) {
                return false;
            } else {
                throw new ServiceLoyaltyException(ex.getMessage(), ex);
            }
        } catch (Exception ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    @Override
    public ServerInfo getServerInfo() throws ServiceLoyaltyException {
        ServerInfo info = null;
        URI uri;

        try {
            uri = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/version"))
                    .build()
                    .encode()
                    .toUri();
            log.debug("Get info bonus server: {}", uri);
        } catch (IllegalStateException e) {
            throw new ServiceLoyaltyException("Ошибка в параметрах запроса");
        }

        // A new single-thread executor is made per call and shut down in the finally block, so no
        // worker thread outlives the call. shutdown() does not cancel a request still running
        // after the polling window; it finishes in the background, within the client timeouts,
        // and its result is dropped.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // ServerInfoReceiver is a nested class of RestCampaignDataService. It receives the
        // unauthenticated template and the URI, and its result is read back through the Future.
        RestCampaignDataService.ServerInfoReceiver serverInfoReceiver = new RestCampaignDataService.ServerInfoReceiver(restTemplateWithoutAuth, uri);
        Future<ServerInfo> future = executor.submit(serverInfoReceiver);

        try {
            // polls up to 50 times at 100 ms intervals
            for (int i = 0; i < 50; i++) {
                if (future.isDone()) {
                    // get() on a finished task returns at once. If the task threw, its exception
                    // arrives here wrapped in ExecutionException and is reported through the last
                    // catch clause.
                    info = future.get();
                    return info;
                }
                Thread.sleep(100);
            }
        } catch (HttpClientErrorException e) {
            throw new ServiceLoyaltyException("Сервер недоступен.");
        } catch (HttpServerErrorException | HttpMessageNotReadableException | ClassCastException e) {
            throw new ServiceLoyaltyException("Ошибка сервера");
        } catch (IllegalArgumentException | RestClientException e) {
            throw new ServiceLoyaltyException("Сервер недоступен");
        } catch (InterruptedException | ExecutionException e) {
            throw new ServiceLoyaltyException("Ошибка доступа");
        } finally {
            executor.shutdown();
        }

        // Reached only when all 50 polls pass without the task finishing, so info is still null
        // here.
        return info;
    }

    @Override
    public Boolean isAccessServer() {
        try {
            if (getServerInfo() == null) {
                return false;
            }
        } catch (ServiceLoyaltyException e) {
            return false;
        }
        return true;
    }

    @Override
    public List<AssetExtended> getExtendedAssets(String cardNumber, int pageNumber, int pageSize) throws ServiceLoyaltyException {
        try {
            URI uri = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/cards/"))
                    .pathSegment(cardNumber).pathSegment("assets")
                    .queryParam("pageNumber", pageNumber)
                    .queryParam("pageSize", pageSize)
                    .queryParam("sortByTimeDescending", true)
                    .build().encode().toUri();

            log.debug("getExtendedAssets url: {}", uri);

            ResponseEntity<List<AssetExtended>> value =
                    restTemplate.exchange(uri, HttpMethod.GET, null,
                            new ParameterizedTypeReference<List<AssetExtended>>() {
                            });

            return value.getBody();
        } catch (Exception ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    @Override
    public List<AssetExtended> getExtendedAssetsByDates(String cardNumber,
                                                        LocalDate fromDate,
                                                        LocalDate toDate,
                                                        int offset,
                                                        int limit) throws ServiceLoyaltyException {
        try {
            URI uri = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/assets/date-range"))
                    .queryParam("cardNumber", cardNumber)
                    .queryParam("fromDate", fromDate == null ? null : fromDate.atTime(0, 0, 0).toInstant(OffsetDateTime.now().getOffset()).toEpochMilli())
                    .queryParam("toDate", toDate == null ? null : toDate.atTime(23, 59, 59).toInstant(OffsetDateTime.now().getOffset()).toEpochMilli())
                    .queryParam("offset", offset)
                    .queryParam("limit", limit)
                    .build().encode().toUri();

            log.debug("getExtendedAssetsByDates url: {}", uri);

            ResponseEntity<List<AssetExtended>> value = restTemplate.exchange(uri, HttpMethod.GET, null,
                            new ParameterizedTypeReference<List<AssetExtended>>() {});

            return value.getBody();
        } catch (Exception ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    @Override
    public List<AssetExtended> getAssetTransactions(String sessionId) throws ServiceLoyaltyException {
        try {
            URI uri = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/assets/" + sessionId))
                    .build().encode().toUri();

            log.debug("getAssetTransactions url: {}", uri);

            ResponseEntity<List<AssetExtended>> value = restTemplate.exchange(uri, HttpMethod.GET, null,
                    new ParameterizedTypeReference<List<AssetExtended>>() {});
            return value.getBody();
        } catch (Exception ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    @Override
    public void cancelAsset(String sessionId, String transactionReason) throws ServiceLoyaltyException {
        try {
            UriComponentsBuilder uri = UriComponentsBuilder
                    .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/assets/", sessionId, "/cancel"));
            if (transactionReason != null) {
                uri.queryParam("transactionReason", transactionReason);
            }

            log.debug("cancelAsset url: {}", uri);

            restTemplate.put(uri.build().encode().toUri(), null);
        } catch (HttpClientErrorException ex) {
            log.error("Error code {}, error response body {}", ex.getStatusCode(), ex.getResponseBodyAsString());
            throw new ServiceLoyaltyException(ex.getResponseBodyAsString(), ex);
        } catch (Exception ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    @Override
    public void applyAsset(Asset asset, Boolean nonConfirm, Boolean cancelOthers, String transactionReason) throws ServiceLoyaltyException {

        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder
                .fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/assets"));

        if (nonConfirm != null) {
            uriComponentsBuilder.queryParam("nonConfirm", nonConfirm.toString());
        }
        if (cancelOthers != null) {
            uriComponentsBuilder.queryParam("cancelOthers", cancelOthers.toString());
        }
        if (transactionReason != null) {
            uriComponentsBuilder.queryParam("transactionReason", transactionReason);
        }

        try {
            restTemplate.postForEntity(uriComponentsBuilder.build().encode().toUri(), asset, Map.class);
        } catch (HttpClientErrorException ex) {
            // A 401 gives the fixed message "UNAUTHORIZED"; any other 4xx carries the response
            // body as its message.
            if (ex.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                log.error("Bonus server: UNAUTHORIZED");
                throw new ServiceLoyaltyException("UNAUTHORIZED", ex);
            } else {
                log.error("Error code {}, error response body {}", ex.getStatusCode(), ex.getResponseBodyAsString());
                throw new ServiceLoyaltyException(ex.getResponseBodyAsString(), ex);
            }
        } catch (Exception ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    @Override
    public Boolean isContainsBonusCard(String cardNumber) throws ServiceLoyaltyException {
        try {
            BonusCardExtended card = getBonusCard(cardNumber);
            return (card != null);
        } catch (BSCardNotFoundException ex) {
            return false;
        } catch (ServiceLoyaltyException ex) {
            if ( (StringUtils.isNotEmpty(ex.getMessage())) &&
                    (StringUtils.lowerCase(ex.getMessage()).contains("card not found")) ) {
                return false;
            } else {
                throw ex;
            }

        }
    }

    @Override
    public BonusCardExtended getBonusCard(final String cardNumber) throws ServiceLoyaltyException {
        try {
            URI uri = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/cards"))
                    .pathSegment(cardNumber).build().encode().toUri();
            log.debug("getBonusCard url: {}", uri);

            return restTemplate.getForObject(uri, BonusCardExtended.class);
        } catch (HttpClientErrorException ex) {
            switch (ex.getStatusCode()) {
                case UNAUTHORIZED:
                    log.error(UNAUTHORIZED_ERROR_MSG);
                    throw new ServiceLoyaltyException(HttpStatus.UNAUTHORIZED.getReasonPhrase(), ex);
                case BAD_REQUEST:
                    RestResponseEntity response = null;
                    try {
                        // A fresh ObjectMapper is made for each error. If the body cannot be read
                        // as RestResponseEntity, the IOException is only logged and response stays
                        // null, which leads into the generic 400 branch.
                        ObjectMapper mapper = new ObjectMapper();
                        response = mapper.readValue(ex.getResponseBodyAsString(), RestResponseEntity.class);
                    } catch (IOException e) {
                        log.warn("Response serialization error: ", e);
                    }
                    if (response != null && BSErrorClassName.CARD_NOT_FOUND_EXCEPTION.getName().equals(response.getErrorClassName())) {
                        // Here the not-found exception carries the response body; putBonusCard
                        // throws the same type with no message.
                        throw new BSCardNotFoundException(ex.getResponseBodyAsString());
                    } else {
                        log.error(BAD_REQUEST_ERROR_MSG_PREFIX, ex.getStatusCode(), ex.getResponseBodyAsString());
                        // For a 400 of another kind, this method uses the response body as the
                        // message. The put and post methods for cards and accounts use the "Bad
                        // Request" reason phrase instead and only log the body.
                        throw new ServiceLoyaltyException(ex.getResponseBodyAsString(), ex);
                    }
                // Any other 4xx, such as 403 or 404, keeps Spring's exception message.
                default:
                    throw new ServiceLoyaltyException(ex.getMessage(), ex);
            }
        } catch (Exception ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    @Override
    public void putBonusCard(final String number, final BonusCard card, Boolean forceBindAccount) throws ServiceLoyaltyException {
        try {
            UriComponentsBuilder uri = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/cards"))
                    .pathSegment(number);
            if (forceBindAccount != null) {
                uri.queryParam("forceBindAccount", forceBindAccount);
            }

            restTemplate.put(uri.build().encode().toUri(), card);
        } catch (HttpClientErrorException ex) {
            switch (ex.getStatusCode()) {
                case UNAUTHORIZED:
                    log.error(UNAUTHORIZED_ERROR_MSG);
                    throw new ServiceLoyaltyException(HttpStatus.UNAUTHORIZED.getReasonPhrase(), ex);
                case BAD_REQUEST:
                    RestResponseEntity response = null;
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        response = mapper.readValue(ex.getResponseBodyAsString(),
                                RestResponseEntity.class);
                    } catch (IOException e) {
                        log.warn("Response serialization error", e);
                    }
                    if (response != null && BSErrorClassName.CARD_NOT_FOUND_EXCEPTION.getName().equals(response.getErrorClassName()))
                        throw new BSCardNotFoundException();
                    else {
                        log.error(BAD_REQUEST_ERROR_MSG_PREFIX, ex.getStatusCode(), ex.getResponseBodyAsString());
                        throw new ServiceLoyaltyException(HttpStatus.BAD_REQUEST.getReasonPhrase(), ex);
                    }
                default:
                    throw new ServiceLoyaltyException(ex.getMessage(), ex);
            }
        } catch (Exception ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    @Override
    public void postBonusCard(final BonusCard card) throws ServiceLoyaltyException {
        try {
            UriComponentsBuilder uri;
            uri = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/cards"));

            restTemplate.postForObject(uri.build().encode().toUri(), card, BonusCard
                    .class);
        } catch (HttpClientErrorException ex) {
            // Declared before the switch but assigned only in the 400 case, where it stays null if
            // the body cannot be parsed.
            RestResponseEntity response = null;
            switch (ex.getStatusCode()) {
                case UNAUTHORIZED:
                    log.error(UNAUTHORIZED_ERROR_MSG);
                    throw new ServiceLoyaltyException(HttpStatus.UNAUTHORIZED.getReasonPhrase(), ex);
                case BAD_REQUEST:
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        response = mapper.readValue(ex.getResponseBodyAsString(),
                                RestResponseEntity.class);
                    } catch (IOException e) {
                        log.warn("Response serialization error", e);
                    }
                    if (response != null && BSErrorClassName.CARD_ALREADY_EXISTS_EXCEPTION.getName().equals(response.getErrorClassName()))
                        throw new BSCardAlreadyExistsException();
                    else {
                        log.error(BAD_REQUEST_ERROR_MSG_PREFIX, ex.getStatusCode(), ex.getResponseBodyAsString());
                        throw new ServiceLoyaltyException(HttpStatus.BAD_REQUEST.getReasonPhrase(), ex);
                    }
                default:
                    throw new ServiceLoyaltyException(ex.getMessage(), ex);
            }
        } catch (Exception ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    @Override
    public Boolean isContainsAccount(String accountNumber) throws ServiceLoyaltyException {
        try {
            AccountExtended account = getAccount(accountNumber, false, true);
            return (account != null);
        } catch (BSAccountNotFoundException ex) {
            return false;
        } catch (Exception ex) {
            throw new ServiceLoyaltyException(ex.getMessage());
        }
    }

    @Override
    public AccountExtended getAccount(String accountNumber, Boolean withCards, Boolean withoutBalance) throws ServiceLoyaltyException {
        try {
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/accounts"))
                    .pathSegment(accountNumber);
            if (withCards != null) {
                builder.queryParam("withCards", withCards);
            }
            if (withoutBalance != null) {
                builder.queryParam("withoutBalance", withoutBalance);
            }
            URI uri = builder.build().encode().toUri();
            log.debug("getAccount url: {}", uri);

            return restTemplate.getForObject(uri, AccountExtended.class);
        } catch (HttpClientErrorException ex) {
            switch (ex.getStatusCode()) {
                case UNAUTHORIZED:
                    log.error(UNAUTHORIZED_ERROR_MSG);
                    throw new ServiceLoyaltyException(HttpStatus.UNAUTHORIZED.getReasonPhrase(), ex);
                case BAD_REQUEST:
                    RestResponseEntity response = null;
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        response = mapper.readValue(ex.getResponseBodyAsString(), RestResponseEntity.class);
                    } catch (IOException e) {
                        log.warn("Response serialization error", e);
                    }
                    if (response != null && BSErrorClassName.ACCOUNT_NOT_FOUND_EXCEPTION.getName().equals(response.getErrorClassName())) {
                        throw new BSAccountNotFoundException();
                    } else {
                        log.error(BAD_REQUEST_ERROR_MSG_PREFIX, ex.getStatusCode(), ex.getResponseBodyAsString());
                        throw new ServiceLoyaltyException(HttpStatus.BAD_REQUEST.getReasonPhrase(), ex);
                    }
                default:
                    throw new ServiceLoyaltyException(ex.getMessage(), ex);
            }
        } catch (Exception ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    @Override
    public void postAccount(Account account) throws ServiceLoyaltyException {
        try {
            URI uri = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/accounts"))
                    .build().encode().toUri();
            restTemplate.postForObject(uri, account, RestResponseEntity.class);
        } catch (HttpClientErrorException ex) {
            switch (ex.getStatusCode()) {
                case UNAUTHORIZED:
                    log.error(UNAUTHORIZED_ERROR_MSG);
                    throw new ServiceLoyaltyException(HttpStatus.UNAUTHORIZED.getReasonPhrase(), ex);
                case BAD_REQUEST:
                    RestResponseEntity response = null;
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        response = mapper.readValue(
                                ex.getResponseBodyAsString(),
                                RestResponseEntity.class
                        );
                    } catch (IOException e) {
                        log.warn("Response serialization error", e);
                    }
                    if (response != null && BSErrorClassName.ACCOUNT_ALREADY_EXISTS_EXCEPTION.getName().equals(response.getErrorClassName())) {
                        throw new BSAccountAlreadyExistsException();
                    } else {
                        log.error(BAD_REQUEST_ERROR_MSG_PREFIX, ex.getStatusCode(), ex.getResponseBodyAsString());
                        throw new ServiceLoyaltyException(HttpStatus.BAD_REQUEST.getReasonPhrase(), ex);
                    }
                default:
                    throw new ServiceLoyaltyException(ex.getMessage(), ex);
            }
        } catch (Exception ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    /**
     * Replaces the authenticated template used by every call except getServerInfo. The next
     * resetProfile call overwrites whatever is set here.
     */
    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * The template set here is used only by getServerInfo's background task. A later resetProfile
     * replaces it with a fresh one that has the 5 s timeouts.
     */
    public void setRestTemplateWithoutAuth(RestTemplate restTemplateWithoutAuth) {
        this.restTemplateWithoutAuth = restTemplateWithoutAuth;
    }
}
