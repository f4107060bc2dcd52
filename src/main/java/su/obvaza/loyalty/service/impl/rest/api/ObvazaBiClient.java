/*
 * Client for the segment (BI) server. It builds the base address from host and port properties,
 * signs each request with credentials read from properties, and turns unsuccessful responses into
 * ServiceLoyaltyException. Unlike the cash-server controllers, it takes no user from the caller.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import retrofit2.Response;

import su.obvaza.loyalty.service.impl.rest.api.AbstractRestController;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.service.ServiceLoyaltyException;
import su.obvaza.loyalty.service.impl.rest.api.model.SegmentInfo;

@Service
public class ObvazaBiClient extends AbstractRestController<ObvazaBiApi> {

    private static final Logger log = LoggerFactory.getLogger(ObvazaBiClient.class);

    private static final String SERVER_HOST_PROPERTY = "bi.server.rest.host";
    private static final String SERVER_PORT_PROPERTY = "bi.server.rest.port";

    @Override
    protected String getAddress() {
        return "http://" + propertyService.getProperty(SERVER_HOST_PROPERTY) + ":"
               + propertyService.getProperty(SERVER_PORT_PROPERTY) + "/bi/";
    }

    @Override
    protected Collection<String> getPropertiesWhichCallRebuildApi() {
        // Lists exactly the two keys that getAddress reads; any new key used in the address
        // belongs here too.
        return Arrays.asList(SERVER_HOST_PROPERTY, SERVER_PORT_PROPERTY);
    }

    private LoyaltyUser getLoyaltyUser() {
        // Credentials are read again on every call, so property edits apply to the next request. A
        // missing property becomes an empty string instead of null.
        String username = StringUtils.defaultString(propertyService.getProperty("bi.server.login"), "");
        String password = StringUtils.defaultString(propertyService.getProperty("bi.server.password"), "");
        return LoyaltyUser.builder().userName(username).password(password).build();
    }

    public String getServerVersion() throws ServiceLoyaltyException {
        Response<String> response = execute(api.getApiVersion(), getLoyaltyUser());

        // A 401 is checked before the success test so that a login failure gets its own message;
        // every other non-2xx status gets the generic one.
        if (response.code() == HttpStatus.UNAUTHORIZED.value()) {
            throw new ServiceLoyaltyException("Не удалось авторизоваться на сервере сегментов");
        }
        if (response.isSuccessful()) {
            return response.body();
        }else {
            throw new ServiceLoyaltyException("Ошибка при получении версии сервера сегментов");
        }
    }

    public Collection<SegmentInfo> getSegmentInfos() throws ServiceLoyaltyException {
        Response<Collection<SegmentInfo>> response = execute(api.getSegmentInfos(), getLoyaltyUser());
        if(response.isSuccessful()){
            return response.body();
        }else {
            throw new ServiceLoyaltyException("Ошибка при получении списка групп сегментов");
        }
    }

    public Collection<String> getSectionsBySegment(String segmentName) throws ServiceLoyaltyException {
        // The segment name goes into an encoded query, so Retrofit does not escape it. The name
        // also appears in the error message to identify which group failed.
        Response<Collection<String>> response = execute(api.getSectionsBySegment(segmentName), getLoyaltyUser());
        if(response.isSuccessful()){
            return response.body();
        }else {
            throw new ServiceLoyaltyException("Ошибка при получении списка сегментов группы " + segmentName);
        }
    }
}
