/*
 * Spring Boot builds the context by scanning com.lorlanor, injects HttpCallTemplate, then hands
 * the command-line arguments to run. run chooses the template method from the first argument and
 * passes the URL and optional body with a fresh default Config. It does this under a new MDC
 * reference id, then prints the status code and body.
 */
package com.lorlanor.example;

import java.util.UUID;

import com.lorlanor.http.client.Config;
import com.lorlanor.http.client.HttpCallTemplate;

import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.ResponseEntity;

/**
 * Host application of the library: takes METHOD URL [BODY], makes the call through
 * HttpCallTemplate and prints the status code and the body.
 */
@SpringBootApplication(scanBasePackages = "com.lorlanor")
public class ExampleApplication implements CommandLineRunner {

    @Autowired
    private HttpCallTemplate httpCallTemplate;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Override
    public void run(String... args) {
        // Fewer than two arguments prints the usage line and returns without making any request.
        if (args.length < 2) {
            System.out.println("Usage: METHOD URL [BODY]");
            return;
        }
        String url = args[1];
        // A missing third argument leaves body null; the GET and DELETE branches never pass it.
        String body = args.length > 2 ? args[2] : null;
        Config config = new Config();
        // The test class shows the template copying this MDC value into a referenceId request
        // header, so every run gets its own id.
        MDC.put("referenceId", UUID.randomUUID().toString());
        ResponseEntity response = switch (args[0].toUpperCase()) {
            case "GET" -> httpCallTemplate.get(url, String.class, config);
            case "POST" -> httpCallTemplate.post(url, body, String.class, config);
            case "PUT" -> httpCallTemplate.put(url, body, String.class, config);
            case "PATCH" -> httpCallTemplate.patch(url, body, String.class, config);
            case "DELETE" -> httpCallTemplate.delete(url, String.class, config);
            // Matching is case-insensitive, so "post" selects POST; any other verb throws before a
            // request is made.
            default -> throw new IllegalArgumentException("Unknown method: " + args[0]);
        };
        System.out.println(response.getStatusCodeValue());
        System.out.println(response.getBody());
    }
}
