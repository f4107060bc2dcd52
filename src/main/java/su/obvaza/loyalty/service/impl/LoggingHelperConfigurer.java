/*
 * Registers three logging helper beans, for campaigns, adapters and delivery, each built with its
 * no-argument constructor.
 */
package su.obvaza.loyalty.service.impl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import su.obvaza.loyalty.service.impl.delivery.AdapterLoggingHelperService;
import su.obvaza.loyalty.service.impl.delivery.AdapterLoggingHelperServiceImpl;
import su.obvaza.loyalty.service.impl.delivery.DeliveryLoggingHelperService;
import su.obvaza.loyalty.service.impl.delivery.DeliveryLoggingHelperServiceImpl;

@Configuration
public class LoggingHelperConfigurer {

    @Bean
    public CampaignLoggingHelperService campaignLoggingHelperService() {
        return new CampaignLoggingHelperServiceImpl();
    }

    @Bean
    public AdapterLoggingHelperService adapterLoggingHelperService() {
        return new AdapterLoggingHelperServiceImpl();
    }

    @Bean
    public DeliveryLoggingHelperService deliveryLoggingHelperService() {
        return new DeliveryLoggingHelperServiceImpl();
    }
}
