/*
 * Fetches the currencies available for a shop code and converts each ValutInfoDto into a Valut
 * through its builder, copying code, name, chr, type and mode.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.Valut;
import su.obvaza.loyalty.service.impl.rest.api.model.ValutInfoDto;

@Service
public class ValutsController extends CsAbstractRestController<ValutsApi> {

    public Collection<Valut> getValuts(String shopCode, LoyaltyUser loyaltyUser){
        Collection<ValutInfoDto> result = execute(api.getValuts(shopCode), loyaltyUser).body();
        List<Valut> valuts = new ArrayList<>();
        // A null response body yields an empty list rather than null.
        if(result != null) {
            for (ValutInfoDto o : result) {
                valuts.add(
                        Valut.builder()
                                .code(o.getCode())
                                .name(o.getName())
                                .chr(o.getChr())
                                .type(o.getType())
                                .mode(o.getMode())
                                .build());
            }
        }
        return valuts;
    }
}
