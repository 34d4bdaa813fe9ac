package com.lorlanor.request.mdc.logger;

import org.slf4j.MDC;

/**
 * Reads the request's reference id that the calling thread keeps in the SLF4J MDC.
 */
public class MDCRequestLogger {

    public static String getReferenceId() {
        return MDC.get("referenceId");
    }
}
