/*
 * Loads loyalty.properties, resolves ${...} placeholders in @Value parameters, maps the session
 * scope to one bean instance per thread and builds the MongoTemplate from the mongo.host,
 * mongo.port and mongo.database settings.
 */
package su.obvaza.loyalty;

import java.util.Collections;

import com.mongodb.MongoClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.CustomScopeConfigurer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.context.support.SimpleThreadScope;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

/**
 * The program's configuration: every bean of su.obvaza.loyalty, the MongoDB of the settings and
 * the repositories of service.dao.
 */
@Configuration
@ComponentScan("su.obvaza.loyalty")
@EnableMongoRepositories(basePackages = "su.obvaza.loyalty.service.dao")
@PropertySource("classpath:loyalty.properties")
public class LoyaltyConfiguration {

    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    /** Without a web container the "session" scope lives per thread. */
    @Bean
    public static CustomScopeConfigurer sessionScope() {
        // Also a BeanFactoryPostProcessor, hence static; it has to register the scope before any
        // session-scoped bean is created.
        CustomScopeConfigurer configurer = new CustomScopeConfigurer();
        // SimpleThreadScope runs no destruction callbacks for the beans it holds.
        configurer.setScopes(Collections.singletonMap("session", new SimpleThreadScope()));
        return configurer;
    }

    /**
     * mongo.port is converted to int, so a non-numeric value makes context startup fail.
     */
    @Bean
    public MongoTemplate mongoTemplate(@Value("${mongo.host}") String host, @Value("${mongo.port}") int port,
                                       @Value("${mongo.database}") String database) {
        return new MongoTemplate(new MongoClient(host, port), database);
    }
}
