/*
 * Answers GET /ping with 200 and "service ok" as a liveness check, logging each call. The 500
 * "service dead" reply is returned only if logging or building the response throws.
 */
package com.brameto.controllers;

import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/ping")
public class PingController {

    @GetMapping()
    public ResponseEntity<String> ping() {
        try {
            log.info("ping ok");
            return new ResponseEntity<>("service ok", HttpStatus.OK);
        } catch (Exception ex) {
            log.error("ping error: {}", ex.getMessage());
            return new ResponseEntity<>("service dead", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

}
