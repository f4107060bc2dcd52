/*
 * Logs each request's URL at info and the response message at debug, logs the status code and
 * message at error for non-2xx responses, and returns every response unchanged.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestInterceptor implements Interceptor{

    private static final Logger log = LoggerFactory.getLogger(RequestInterceptor.class);

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        log(request, response);

        // Failed responses are only logged, not thrown, so the caller still reads the status from
        // the returned response.
        if(!response.isSuccessful()){
            log.error("Response code {} message {}", response.code(), response.message());
        }
        return response;
    }

    private void log(Request request, Response response) {
        log.info(request.url().uri().toString());
        log.debug(response.message());
    }
}
