package su.obvaza.loyalty.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import su.obvaza.loyalty.domain.ServerInfo;

/**
 * Checks a loyalty server's reachability and reads its info. Implementations supply the address by
 * overriding getServerInfoURI.
 */
public interface IServerInfoChecker {

    /**
     * кэш с сервер инфо
     */
    Cache<String, ServerInfo> serverInfoCache = CacheBuilder.newBuilder()
            .expireAfterWrite(5, TimeUnit.SECONDS).build();

    /**
     * Проверить доступность сервера и получить его статус и версию
     *
     * @return Информация о сервере
     * @throws ServiceLoyaltyException если сервер недоступен
     */
    default ServerInfo getServerInfo() throws ServiceLoyaltyException {
        // Resolved before the request so that a bad address is reported separately from network or
        // server failures.
        URI url;
        try {
            url = getServerInfoURI();
        } catch (IllegalStateException e) {
            throw new ServiceLoyaltyException("Ошибка в параметрах запроса");
        }

        // One cache and one timeout cover the whole request. A value found in the cache skips the
        // network entirely.
        try {
            // The cache is an interface field, so it is static and shared by every implementation.
            // Entries are keyed by the full URL text, so two servers at different URLs never share
            // an entry.
            ServerInfo info = serverInfoCache.getIfPresent(url.toString());
            // Only a miss or an expired entry triggers a request. Entries expire 5 seconds after
            // being written, so a server is queried at most about once per 5 seconds per URL.
            if (info == null) {
                // The request runs asynchronously so the caller can bound its wait. A fresh
                // RestTemplate is built for each request, with its own connect and read timeouts
                // so the pool thread is released as well.
                CompletableFuture<ServerInfo> futureTask = CompletableFuture.supplyAsync(() -> {
                    SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
                    requestFactory.setConnectTimeout(5000);
                    requestFactory.setReadTimeout(5000);
                    return new RestTemplate(requestFactory).getForObject(url, ServerInfo.class);
                });

                // Waits at most 5 seconds, then throws TimeoutException, reported as unavailable.
                // The task ends on its own client timeout. get wraps any exception thrown inside the
                // request in ExecutionException, and that is reported as an access error.
                info = futureTask.get(5, TimeUnit.SECONDS);

                // A null body is returned to the caller but is not cached, so the next call
                // queries the server again.
                if (info != null) {
                    serverInfoCache.put(url.toString(), info);
                }
            }

            return info;

        } catch (HttpServerErrorException | HttpMessageNotReadableException | ClassCastException e) {
            throw new ServiceLoyaltyException("Ошибка сервера");
        } catch (IllegalArgumentException | RestClientException | TimeoutException e) {
            throw new ServiceLoyaltyException("Сервер недоступен");
        } catch (InterruptedException | ExecutionException e) {
            throw new ServiceLoyaltyException("Ошибка доступа");
        }
    }

    /**
     * URI для проверки конкретного сервера, задаётся переопределением
     *
     * @return URI сервера
     */
    default URI getServerInfoURI() {
        // An empty URI is the fallback when an implementation does not override this method.
        return URI.create("");
    }

}
