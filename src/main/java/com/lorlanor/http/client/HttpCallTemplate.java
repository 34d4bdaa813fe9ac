/*
 * Sends HTTP requests through an injected RestTemplate and wraps each call in an injected
 * RetryTemplate. Each public verb method passes its inputs to one of two execute overloads, chosen
 * by whether the response type is a plain Class or a ParameterizedTypeReference. Each attempt
 * rebuilds the headers from Config and then calls exchange. Once retries are exhausted, the
 * recovery callback logs the last error, sends it to LogNotifier, rethrows HTTP status errors
 * unchanged and wraps any other failure in ServiceRequestException. Every request carries the
 * component name and the reference id from the current MDC.
 */
package com.lorlanor.http.client;

import com.lorlanor.exception.ServiceRequestException;
import com.lorlanor.http.utils.GeneralConstant;
import com.lorlanor.http.utils.HttpBackendUtils;
import com.lorlanor.log.notifier.LogNotifier;
import com.lorlanor.request.mdc.logger.MDCRequestLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.RetryContext;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Configurable
@Service
public class HttpCallTemplate {

    /**
     * This is sent as the component-name header on every request.
     */
    @Value("${spring.application.name}")
    private String componentName;

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpCallTemplate.class);

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private RetryTemplate retryTemplate;

    @Autowired
    private LogNotifier logNotifier;

    /**
     * GET and DELETE pass a null body, so their entity carries only headers.
     */
    public <T> ResponseEntity get(String url, Class<T> responseType, Config config) {
        return execute(url, null, HttpMethod.GET, responseType, config);
    }

    public <T> ResponseEntity get(String url, ParameterizedTypeReference<T> responseType, Config config) {
        return execute(url, null, HttpMethod.GET, responseType, config);
    }

    public <T> ResponseEntity post(String url, Object body, Class<T> responseType, Config config) {
        return execute(url, body, HttpMethod.POST, responseType, config);
    }

    public <T> ResponseEntity post(String url, Object body, ParameterizedTypeReference<T> responseType, Config config) {
        return execute(url, body, HttpMethod.POST, responseType, config);
    }

    public <T> ResponseEntity put(String url, Object body, Class<T> responseType, Config config) {
        return execute(url, body, HttpMethod.PUT, responseType, config);
    }

    public <T> ResponseEntity put(String url, Object body, ParameterizedTypeReference<T> responseType, Config config) {
        return execute(url, body, HttpMethod.PUT, responseType, config);
    }

    public <T> ResponseEntity patch(String url, Object body, Class<T> responseType, Config config) {
        return execute(url, body, HttpMethod.PATCH, responseType, config);
    }

    public <T> ResponseEntity patch(String url, Object body, ParameterizedTypeReference<T> responseType, Config config) {
        return execute(url, body, HttpMethod.PATCH, responseType, config);
    }

    /**
     * Unlike the other verbs, DELETE has only the Class-typed overload here.
     */
    public <T> ResponseEntity delete(String url, Class<T> responseType, Config config) {
        return execute(url, null, HttpMethod.DELETE, responseType, config);
    }

    /**
     * The entity is built inside the retry callback, so headers such as the reference id are read
     * again on every attempt. The recovery lambda runs only after the last attempt fails;
     * handleException always throws, so the null return only satisfies the callback type. The
     * final null means no retry state is kept between calls. With the HttpCallConfig defaults, a
     * call that keeps failing is tried 5 times with 4 pauses of 10 seconds before recovery runs.
     */
    private <T> ResponseEntity execute(String url, Object body, HttpMethod httpMethod, Class<T> responseType, Config config) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Going to call URL {}:{}", httpMethod.name(), url);
        }
        return retryTemplate.execute(
            retryContext -> call(url, makeHttpEntity(body, config), httpMethod, responseType),
            retryContext -> {
                handleException(url, retryContext);
                return null;
            },
            null
        );
    }

    /**
     * This follows the same retry and recovery flow as the Class overload, for generic response
     * types such as lists.
     */
    private <T> ResponseEntity execute(String url, Object body, HttpMethod httpMethod, ParameterizedTypeReference<T> responseType, Config config) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Going to call URL {}:{}", httpMethod.name(), url);
        }
        return retryTemplate.execute(
            retryContext -> call(url, makeHttpEntity(body, config), httpMethod, responseType),
            retryContext -> {
                handleException(url, retryContext);
                return null;
            },
            null
        );
    }

    private HttpEntity<Object> makeHttpEntity(Object body, Config config) {
        return new HttpEntity<>(body, getHttpHeaders(config));
    }

    /**
     * The last throwable is the failure from the final attempt. HttpStatusCodeException, which
     * RestTemplate raises for error status codes, propagates as it is, so callers can still read
     * the status and body. Any other failure, such as an I/O error, is wrapped in
     * ServiceRequestException.
     */
    private void handleException(String url, RetryContext retryContext) {
        Throwable throwable = retryContext.getLastThrowable();
        LOGGER.error("Exception occurred while making an API call after retry for url: [{}]", url, throwable);
        logNotifier.send("Exception occurred while making an API call after retry for url: " + url, throwable);
        if (throwable instanceof HttpStatusCodeException) {
            throw (HttpStatusCodeException) throwable;
        }
        throw new ServiceRequestException(throwable);
    }

    /**
     * Any exception from exchange propagates to the RetryTemplate, which decides whether to try
     * again.
     */
    private <T> ResponseEntity call(String url, HttpEntity<Object> entity, HttpMethod httpMethod, Class<T> responseType) {
        return restTemplate.exchange(
            url,
            httpMethod,
            entity,
            responseType
        );
    }

    private <T> ResponseEntity call(String url, HttpEntity<Object> entity, HttpMethod httpMethod, ParameterizedTypeReference<T> responseType) {
        return restTemplate.exchange(
            url,
            httpMethod,
            entity,
            responseType
        );
    }

    /**
     * The order of steps matters. Extra headers are applied after the component name and reference
     * id, so an extra header with the same name replaces them. The customer, authorization and
     * impersonation headers are set afterwards and override any extra header with the same name.
     * For example, an extra header {"referenceId":"x"} replaces the MDC value.
     */
    private HttpHeaders getHttpHeaders(Config config) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set(GeneralConstant.COMPONENT_NAME, componentName);
        // The value is read from the MDC of the thread running the attempt.
        httpHeaders.set("referenceId", MDCRequestLogger.getReferenceId());
        // A null config yields only the two base headers and no Content-Type.
        if (config != null) {
            if (config.getExtraHeader() != null) {
                httpHeaders.setAll(config.getExtraHeader());
            }
            if (config.getCustomerId() != null) {
                httpHeaders.set(GeneralConstant.CUSTOMER_ID, String.valueOf(config.getCustomerId()));
            }
            if (config.isUseCustomBackendToken()) {
                HttpBackendUtils.setCustomBackendToken(httpHeaders);
            } else {
                if (config.getAuthorizationToken() != null) {
                    httpHeaders.set(GeneralConstant.AUTHORIZATION_HEADER, GeneralConstant.AUTHORIZATION_PREFIX + config.getAuthorizationToken());
                }
                // Content-Type is set only on this non-custom-token path.
                httpHeaders.setContentType(config.getMediaType());
                // The name controls both headers; the id is copied even when it is null.
                if (config.getImpersonatorName() != null) {
                    httpHeaders.set(GeneralConstant.IMPERSONATOR_NAME, config.getImpersonatorName());
                    httpHeaders.set(GeneralConstant.IMPERSONATOR_ID, config.getImpersonatorId());
                }
            }
        }
        return httpHeaders;
    }
}
