/*
 * Fetches the cash registers known to the cash server. A null body, as from a non-2xx response,
 * becomes an empty list, so callers can iterate without null checks.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.service.impl.rest.api.model.CashInfoDto;

@Service
public class CashController extends CsAbstractRestController<CashesApi> {

    public Collection<CashInfoDto> getCashes(LoyaltyUser loyaltyUser){
        Collection<CashInfoDto> result = execute(api.getCashes(), loyaltyUser).body();
        if (result == null){
            result = new ArrayList<>();
        }
        return result;
    }
}
