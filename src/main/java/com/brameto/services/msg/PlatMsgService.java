/*
 * Declares a Spring-managed service that holds only its class logger and defines no operations.
 */
package com.brameto.services.msg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PlatMsgService {
    private static final Logger log = LoggerFactory.getLogger(PlatMsgService.class);

    private PlatMsgService() {
    }
}
