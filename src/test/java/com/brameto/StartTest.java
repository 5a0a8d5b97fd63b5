/*
 * Starts the shared test program and checks that /ping answers "service ok".
 */
package com.brameto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StartTest extends SorterTestBase {

    @Test
    void pingAnswersServiceOk() {
        assertEquals("service ok", http.getForObject("/ping", String.class));
    }
}
