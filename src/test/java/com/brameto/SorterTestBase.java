package com.brameto;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.client.RestTemplateBuilder;

/**
 * One running program shared by the tests (same settings, so Spring keeps one context; a list
 * given here replaces the whole list of application.yml, so each entry is given whole): HTTP on
 * 18080, frame server 19001, plat server 19002, EWM client to 19100, UDP monitor to 19200. The
 * system properties test.http-port, test.frame-port, test.plat-port, test.ewm-port, test.udp-port
 * and test.db move them, so that two test runs can share one machine.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "server.port=${test.http-port:18080}",
        "net.servers[0].key=frame", "net.servers[0].port=${test.frame-port:19001}",
        "net.servers[0].type=byte", "net.servers[0].command-point=2",
        "net.servers[1].key=plat", "net.servers[1].port=${test.plat-port:19002}", "net.servers[1].type=json",
        "net.clients[0].key=wtco", "net.clients[0].host=127.0.0.1", "net.clients[0].port=${test.ewm-port:19100}",
        "net.clients[0].routh-key=6",
        "sort.sap-url=http://localhost:${test.http-port:18080}/api",
        "udp.target.port=${test.udp-port:19200}",
        "spring.datasource.url=jdbc:mariadb://localhost:3306/${test.db:simba_sorter}"})
public abstract class SorterTestBase {
    // Integer.getInteger reads the same system properties and defaults as the placeholders above.
    // Both must change together, or the tests talk to the wrong ports.
    protected static final int HTTP_PORT = Integer.getInteger("test.http-port", 18080);
    protected static final int FRAME_PORT = Integer.getInteger("test.frame-port", 19001);
    protected static final int PLAT_PORT = Integer.getInteger("test.plat-port", 19002);
    protected static final int EWM_PORT = Integer.getInteger("test.ewm-port", 19100);
    protected static final int UDP_PORT = Integer.getInteger("test.udp-port", 19200);

    // rootUri lets tests pass only the path, such as "/ping".
    protected final TestRestTemplate http = new TestRestTemplate(
            new RestTemplateBuilder().rootUri("http://localhost:" + HTTP_PORT));

    /** Polls the condition every 50 ms until it holds, failing after the time. */
    protected static void await(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked again after each sleep, before the deadline test, so the wait
        // can overrun by one 50 ms sleep plus one check.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // fail throws, so the loop ends here; nothing returns normally after the deadline.
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Polls the condition every 50 ms until it holds, failing after 5 s. */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, 5000, condition);
    }
}
