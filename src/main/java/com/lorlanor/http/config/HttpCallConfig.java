/*
 * Defines the RestTemplate and RetryTemplate beans, built from properties with defaults: 60000 ms
 * to connect, 300000 ms to read, 5 attempts and 10000 ms between attempts. Each bean method logs
 * the values it applies before building its object.
 */
package com.lorlanor.http.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.web.client.RestTemplate;

@Configuration
class HttpCallConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpCallConfig.class);

    /**
     * Both timeouts are in milliseconds and are passed straight to the request factory.
     */
    @Value("${api.connection.time.out:60000}")
    private int connectionTimeout;

    @Value("${api.read.time.out:300000}")
    private int readTimeout;

    /**
     * This counts all attempts, including the first call, so 5 means one call plus up to four
     * retries.
     */
    @Value("${api.max.retry.attempt:5}")
    private int maxAttempt;

    /**
     * This fixed wait in milliseconds comes before each retry. With the defaults, a call that
     * always hits the read timeout can take about 5 × 300 s + 4 × 10 s = 1540 s before recovery.
     */
    @Value("${api.delay.in.retry:10000}")
    private long retryTimeInterval;

    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder restTemplateBuilder) {
        LOGGER.info("Going to create bean of restTemplate with connectionTimeout {} and  readTimeout {}", connectionTimeout, readTimeout);
        // The Apache HttpComponents request factory carries the connect and read timeouts for this
        // RestTemplate.
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        requestFactory.setConnectTimeout(connectionTimeout);
        requestFactory.setReadTimeout(readTimeout);
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setRequestFactory(requestFactory);
        return restTemplate;
    }

    @Bean
    public RetryTemplate retryTemplate() {
        LOGGER.info("Setting max-attempts {} and  retry-interval {} ms.", maxAttempt, retryTimeInterval);
        // A SimpleRetryPolicy built with no exception map treats any Exception as retryable,
        // including HTTP error statuses.
        SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy();
        retryPolicy.setMaxAttempts(maxAttempt);
        FixedBackOffPolicy backOffPolicy = new FixedBackOffPolicy();
        backOffPolicy.setBackOffPeriod(retryTimeInterval);
        RetryTemplate retryTemplate = new RetryTemplate();
        retryTemplate.setRetryPolicy(retryPolicy);
        retryTemplate.setBackOffPolicy(backOffPolicy);
        return retryTemplate;
    }

}
