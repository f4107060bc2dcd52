/*
 * Talks to a coupon server over HTTP. resetProfile reads the host, port, context path and
 * credentials from PropertyService, builds an authenticated RestTemplate and one URL builder per
 * endpoint, and every other method reads those fields, so resetProfile has to run before any
 * request. Coupon queries and changes build a URI, call the server and turn HTTP client errors and
 * connection failures into ServiceLoyaltyException. getServerInfo works apart from that: it calls
 * the version endpoint on its own thread with a plain RestTemplate and short timeouts.
 * isAccessServer and the light-mode check build on getServerInfo.
 */
package su.obvaza.loyalty.service.impl;

import java.io.Serializable;
import java.net.URI;
import java.time.LocalDate;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import su.obvaza.loyalty.domain.CouponSearchResult;
import su.obvaza.loyalty.domain.ServerInfo;
import su.obvaza.loyalty.domain.coupons.Coupon;
import su.obvaza.loyalty.domain.utils.LoyaltyConstants;
import su.obvaza.loyalty.service.CouponDataService;
import su.obvaza.loyalty.service.EmptyBonusCardRequestException;
import su.obvaza.loyalty.service.IServerInfoChecker;
import su.obvaza.loyalty.service.ServiceLoyaltyException;
import su.obvaza.loyalty.service.impl.utils.RestServiceUtil;
import su.obvaza.loyalty.util.LoyaltyPropertyProfileAware;
import su.obvaza.loyalty.util.service.PropertyService;

/**
 * Реализация сервиса для получения купоных данных с сервера по технологии REST.
 */
@Service
public class RestCouponServerDataService extends LoyaltyPropertyProfileAware implements CouponDataService, IServerInfoChecker, Serializable {
    private static final Logger log = LoggerFactory.getLogger(RestCouponServerDataService.class);
    private static final String PROTOCOL = "http://";
    private static final String UNAUTHORIZED = "unauthorized";
    /**
     * Compared with the lowercased response body of a 400 reply in run; the first character is
     * written as a Unicode escape, so a match needs that exact code point in the body.
     */
    private static final String CARD_NOT_FOUND_TEXT = "\u0441ard not found";

    /**
     * URL templates rebuilt on each resetProfile and null until its first call; methods that add
     * query parameters clone them first, so the shared builders never gather parameters.
     */
    private UriComponentsBuilder serverInfoBuilder;
    private UriComponentsBuilder couponsByPageBuilder;
    private UriComponentsBuilder postCouponBuilder;
    private UriComponentsBuilder activateCouponBuilder;
    private UriComponentsBuilder deactivateCouponBuilder;
    private UriComponentsBuilder removeCouponBuilder;

    @Autowired
    private PropertyService propertyService;

    private String host;
    private String port;
    private String contextPath;
    private String terminalId;
    private Boolean authByTerminalId;
    /**
     * Carries the configured credentials and serves every request except getServerInfo.
     */
    private RestTemplate restTemplate;
    private String username;
    private String password;


    @Override
    public Boolean isAccessServer() {
        try {
            getServerInfo();
        } catch (ServiceLoyaltyException e) {
            return false;
        }
        return true;
    }

    public void resetProfile() {
        host = propertyService.getProperty("coupon.server.rest.host");
        port = propertyService.getProperty("coupon.server.rest.port");
        contextPath = propertyService.getProperty("coupon.server.rest.contextpath");
        terminalId = propertyService.getProperty("coupon.terminal.id");
        // Boolean.valueOf gives false for a missing property or any text other than "true" in any
        // case, so username and password auth is the fallback.
        authByTerminalId = Boolean.valueOf(propertyService.getProperty("coupon.server.auth.terminalid"));
        username = propertyService.getProperty("coupon.server.username");
        password = propertyService.getProperty("coupon.server.password");
        if (authByTerminalId) {
            // In terminal mode the terminal id is sent as the user name with an empty password.
            restTemplate = new BasicAuthRestTemplate(terminalId, "");
        } else {
            restTemplate = new BasicAuthRestTemplate(username, password);
        }

        // No slash is added between contextPath and the relative endpoint path in these arguments,
        // so the configured context path has to supply it.
        serverInfoBuilder = UriComponentsBuilder.fromUriString(
                RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/version")
        );
        couponsByPageBuilder = UriComponentsBuilder.fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath))
                .path("rest/coupon/coupons/bypage");

        postCouponBuilder = UriComponentsBuilder.fromUriString(
                RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/coupon/coupons"));
        removeCouponBuilder = UriComponentsBuilder.fromUriString(
                RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/coupon/coupons/remove"));
        activateCouponBuilder = UriComponentsBuilder.fromUriString(
                RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/coupon/coupons/{number}/activate"));
        deactivateCouponBuilder = UriComponentsBuilder.fromUriString(
                RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/coupon/coupons/{number}/deactivate"));
    }

    @Override
    public ServerInfo getServerInfo() throws ServiceLoyaltyException {
        // The polling loop below waits at most 50 × 100 ms, about five seconds, the same as each
        // HTTP timeout set here, so a slow server is cut off by whichever limit trips first.
        ServerInfo info = null;
        URI url;
        try {
            url = serverInfoBuilder.build().encode().toUri();
            log.debug("Get info coupon server: {}", url);
        } catch (IllegalStateException e) {
            throw new ServiceLoyaltyException("Ошибка в параметрах запроса");
        }
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(5000);
        requestFactory.setReadTimeout(5000);
        RestTemplate template = new RestTemplate(requestFactory);
        // Runs the request on a separate thread so the wait can be bounded and the task cancelled;
        // the executor is shut down in finally after every outcome.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        RestCampaignDataService.ServerInfoReceiver serverInfoReceiver = new RestCampaignDataService.ServerInfoReceiver(template, url);
        Future<ServerInfo> future = executor.submit(serverInfoReceiver);
        try {
            for (int i = 0; i < 50; i++) {
                if (future.isDone()) {
                    info = future.get();
                    break;
                }
                Thread.sleep(100);
            }
            // After the loop ends without a result, cancel(true) interrupts the worker thread and
            // the caller gets "server unavailable".
            if (!future.isDone()) {
                future.cancel(true);
                throw new ServiceLoyaltyException("Сервер недоступен.");
            }
            info = future.get();
        } catch (HttpClientErrorException | InterruptedException | ExecutionException e) {
            throw new ServiceLoyaltyException("Сервер недоступен.");
        } catch (HttpServerErrorException | HttpMessageNotReadableException | ClassCastException e) {
            throw new ServiceLoyaltyException("Ошибка сервера");
        } catch (IllegalArgumentException | RestClientException e) {
            throw new ServiceLoyaltyException("Сервер недоступен");
        } finally {
            executor.shutdown();
        }
        return info;
    }

    @Override
    public CouponSearchResult getCouponsByPage(Integer pageSize, Integer pageNumber, String numberStarting, String mask, String campaignId,
                                               LocalDate dateBegn, LocalDate dateEnd, Coupon.CouponStatus state) throws ServiceLoyaltyException {

        // Works on a copy so the query parameters added below stay out of the shared
        // couponsByPageBuilder; without the clone they would pile up across calls.
        UriComponentsBuilder builder = couponsByPageBuilder.cloneBuilder();

        fillFilter(builder, numberStarting, mask, campaignId, dateBegn, dateEnd, state);

        builder
                .queryParam("pageSize", pageSize)
                .queryParam("pageNumber", pageNumber);
        AtomicReference<CouponSearchResult> result = new AtomicReference<>();
        // AtomicReference only holds the lambda's result, since a lambda cannot assign a local
        // variable; run maps 401, not-found and connection errors.
        run(() -> result.set(restTemplate.getForObject(builder.build().encode().toUri(), CouponSearchResult.class)));
        return result.get();
    }

    @Override
    public boolean isHasActiveCoupons(String numberStarting, String mask, String campaignId, LocalDate dateBegn, LocalDate dateEnd, Coupon.CouponStatus status) {
        try {
            // Null page size and number are passed on, so paging is left to the server; any
            // ServiceLoyaltyException is logged and reported as false.
            CouponSearchResult result = getCouponsByPage(null, null, numberStarting, mask, campaignId, dateBegn, dateEnd, status);
            if (result.getContent().isEmpty()) return false;
            return true;
        } catch (ServiceLoyaltyException e) {
            log.error("Сервер недоступен");
            return false;
        }
    }

    private void fillFilter(UriComponentsBuilder builder, String numberStarting, String mask, String campaignId, LocalDate dateBegn, LocalDate dateEnd, Coupon.CouponStatus state) {

        // StringUtils.isEmpty skips both null and "", but campaignId is checked only for null, so
        // an empty campaign id is still sent.
        if (!StringUtils.isEmpty(numberStarting)) builder.queryParam("number_starting", numberStarting);
        if (!StringUtils.isEmpty(mask)) builder.queryParam("mask", mask);
        if (state != null) builder.queryParam("state", state);
        if (campaignId != null) builder.queryParam("campaignId", campaignId);
        // The dates go out as query values under the names dateBeg and dateEnd, while the state
        // travels under "state".
        if (dateBegn != null) builder.queryParam("dateBeg", dateBegn);
        if (dateEnd != null) builder.queryParam("dateEnd", dateEnd);
    }

    @Override
    public void removeCoupons(boolean isForce, String numberStarting, String mask, String campaignId, LocalDate dateBegn, LocalDate dateEnd,
                              Coupon.CouponStatus state) throws ServiceLoyaltyException {
        log.debug("Trying to remove are coupons with parameters [Number {}, Mask {}, CampaignId {}, DateBegin {}, DateEnd {}, StatusOfCoupons {}]",
                numberStarting, mask, campaignId, dateBegn, dateEnd, state);

        UriComponentsBuilder builder = removeCouponBuilder.cloneBuilder();
        fillFilter(builder, numberStarting, mask, campaignId, dateBegn, dateEnd, state);
        // Uses the same filters as the search plus a force flag, sent as a GET; client errors are
        // logged with status and body before being wrapped.
        builder.queryParam("force", isForce);
        try {
            restTemplate.getForObject(builder.build().encode().toUri(), Void.class);
        } catch (HttpClientErrorException ex) {
            log.error("Error code {}, response body {}", ex.getStatusCode(), ex.getResponseBodyAsString());
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        } catch (ResourceAccessException ex) {
            throw new ServiceLoyaltyException("Сервер недоступен", ex);
        } catch (Exception ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    @Override
    public Coupon getCouponByNumber(String couponNumber) throws ServiceLoyaltyException {
        log.debug("Get coupon by number {}", couponNumber);
        // Rejects null or "" before any request is built.
        if (StringUtils.isEmpty(couponNumber)) {
            throw new EmptyBonusCardRequestException("Empty Coupon number argument");
        }

        // Built fresh on each call; pathSegment treats the coupon number as one segment, so after
        // encode() a slash or space inside it is escaped rather than changing the path.
        URI url = UriComponentsBuilder.fromUriString(RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/coupon/coupons"))
                .pathSegment(couponNumber)
                .build().encode().toUri();
        log.debug("getCouponCard url: {}", url);
        AtomicReference<Coupon> coupon = new AtomicReference<>();
        run(() -> coupon.set(restTemplate.getForObject(url, Coupon.class)));
        return coupon.get();
    }

    @Override
    public void postCoupon(Coupon coupon) throws ServiceLoyaltyException {
        log.debug("Post for coupon {}", coupon);
        try {
            // postCouponBuilder takes no parameters here, so it is built directly without cloning.
            restTemplate.postForObject(postCouponBuilder.build().encode().toUri(), coupon, Void.class);
        } catch (HttpClientErrorException ex) {
            log.error("Error code {}, response body {}", ex.getStatusCode(), ex.getResponseBodyAsString());
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        } catch (ResourceAccessException ex) {
            throw new ServiceLoyaltyException("Сервер недоступен", ex);
        } catch (Exception ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }

    @Override
    public void activateCoupon(String couponNumber) throws ServiceLoyaltyException {
        log.debug("Activate coupon {}", couponNumber);
        // buildAndExpand fills {number} before encoding, so a number "A 1" becomes
        // …/coupons/A%201/activate.
        putCoupon(activateCouponBuilder
                .buildAndExpand(couponNumber)
                .encode()
                .toUri());
    }

    @Override
    public void deactivateCoupon(String couponNumber) throws ServiceLoyaltyException {
        log.debug("Deactivate coupon {}", couponNumber);
        putCoupon(deactivateCouponBuilder
                .buildAndExpand(couponNumber)
                .encode()
                .toUri());
    }

    @Override
    public boolean isAuthorized() throws ServiceLoyaltyException {
        // Calls the version endpoint through the authenticated template; a 401 gives false, any
        // other 4xx status falls through to true, and every other failure becomes
        // ServiceLoyaltyException.
        try {
            URI url = UriComponentsBuilder.fromUriString(
                    RestServiceUtil.buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/version")
            ).build().encode().toUri();
            log.debug("Get serverInfo url: {}", url);
            restTemplate.getForObject(url, ServerInfo.class);
        } catch (HttpClientErrorException ex) {
            if (ex.getStatusCode() == HttpStatus.UNAUTHORIZED)
                return false;
        } catch (Exception ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
        return true;
    }

    /**
     * Проверяет доступен ли сервер и какой у него режим работы. Если режим light полностью управляет купонами.<br/>
     *
     * @return boolean
     * - true режим работы light.
     * - false режим работы отличный от light.
     * @throws ServiceLoyaltyException на ошибки работы с сервером.
     */
    public boolean isServerModeRelatedToCouponServer() throws ServiceLoyaltyException {
        String serverMode = getServerInfo().getServerMode();
        // Objects.equals makes a null server mode count as not light mode.
        return Objects.equals(LoyaltyConstants.ServerMode.LIGHT_MODE.toString(), serverMode);
    }

    /**
     * Lets run wrap a lambda; run() declares no checked exceptions, so the lambda bodies may throw
     * only unchecked ones.
     */
    private interface RunMethod {
        void run();
    }

    /**
     * Catches only client errors and connection failures; server errors and other runtime
     * exceptions from the request reach the caller unchanged.
     */
    private static void run(RunMethod method) throws ServiceLoyaltyException {
        try {
            method.run();
        } catch (HttpClientErrorException ex) {
            if (ex.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                log.error("Coupon server: UNAUTHORIZED");
                throw new ServiceLoyaltyException("UNAUTHORIZED", ex);
            } else if ((ex.getStatusCode() == HttpStatus.BAD_REQUEST && ex.getResponseBodyAsString().toLowerCase().contains(CARD_NOT_FOUND_TEXT))
                    || ex.getStatusCode() == HttpStatus.NOT_FOUND) {
                throw new ServiceLoyaltyException("Coupon not found", ex);
            } else {
                throw new ServiceLoyaltyException(ex.getMessage(), ex);
            }
        } catch (ResourceAccessException ex) {
            throw new ServiceLoyaltyException("Сервер недоступен", ex);
        }
    }

    private void putCoupon(URI uri) throws ServiceLoyaltyException {
        try {
            // Same error mapping as postCoupon: client errors are logged with status and body,
            // connection failures become "server unavailable", everything else is wrapped with its
            // message.
            restTemplate.put(uri, Void.class);
        } catch (HttpClientErrorException ex) {
            log.error("Error code {}, response body {}", ex.getStatusCode(), ex.getResponseBodyAsString());
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        } catch (ResourceAccessException ex) {
            throw new ServiceLoyaltyException("Сервер недоступен", ex);
        } catch (Exception ex) {
            throw new ServiceLoyaltyException(ex.getMessage(), ex);
        }
    }
}
