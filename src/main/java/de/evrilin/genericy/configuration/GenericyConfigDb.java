package de.evrilin.genericy.configuration;

import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.DatabasePopulator;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.session.jdbc.config.annotation.SpringSessionDataSource;
import org.springframework.session.jdbc.config.annotation.web.http.EnableJdbcHttpSession;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Configuration class for the genericy_config database.
 */
@Configuration
@EnableJdbcHttpSession(maxInactiveIntervalInSeconds = 30 * 24 * 60 * 60) // 30 days
public class GenericyConfigDb {

    private static final Logger log = LoggerFactory.getLogger(GenericyConfigDb.class);

    /**
     * Creates the data source for the genericy_config database.
     * 
     * @return The data source.
     */
    @Bean(name = "genericyConfigDbDataSource")
    @ConfigurationProperties(prefix = "spring.datasource.genericy-config-db")
    @SpringSessionDataSource
    public DataSource dataSource() {
        HikariDataSource dataSource = DataSourceBuilder.create().type(HikariDataSource.class).build();
        // SQLite turns foreign keys on for every connection of the pool; the other drivers ignore it
        dataSource.addDataSourceProperty("foreign_keys", "true");
        return dataSource;
    }

    /**
     * Creates the JdbcTemplate for the genericy_config database.
     * 
     * @param dataSource The data source.
     * @return The JdbcTemplate.
     */
    @Bean(name = "genericyConfigDbJdbcTemplate")
    public NamedParameterJdbcTemplate namedParameterJdbcTemplate(@Qualifier("genericyConfigDbDataSource") DataSource dataSource) {
        return new NamedParameterJdbcTemplate(dataSource);
    }

    /**
     * Creates the DataSourceInitializer for the genericy_config database.
     * 
     * @param dataSource The data source.
     * @return The DataSourceInitializer.
     */
    @Bean
    public DataSourceInitializer genericyConfigDbDataSourceInitializer(@Qualifier("genericyConfigDbDataSource") DataSource dataSource) {
        DataSourceInitializer initializer = new DataSourceInitializer();
        initializer.setDataSource(dataSource);
        initializer.setDatabasePopulator(genericyConfigDbDatabasePopulator());
        return initializer;
    }

    private DatabasePopulator genericyConfigDbDatabasePopulator() {
        ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
        populator.addScript(new ByteArrayResource("PRAGMA foreign_keys = ON;".getBytes()));
        // SQLite only: other databases refuse the PRAGMA, which must not stop them
        populator.setContinueOnError(true);
        return populator;
    }

    /**
     * Creates the transaction manager for the genericy_config database.
     * 
     * @param dataSource The data source.
     * @return The transaction manager.
     */
    @Bean
    public PlatformTransactionManager transactionManager(@Qualifier("genericyConfigDbDataSource") DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }
}
