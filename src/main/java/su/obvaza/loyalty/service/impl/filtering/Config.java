/*
 * Declares the Factory and generator beans; Spring passes the Factory bean into the generator's
 * bean method.
 */
package su.obvaza.loyalty.service.impl.filtering;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class Config {

    @Bean
    public Factory filteringCampaignServiceFactory() {
        return new Factory();
    }

    @Bean
    public CampaignFilterRequestGenerator campaignFilterRequestGenerator(Factory factory) {
        return new CampaignFilterRequestGenerator(factory);
    }
}
