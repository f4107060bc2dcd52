/*
 * Client for the sales renderer service that returns receipts as strings, either rendered from a
 * local check or looked up on the server by shop, cash, shift, check number and time. The lookup
 * method turns the server's text replies into success or error entities with user-facing messages,
 * reading a numeric code out of "Error" replies. The address comes from the renderer host and port
 * properties. isAccessServer probes the same host and port with a plain TCP connect to report
 * whether the service is reachable.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import retrofit2.Response;

import su.obvaza.loyalty.service.impl.rest.api.AbstractRestController;
import su.obvaza.loyalty.service.exeptions.RestMethodCallException;
import su.obvaza.loyalty.service.IServerAccessibilityChecker;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.vpos.Check;
import su.obvaza.loyalty.service.impl.rest.api.model.CashDocumentDto;
import su.obvaza.loyalty.service.impl.rest.api.valueobjects.ErrorResponseEntity;
import su.obvaza.loyalty.service.impl.rest.api.valueobjects.ResponseEntity;
import su.obvaza.loyalty.service.impl.rest.api.valueobjects.SuccessResponseEntity;

@Service
public class SalesRendererController extends AbstractRestController<SalesRendererApi> implements IServerAccessibilityChecker {

    private static final Logger log = LoggerFactory.getLogger(SalesRendererController.class);
    private static final String HOST_PROPERTY = "sale.renderer.host";
    private static final String PORT_PROPERTY = "sale.renderer.port";
    private final static String RECEIPT_NOT_FOUND = "Не удалось найти кассовый чек на сервере";


    /**
     * Returns the response body as a string. It returns null when there is no body or when reading
     * fails with IOException.
     */
    public String get(Check check, final LoyaltyUser user) {
        Response<ResponseBody> response = null;
        try {
            CashDocumentDto checkDto = SalesRendererConverter.convert(check);
            response = execute(api.renderReceiptAsImage(checkDto), user);
            return response.body() == null ? null : response.body().string();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public ResponseEntity<String> get(final String shopId, final String cashCode, final Integer shiftNum, final Integer checkNum, final Date dateFromCash, final LoyaltyUser user) {
        Response<ResponseBody> response = null;
        try {
            // The date is sent as epoch milliseconds; a null date leaves the parameter out of the
            // query.
            Long timeFromCash = dateFromCash == null? null: dateFromCash.getTime();
            response = execute(api.getReceiptByTransactionsData(shopId, cashCode, shiftNum, checkNum, timeFromCash), user);
            ResponseBody responseBody = response.body();
            // A missing body, as on a failed response, is reported as receipt not found.
            if(responseBody == null) {
                return new ErrorResponseEntity<>(RECEIPT_NOT_FOUND);
            }
            String responseString = responseBody.string();
            if("Receipt not found".equals(responseString)){
               return new ErrorResponseEntity<>(RECEIPT_NOT_FOUND);
            }
            // Error replies carry a code after "Code:". For "Error ... Code: 403", group 2 is 403
            // and the insufficient-rights message is chosen.
            if(responseString.startsWith("Error")) {
                String errorMessage = "Ошибка сервиса. Обратитесь к администратору";
                Pattern errPattern = Pattern.compile("(.*Code:\\s*)(\\d*)");
                Matcher matcher = errPattern.matcher(responseString);
                // Stays -1 when no code is found, so it falls through the switch and keeps the
                // generic contact-the-administrator message.
                int errorCode = -1;
                if(matcher.find()){
                    errorCode = Integer.parseInt(matcher.group(2));
                }
                switch (errorCode) {
                    case 400:
                        errorMessage = "Кассовый сервер не поддерживает функционал передачи чека";
                        break;
                    case 403:
                        errorMessage = "Недостаточно прав чтобы получить чек";
                        break;
                    // Both 404 and 500 are shown to the user as receipt not found.
                    case 404:
                    case 500:
                        errorMessage = RECEIPT_NOT_FOUND;
                        break;
                    case 408:
                        errorMessage = "Кассовый сервер недоступен";
                        break;
                }
                return new ErrorResponseEntity<>(errorMessage);
            }
            return new SuccessResponseEntity<>(responseString);
        } catch (IOException | RestMethodCallException e) {
            log.error(e.getMessage(), e);
            return new ErrorResponseEntity<>("Сервис для отображения чека недоступен");
        }
    }

    @Override
    public String getAddress() {
        // No context path or "rest/" suffix, unlike CsAbstractRestController.
        return "http://" + propertyService.getProperty(HOST_PROPERTY) + ":" + propertyService.getProperty(PORT_PROPERTY);
    }

    @Override
    public Collection<String> getPropertiesWhichCallRebuildApi() {
        return Arrays.asList(HOST_PROPERTY, PORT_PROPERTY);
    }

    @Override
    public boolean isAccessServer() {
        boolean online = true;
        // The port property must parse as an integer; otherwise NumberFormatException leaves this
        // method.
        SocketAddress sockaddr = new InetSocketAddress(propertyService.getProperty(HOST_PROPERTY), Integer.parseInt(propertyService.getProperty(PORT_PROPERTY)));
        Socket socket = new Socket();
        try {
            // Waits at most 5000 ms. A timeout or any other connect failure marks the server
            // offline.
            socket.connect(sockaddr, 5000);
        } catch (SocketTimeoutException stex) {
            online = false;
        } catch (IOException e) {
            online = false;
        } finally {
            try {
                // The socket is closed even after a failed connect, and a failure to close also
                // reports offline.
                socket.close();
            } catch (IOException ex) {
                log.error("{}", ex);
                online = false;
            }
        }
        return online;
    }
}
