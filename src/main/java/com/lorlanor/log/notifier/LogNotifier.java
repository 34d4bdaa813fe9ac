package com.lorlanor.log.notifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Notifies of a failed call. No channel is configured, so the notification goes to this class's
 * logger at ERROR.
 */
@Component
public class LogNotifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogNotifier.class);

    public void send(String message, Throwable throwable) {
        LOGGER.error(message, throwable);
    }
}
