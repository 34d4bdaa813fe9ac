/*
 * Boots a Spring context from a nested host application and drives HttpCallTemplate against an
 * in-process HttpServer that is started once for the class. The handler records per-path hit
 * counts in HITS and the latest request headers in lastHeaders. The tests read these after each
 * call to check what was sent and how many attempts reached the server, along with the returned
 * body or thrown exception. MDC is cleared after every test.
 */
package com.lorlanor.http.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.verify;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.lorlanor.exception.ServiceRequestException;
import com.lorlanor.http.utils.GeneralConstant;
import com.lorlanor.http.utils.HttpBackendUtils;
import com.lorlanor.log.notifier.LogNotifier;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Runs HttpCallTemplate in a Spring context built as a host application builds it, against a
 * local server that echoes the method and body, counts hits per path and keeps the last headers.
 */
@SpringBootTest(classes = HttpCallTemplateTest.HostApplication.class, properties = {
    "spring.application.name=test-host", "api.max.retry.attempt=3", "api.delay.in.retry=5", "api.read.time.out=300"})
class HttpCallTemplateTest {

    // Scanning com.lorlanor picks up the library's beans as a host application would, including
    // the LogNotifier that is spied below.
    @SpringBootApplication(scanBasePackages = "com.lorlanor")
    static class HostApplication {
    }

    private static HttpServer server;
    // The map is shared by all tests, so each path whose count is asserted (/flaky, /missing) is
    // used by only one test.
    private static final Map<String, Integer> HITS = new ConcurrentHashMap<>();
    // The field is written on a server executor thread and read on the test thread, hence
    // volatile; it holds only the most recent request.
    private static volatile Headers lastHeaders;

    @Autowired
    private HttpCallTemplate httpCallTemplate;

    // Replaces the LogNotifier bean with a spy, so calls to send can be verified while it still
    // logs.
    @SpyBean
    private LogNotifier logNotifier;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // merge returns the updated count, so the first request to a path sees 1.
            int hits = HITS.merge(path, 1, Integer::sum);
            lastHeaders = exchange.getRequestHeaders();
            // The default reply echoes the method, a space and the body, so a bodiless DELETE
            // yields "DELETE " with a trailing space.
            String reply = exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Paths without a special case answer 201, which the POST check expects as CREATED.
            int status = 201;
            switch (path) {
                case "/list":
                    reply = "[1,2,3]";
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    break;
                case "/flaky":
                    // Hits 1 and 2 get 500 and hit 3 gets 200, so a successful call must have
                    // reached the server three times.
                    status = hits < 3 ? 500 : 200;
                    break;
                case "/missing":
                    status = 404;
                    break;
                case "/slow":
                    try {
                        // Delays the reply long enough that the /slow test expects a
                        // SocketTimeoutException on the client side.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    break;
                default:
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The length is sent before the body, so it is taken from the encoded bytes rather
            // than from the string.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // A cached pool runs requests on separate threads, so the sleeping /slow handler does not
        // hold up later requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @AfterEach
    void clearMdc() {
        // Removes any referenceId set by a test, so it cannot reach requests made by a later test
        // on the same thread.
        MDC.clear();
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    void callsReachTheServerWithMethodAndBodyAndReturnStatusAndConvertedBody() {
        Config config = new Config();
        // The map arrives at the server as the JSON text {"a":1}, and the String response type
        // returns the echo as is.
        ResponseEntity post = httpCallTemplate.post(url("/echo"), Map.of("a", 1), String.class, config);
        assertEquals(HttpStatus.CREATED, post.getStatusCode());
        assertEquals("POST {\"a\":1}", post.getBody());
        assertEquals("PUT put-body", httpCallTemplate.put(url("/echo"), "put-body", String.class, config).getBody());
        assertEquals("PATCH patch-body", httpCallTemplate.patch(url("/echo"), "patch-body", String.class, config).getBody());
        assertEquals("DELETE ", httpCallTemplate.delete(url("/echo"), String.class, config).getBody());
        // /list replies with a JSON content type, which lets the type-reference overload turn
        // [1,2,3] into a List<Integer>.
        ResponseEntity list = httpCallTemplate.get(url("/list"), new ParameterizedTypeReference<List<Integer>>() { }, config);
        assertEquals(List.of(1, 2, 3), list.getBody());
    }

    @Test
    void headersFollowTheConfigAndANullConfigSendsOnlyNameAndReferenceId() {
        MDC.put("referenceId", "ref-42");
        // As the assertions below show, the arguments in order give the bearer token,
        // Content-Type, impersonator id, impersonator name and extra headers.
        Config config = new Config("token-1", MediaType.TEXT_PLAIN, "imp-7", "Imp Name", Map.of("X-Extra", "extra"));
        config.setCustomerId(99);
        httpCallTemplate.get(url("/echo"), String.class, config);
        assertEquals("test-host", lastHeaders.getFirst(GeneralConstant.COMPONENT_NAME));
        assertEquals("ref-42", lastHeaders.getFirst("referenceId"));
        assertEquals("Bearer token-1", lastHeaders.getFirst(GeneralConstant.AUTHORIZATION_HEADER));
        assertEquals("text/plain", lastHeaders.getFirst("Content-Type"));
        assertEquals("Imp Name", lastHeaders.getFirst(GeneralConstant.IMPERSONATOR_NAME));
        assertEquals("imp-7", lastHeaders.getFirst(GeneralConstant.IMPERSONATOR_ID));
        assertEquals("99", lastHeaders.getFirst(GeneralConstant.CUSTOMER_ID));
        assertEquals("extra", lastHeaders.getFirst("X-Extra"));

        // With a null config, the only headers sent are the component name from
        // spring.application.name and the MDC referenceId, which is still ref-42.
        httpCallTemplate.get(url("/echo"), String.class, null);
        assertEquals("test-host", lastHeaders.getFirst(GeneralConstant.COMPONENT_NAME));
        assertEquals("ref-42", lastHeaders.getFirst("referenceId"));
        for (String absent : List.of(GeneralConstant.AUTHORIZATION_HEADER, "Content-Type", GeneralConstant.IMPERSONATOR_NAME,
            GeneralConstant.CUSTOMER_ID, GeneralConstant.X_CUSTOM_BACKEND_TOKEN_KEY)) {
            assertNull(lastHeaders.getFirst(absent), absent);
        }
    }

    @Test
    void backendTokenReplacesTheBearerTokenAndPassesTheReceivingCheck() {
        // In backend-token mode no Authorization header is sent, even though an authorization
        // token is set.
        Config config = new Config(true);
        config.setAuthorizationToken("token-1");
        httpCallTemplate.get(url("/echo"), String.class, config);
        assertNull(lastHeaders.getFirst(GeneralConstant.AUTHORIZATION_HEADER));

        MockHttpServletRequest received = new MockHttpServletRequest();
        assertFalse(HttpBackendUtils.isValidCustomBackendToken(received));
        // Copying the sent header value onto a received request makes the check pass, while a
        // missing header or a different value fails it.
        received.addHeader(GeneralConstant.X_CUSTOM_BACKEND_TOKEN_KEY, lastHeaders.getFirst(GeneralConstant.X_CUSTOM_BACKEND_TOKEN_KEY));
        assertTrue(HttpBackendUtils.isValidCustomBackendToken(received));
        MockHttpServletRequest forged = new MockHttpServletRequest();
        forged.addHeader(GeneralConstant.X_CUSTOM_BACKEND_TOKEN_KEY, "another-token");
        assertFalse(HttpBackendUtils.isValidCustomBackendToken(forged));
    }

    @Test
    void retriesUntilTheServerRecovers() {
        assertEquals(HttpStatus.OK, httpCallTemplate.get(url("/flaky"), String.class, null).getStatusCode());
        // Two 500 replies followed by a 200 show the template retried twice before returning.
        assertEquals(3, HITS.get("/flaky"));
    }

    @Test
    void failuresAfterTheLastAttemptKeepTheStatusErrorOrWrapTheCause() {
        HttpClientErrorException notFound = assertThrows(HttpClientErrorException.class,
            () -> httpCallTemplate.get(url("/missing"), String.class, null));
        assertEquals(HttpStatus.NOT_FOUND, notFound.getStatusCode());
        // A 404 is also attempted three times before the HttpClientErrorException reaches the
        // caller.
        assertEquals(3, HITS.get("/missing"));
        // same checks that the notifier received the very instance thrown to the caller, not a
        // wrapper.
        verify(logNotifier).send(anyString(), same(notFound));

        ServiceRequestException timeout = assertThrows(ServiceRequestException.class,
            () -> httpCallTemplate.get(url("/slow"), String.class, null));
        // The timeout sits two levels down: ServiceRequestException wraps an exception whose own
        // cause is the SocketTimeoutException.
        assertInstanceOf(SocketTimeoutException.class, timeout.getCause().getCause());
    }
}
