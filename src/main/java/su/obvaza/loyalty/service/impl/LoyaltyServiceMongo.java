/*
 * Reads loyalty user roles from a Mongo repository and, on profile reset, seeds the default role
 * profiles when the repository holds no roles.
 */
package su.obvaza.loyalty.service.impl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.LoyaltyUserRole;
import su.obvaza.loyalty.service.dao.LoyaltyUserRoleMongoRepository;
import su.obvaza.loyalty.service.LoyaltyService;
import su.obvaza.loyalty.util.LoyaltyPropertyProfileAware;

@Service
public class LoyaltyServiceMongo extends LoyaltyPropertyProfileAware implements LoyaltyService {
    private static final Logger log = LoggerFactory.getLogger(LoyaltyServiceMongo.class);
    @Autowired
    private LoyaltyUserRoleMongoRepository roleRepository;


    @Override
    public void resetProfile() {
        initProfile();
    }

    private void initProfile() {
        List<LoyaltyUserRole> roles = roleRepository.findAll();
        // Seeding runs only for a null or empty result, so existing roles are never overwritten or
        // topped up; each default role is saved on its own.
        if (roles == null || roles.isEmpty()) {
            roles = LoyaltyUserRoleService.getProfiles();
            roles.forEach(loyaltyUserRole -> {
                LoyaltyUserRole role = roleRepository.save(loyaltyUserRole);
            });
        }
    }

    @Override
    public List<LoyaltyUserRole> getRoles() {
        return roleRepository.findAll();
    }

    @Override
    public LoyaltyUserRole getRole(String roleName) {
        return roleRepository.findByName(roleName);
    }

    /**
     * Exposes the repository itself so callers can query roles directly.
     */
    public LoyaltyUserRoleMongoRepository getRoleRepository() {
        return roleRepository;
    }
}
