/*
 * Receives OBR state strings and takes no action on them.
 */
package com.brameto.controllers;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ObrStatusController {

    public void onOBRStateMessage(String status) {
    }

}
