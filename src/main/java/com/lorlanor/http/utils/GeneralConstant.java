/*
 * Holds the header names and fixed values used by the HTTP utilities: bearer authorization,
 * impersonation keys, component and customer identifiers, and the custom backend token header.
 */
package com.lorlanor.http.utils;

/**
 * General application level constants
 *
 */
public class GeneralConstant {

    public final static String AUTHORIZATION_HEADER = "Authorization";
    /**
     * The prefix includes the trailing space that separates it from the token value.
     */
    public final static String AUTHORIZATION_PREFIX = "Bearer ";

    public final static String IMPERSONATOR_NAME = "impersonatorName";

    public final static String IMPERSONATOR_ID = "impersonatorId";
    public static final String X_CUSTOM_BACKEND_TOKEN_KEY = "X_CUSTOM_BACKEND_TOKEN";
    public static final String X_CUSTOM_BACKEND_TOKEN = "CUSTOM_BACKEND_TOKEN_PLACEHOLDER";
    public static final String COMPONENT_NAME = "X_COMP_NAME";
    public static final String CUSTOMER_ID = "X-CUSTOMER-ID";
}
