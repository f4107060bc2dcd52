/*
 * OkHttp interceptor that adds an HTTP Basic Authorization header built from whichever user was
 * last passed to updateUser. With no user set, the request goes on unchanged.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.LoyaltyUser;

public class AuthenticationInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(AuthenticationInterceptor.class);

    /**
     * The user stays set after a call, so a later request reuses it until updateUser replaces it;
     * passing null turns authentication off.
     */
    private LoyaltyUser user;

    public void updateUser(LoyaltyUser user) {
        this.user = user;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (user == null) {
            return chain.proceed(chain.request());
        } else {
            log.debug("Authorization by user {}", user.getUserName());
            Request original = chain.request();
            Request.Builder builder = original.newBuilder()
                    .header("Authorization", Credentials.basic(user.getUserName(), user.getPassword()));
            Request request = builder.build();
            return chain.proceed(request);
        }
    }
}
