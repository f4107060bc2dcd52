/*
 * Spring service that runs both AccountScheduledImpactApi calls through the inherited execute with
 * the caller's user and returns the decoded bodies unchanged.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import java.util.List;

import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.AccountingScheduledImpact;
import su.obvaza.loyalty.domain.LoyaltyUser;

@Service
public class AccountScheduledImpactController extends CsAbstractRestController<AccountScheduledImpactApi>{

    public Long getCount(LoyaltyUser user) {
        // Retrofit gives a null body for a non-2xx response, so a failed request returns null here
        // rather than throwing.
        return execute(api.getCount(), user).body();
    }

    public List<AccountingScheduledImpact> getByPage(int page, int size, LoyaltyUser user) {
        return execute(api.getAccountScheduledImpactsByPage(page, size), user).body();
    }
}
