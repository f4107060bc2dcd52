/*
 * Exposes VerificationsApi per user. Every call sends a null clusterId, which Retrofit leaves out
 * of the URL, and ShopsController's default store code as shopid, so all verification reads and
 * writes go to that one store code.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.ui.ModelMap;

import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.cards.Verification;

@Service
public class VerificationsController extends CsAbstractRestController<VerificationsApi> {

    /**
     * The store code is read from this service on each call, so a code replaced in
     * ShopsController.init is picked up.
     */
    @Autowired
    private ShopsController shopsController;

    public Long getCount(LoyaltyUser loyaltyUser){
        return execute(api.getCount(null, shopsController.getDefaultStoreCode()), loyaltyUser).body();
    }

    public Verification getById(Integer id, LoyaltyUser loyaltyUser){
        return execute(api.getById(id, null, shopsController.getDefaultStoreCode()), loyaltyUser).body();
    }

    public ModelMap save(Verification verification, LoyaltyUser loyaltyUser){
        return execute(api.save(null,shopsController.getDefaultStoreCode(), verification), loyaltyUser).body();
    }

    public void save(Collection<Verification> verifications, LoyaltyUser loyaltyUser){
        // Bulk save and delete discard the response and return nothing.
        execute(api.save(null,shopsController.getDefaultStoreCode(), verifications), loyaltyUser);
    }

    public ModelMap update(Integer id, Verification verification, LoyaltyUser loyaltyUser){
        return execute(api.update(id, null,shopsController.getDefaultStoreCode(), verification), loyaltyUser).body();
    }

    public void delete(Integer id, LoyaltyUser loyaltyUser){
        execute(api.delete(id,null, shopsController.getDefaultStoreCode()), loyaltyUser);
    }

    public List<Verification> find(Integer pageNumber, Integer size, LoyaltyUser loyaltyUser){
        return execute(api.find(null, shopsController.getDefaultStoreCode(), pageNumber, size), loyaltyUser).body();
    }

    public boolean exist(Integer id, LoyaltyUser loyaltyUser){
        // A null body counts as false.
        return BooleanUtils.isTrue(execute(api.exist(id, null, shopsController.getDefaultStoreCode()), loyaltyUser).body());
    }

    public Integer getMaxId(LoyaltyUser loyaltyUser){
        // Any exception during the call is caught and reported as 0; a response whose body is null
        // still returns null.
        try {
            return execute(api.getMaxId(null, shopsController.getDefaultStoreCode()), loyaltyUser).body();
        } catch (Exception e){
            return 0;
        }
    }

}
