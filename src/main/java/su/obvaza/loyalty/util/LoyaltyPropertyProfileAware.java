package su.obvaza.loyalty.util;

import javax.annotation.PostConstruct;

/**
 * Base of the beans that read their settings from PropertyService: resetProfile applies the
 * settings of the profile in force and runs once the bean is created.
 */
public abstract class LoyaltyPropertyProfileAware {

    public abstract void resetProfile();

    /**
     * Runs after dependency injection, so resetProfile can already read injected services such as
     * PropertyService.
     */
    @PostConstruct
    public void postConstruct() {
        resetProfile();
    }
}
