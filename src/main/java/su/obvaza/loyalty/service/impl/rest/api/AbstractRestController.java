/*
 * Base for beans that call a remote REST service through a Retrofit proxy of the interface given
 * as T. The constructor resolves T from the concrete subclass and creates the single
 * authentication interceptor. After injection, the proxy is built, the subclass init hook runs,
 * and a property listener is registered that rebuilds the proxy when one of the subclass's listed
 * properties changes. Subclasses issue calls through execute, which attaches the given user's
 * credentials and turns I/O failures into RestMethodCallException.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import okhttp3.OkHttpClient;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.service.exeptions.RestMethodCallException;
import su.obvaza.loyalty.service.impl.utils.RestServiceUtil;
import su.obvaza.loyalty.util.service.PropertyService;

public abstract class AbstractRestController<T> {

    /**
     * Replaced on every rebuild, so a reference kept from an earlier build still uses the old base
     * URL and client.
     */
    protected T api;
    protected static final String HTTP_PREFIX = "http://";
    private Class<T> classApi;
    /**
     * One instance lives across all rebuilds, so the lock taken in execute guards every client
     * this controller creates.
     */
    private final AuthenticationInterceptor authenticationInterceptor;
    @Autowired
    protected PropertyService propertyService;

    /**
     * Resolves the API class here because buildApi needs it and runs after injection.
     */
    public AbstractRestController() {
        this.authenticationInterceptor = new AuthenticationInterceptor();
        this.classApi = getClassApi(getClass());
    }

    @PostConstruct
    private void postConstruct() {
        // The proxy must exist before init runs so overrides can use api; the listener is added
        // last, once the first build has succeeded.
        buildApi();
        init();
        addPropertyChangeListener();
    }

    protected abstract String getAddress();

    protected abstract Collection<String> getPropertiesWhichCallRebuildApi();

    protected String getPathToCs() {
        return null;
    }

    /** Read timeout in seconds; null keeps the OkHttp default. */
    protected Integer getReadTimeout() {
        return null;
    }

    /**
     * The user-facing message passed as the second argument of RestMethodCallException; subclasses
     * override it to name their own service.
     */
    protected String getRestMethodCallException() {
        return "Во время запроса к кассовому серверу произошла ошибка";
    }

    private void buildApi() {
        String address = getAddress();
        ObjectMapper mapper = new ObjectMapper();
        // Getters and setters are ignored and fields of any visibility are used, so request and
        // response objects are mapped by their fields alone.
        mapper.configure(MapperFeature.AUTO_DETECT_GETTERS, false);
        mapper.configure(MapperFeature.AUTO_DETECT_SETTERS, false);
        mapper.configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false);
        mapper.setVisibility(mapper.getSerializationConfig()
            .getDefaultVisibilityChecker()
            .withFieldVisibility(JsonAutoDetect.Visibility.ANY));
        JacksonConverterFactory jacksonConverterFactory = JacksonConverterFactory.create(mapper);

        RequestInterceptor requestInterceptor = new RequestInterceptor();

        // RequestInterceptor is added first and is therefore outermost, so it sees the request
        // before the Authorization header is added.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .addInterceptor(requestInterceptor)
            .addInterceptor(authenticationInterceptor);
        // getReadTimeout is called twice, so an override should return the same value on each
        // call.
        if (getReadTimeout() != null) {
            clientBuilder.readTimeout(getReadTimeout(), TimeUnit.SECONDS);
        }
        OkHttpClient client = clientBuilder.build();
        // Retrofit rejects a base URL whose path does not end in '/', so the built address must
        // meet that.
        api = new Retrofit.Builder()
            .baseUrl(RestServiceUtil.buildString(address))
            .client(client)
            .addConverterFactory(jacksonConverterFactory)
            .build()
            .create(classApi);
    }

    /**
     * Runs once after the first build and is not repeated after property-driven rebuilds.
     */
    protected void init() {

    }

    /**
     * Sets the user on the shared interceptor right before the call; calls hold the interceptor's
     * lock so each request carries the header of its own user. An IOException becomes a
     * RestMethodCallException; HTTP error codes are returned in the Response, not thrown.
     */
    protected <R> Response<R> execute(Call<R> call, LoyaltyUser user) {
        try {
            // The lock is held for the full network round trip, so concurrent execute calls on one
            // controller run one at a time.
            synchronized (authenticationInterceptor) {
                setCurrentRestUser(user);
                return call.execute();
            }
        } catch (IOException e) {
            throw new RestMethodCallException(
                String.format("Error when making a request. Api: %s", classApi.getSimpleName()),
                getRestMethodCallException(), e
            );
        }
    }

    @SuppressWarnings("unchecked")
    private Class<T> getClassApi(Class classController) {
        // the API type argument is resolved against the concrete class, also through generic intermediates
        return (Class<T>) GenericTypeResolver.resolveTypeArgument(classController, AbstractRestController.class);
    }

    private void setCurrentRestUser(LoyaltyUser user) {
        authenticationInterceptor.updateUser(user);
    }

    private void addPropertyChangeListener() {
        propertyService.addPropertyChangeListener(event -> {
            Collection<String> criticalProperties = getPropertiesWhichCallRebuildApi();
            // isNotEmpty accepts null, so a subclass returning null or an empty collection never
            // triggers a rebuild; any other property name is ignored.
            if (CollectionUtils.isNotEmpty(criticalProperties) && criticalProperties.contains(event.getPropertyName())) {
                buildApi();
            }
        });
    }

}
