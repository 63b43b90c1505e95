/*
 * Sets the SC_WITHOUT_DATABASE_PLUGIN system property from the target database JDBC URL once, when
 * the bean is initialised.
 */
package de.evrilin.genericy.component;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SchemaCrawlerConfigurator {
    @Value("${spring.datasource.genericy-target-db.jdbc-url}")
    private String jdbcUrl;

    @PostConstruct
    public void configureSchemaCrawler() {
        // MariaDB URLs get the mysql value; a URL matching none of the checks leaves the property
        // unset.
        if (jdbcUrl.contains(":mysql:") || jdbcUrl.contains(":mariadb:")) {
            System.setProperty("SC_WITHOUT_DATABASE_PLUGIN", "mysql");
        } else if (jdbcUrl.contains(":sqlite:")) {
            System.setProperty("SC_WITHOUT_DATABASE_PLUGIN", "sqlite");
        } else if (jdbcUrl.contains(":postgresql:")) {
            System.setProperty("SC_WITHOUT_DATABASE_PLUGIN", "postgresql");
        }
    }
}
