/*
 * Stamps outgoing headers with a fixed custom backend token, and checks that an incoming request
 * carries that same value.
 */
package com.lorlanor.http.utils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;

public class HttpBackendUtils {

    public static boolean isValidCustomBackendToken(HttpServletRequest httpRequest) {
        var token = httpRequest.getHeader(GeneralConstant.X_CUSTOM_BACKEND_TOKEN_KEY);
        // Calling equals on the constant gives false rather than an exception when the header is
        // absent and the token is null.
        return GeneralConstant.X_CUSTOM_BACKEND_TOKEN.equals(token);
    }

    public static void setCustomBackendToken(HttpHeaders httpHeaders) {
        httpHeaders.set(GeneralConstant.X_CUSTOM_BACKEND_TOKEN_KEY, GeneralConstant.X_CUSTOM_BACKEND_TOKEN);
    }
}
