/*
 * Talks to a separate counters server: it checks whether a counter exists, uploads counters, and
 * reads counter sums for a participant by phone or card number. The server address is built from
 * its own host and port properties instead of the client properties the parent uses. Every call
 * sends credentials rebuilt from properties by getLoyaltyUser. The reading methods turn an HTTP
 * 401 into ServiceLoyaltyException, and the sum methods turn a missing value into zero.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;

import retrofit2.Response;

import su.obvaza.loyalty.service.exeptions.RestMethodCallException;
import su.obvaza.loyalty.domain.CounterToUnload;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.service.ServiceLoyaltyException;
import su.obvaza.loyalty.service.impl.rest.api.model.CounterSum;

@Controller
public class CountersController extends CsAbstractRestController<CountersApi> {

    private static final Logger log = LoggerFactory.getLogger(CountersController.class);
    private static final String COUNTER_SERVER_HOST = "counters.server.rest.host";
    private static final String COUNTER_SERVER_PORT = "counters.server.rest.port";
    private final static String COUNTER_UNLOAD_FAIL_MESSAGE = "Произошла ошибка при выгрузке счетчиков";

    @Override
    public String getAddress() {
        return getPathToCs();
    }

    @Override
    protected String getPathToCs() {
        return "http://" + propertyService.getProperty(COUNTER_SERVER_HOST) + ":" + propertyService.getProperty(COUNTER_SERVER_PORT);
    }

    @Override
    public Collection<String> getPropertiesWhichCallRebuildApi() {
        return Arrays.asList(COUNTER_SERVER_HOST, COUNTER_SERVER_PORT);
    }

    public boolean isExist(final String id) {
        // A null or false body gives false.
        return BooleanUtils.isTrue(execute(api.isExist(id), getLoyaltyUser()).body());
    }

    public boolean save(final List<CounterToUnload> counters) {
        Response<Void> response = execute(api.save(counters),getLoyaltyUser());
        // Never returns false: any non-2xx response throws instead.
        if (!response.isSuccessful()) {
            throw   new RestMethodCallException("Error when unload counters", COUNTER_UNLOAD_FAIL_MESSAGE);
        } else {
            return true;
        }
    }

    public List<CounterSum> getSumCounters(final String cardNumber) throws ServiceLoyaltyException {
        Response<List<CounterSum>> response = execute(api.getSumCounters(cardNumber), getLoyaltyUser());
        // Only 401 is singled out. Other failed responses fall through and return Retrofit's null
        // body.
        if (response.code() == HttpStatus.UNAUTHORIZED.value()) {
            throw new ServiceLoyaltyException("Не удалось авторизоваться на сервере счетчиков");
        } else {
            return response.body();
        }
    }

    public BigDecimal getGeneralSumCountersByName(final String counterName, final String cardNumber) throws ServiceLoyaltyException {
        Response<BigDecimal> response = execute(api.getGeneralSumCountersByName(counterName, cardNumber), getLoyaltyUser());
        if (response.code() == HttpStatus.UNAUTHORIZED.value()) {
            throw new ServiceLoyaltyException("Не удалось авторизоваться на сервере счетчиков");
        }
        BigDecimal sum;
        // A missing body means zero, not an error.
        if (response.body() == null) {
            sum = BigDecimal.ZERO;
        } else {
            sum = response.body();
        }
        return sum;
    }

    public BigDecimal getSumCounterById(final String counterId, final String cardNumber) throws ServiceLoyaltyException {
        // The card number is sent as the destination path segment.
        Response<ModelMap> response = execute(api.getSumCounterById(counterId, cardNumber), getLoyaltyUser());
        if (response.code() == HttpStatus.UNAUTHORIZED.value()) {
            throw new ServiceLoyaltyException("Не удалось авторизоваться на сервере счетчиков");
        }
        BigDecimal sum;
        if (response.body() != null && response.body().get("sum") != null) {
            // The cast requires the map value to be a Double, so 150.5 gives BigDecimal 150.5. Any
            // other number type throws ClassCastException.
            sum = BigDecimal.valueOf((Double) response.body().get("sum"));
        } else {
            sum = BigDecimal.ZERO;
        }
        return sum;

    }

    @Override
    protected String getRestMethodCallException() {
        return COUNTER_UNLOAD_FAIL_MESSAGE;
    }

    private LoyaltyUser getLoyaltyUser() {
        // Missing credentials become empty strings, so the builder never receives null. They are
        // read again on each call, so a changed property applies to the next request.
        String username = StringUtils.defaultString(propertyService.getProperty("counters.server.username"), "");
        String password = StringUtils.defaultString(propertyService.getProperty("counters.server.password"), "");
        return LoyaltyUser.builder().userName(username).password(password).build();
    }
}
