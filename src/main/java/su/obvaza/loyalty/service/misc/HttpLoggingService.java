/*
 * Wraps an SLF4J logger as an OkHttp logging interceptor that writes every message at debug level.
 */
package su.obvaza.loyalty.service.misc;

import javax.validation.constraints.NotNull;

import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;

public abstract class HttpLoggingService {
    public static HttpLoggingInterceptor getLogger(@NotNull Logger log) {
        return new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {

            @Override
            public void log(String message) {
                // Nothing appears unless debug is enabled for this logger and the caller raises
                // the interceptor above its default NONE level.
                log.debug(message);
            }
        });
    }
}
