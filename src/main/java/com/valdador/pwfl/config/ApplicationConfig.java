/*
 * Wires the Spring MVC root context: a Hibernate session factory over the data source owned by
 * PlusWorkflowListener, a transaction manager allowing nested transactions, a message bundle, a
 * view decorator for plugin pages and an audit-aware multipart resolver. When the audit has
 * already parsed a multipart body that cannot be read again, the resolver receives the parsed
 * items through a request attribute instead of parsing a second time.
 */
package com.valdador.pwfl.config;

import com.talrarex.listener.PlusWorkflowListener;
import com.valdador.plugin.framework.web.support.decorator.ViewDecorator;
import com.valdador.pwfl.audit.request.RequestParamsAnalyzer;
import com.valdador.pwfl.web.support.plugin.TilesDecorator;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.commons.fileupload.FileItem;
import org.apache.struts.tiles.ComponentDefinition;
import org.hibernate.SessionFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/** The Spring root context of the program; the dispatcher servlets use its controllers. */
@Configuration
@ComponentScan({"com.valdador", "com.talrarex"})
@EnableTransactionManagement
@EnableWebMvc
public class ApplicationConfig implements WebMvcConfigurer {

    /** Text answers of the controllers in UTF-8, not the HTTP default ISO-8859-1. */
    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        // Only StringHttpMessageConverter instances are changed; the other converters keep their
        // own charset handling.
        converters.stream().filter(StringHttpMessageConverter.class::isInstance)
                .forEach(converter -> ((StringHttpMessageConverter) converter).setDefaultCharset(StandardCharsets.UTF_8));
    }

    // The empty destroyMethod stops Spring from calling an inferred close or shutdown method when
    // the context closes, so the pool's lifecycle stays with PlusWorkflowListener.
    @Bean(destroyMethod = "")
    public DataSource dataSource() {
        return PlusWorkflowListener.getDataSource();
    }

    @Bean
    public LocalSessionFactoryBean sessionFactory(DataSource dataSource) {
        LocalSessionFactoryBean factory = new LocalSessionFactoryBean();
        factory.setDataSource(dataSource);
        // Entities are scanned in both package trees. The dialect is fixed rather than detected
        // from the connection.
        factory.setPackagesToScan("com.valdador", "com.talrarex");
        Properties properties = new Properties();
        properties.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect");
        factory.setHibernateProperties(properties);
        return factory;
    }

    /** Nested transactions are savepoints: the project-management bridge's work within a workflow step. */
    @Bean
    public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
        HibernateTransactionManager manager = new HibernateTransactionManager(sessionFactory);
        // Without this flag a PROPAGATION_NESTED call fails with
        // NestedTransactionNotSupportedException instead of creating a savepoint.
        manager.setNestedTransactionAllowed(true);
        return manager;
    }

    /** Takes the items that the audit already read from a request body that can be read only once. */
    @Bean
    public CommonsMultipartResolver multipartResolver() {
        return new CommonsMultipartResolver() {
            @Override
            @SuppressWarnings("unchecked")
            protected MultipartParsingResult parseRequest(HttpServletRequest request) {
                // The attribute is present only when the audit parsed an unwrapped request, whose
                // stream is then consumed. Those FileItems are converted with the request's
                // encoding, as a fresh parse would be. Wrapped requests carry no attribute and are
                // parsed normally from their buffered body.
                List<FileItem> items = (List<FileItem>) request.getAttribute(RequestParamsAnalyzer.FILE_ITEMS);
                return items != null ? parseFileItems(items, determineEncoding(request)) : super.parseRequest(request);
            }
        };
    }

    @Bean
    public MessageSource messageSource() {
        ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
        messageSource.setBasename("messages");
        messageSource.setDefaultEncoding("UTF-8");
        // With fallback off, a locale without its own file resolves to the base messages bundle
        // rather than the server's locale.
        messageSource.setFallbackToSystemLocale(false);
        return messageSource;
    }

    /** The plugin framework shows plugin views inside the program's page layout, as its "body". */
    @Bean
    public ViewDecorator viewDecorator() {
        return new TilesDecorator(new ComponentDefinition("layout", "/WEB-INF/jsp/layout.jsp", new HashMap<>()));
    }
}
