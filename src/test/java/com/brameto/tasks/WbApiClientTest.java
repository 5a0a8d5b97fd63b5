/*
 * These tests call the program's /api/test endpoints through the inherited http client and check
 * what comes back after the call has gone on to the WB API. The first test clears sapUrl, so the
 * calls go to sort.sap-url. The second points sapUrl at a local JDK HttpServer that records the
 * method, URI and body of each request. The third points it at a port where nothing listens. Each
 * test stores the earlier sapUrl in sapUrlBefore before changing it, and restoreSapUrl puts it
 * back after every test.
 */
package com.brameto.tasks;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brameto.SorterTestBase;
import com.brameto.services.params.SortConfig;
import com.brameto.services.params.SorterParams;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * The WB API client: /api/test/... → ApiClientExample → the WB API at sort.sap-url (the program's
 * own MockController), or at SorterParams.sapUrl when that is set.
 */
class WbApiClientTest extends SorterTestBase {

    @Autowired
    private SorterParams sorterParams;
    @Autowired
    private SortConfig sortConfig;

    /**
     * Set by each test just before it changes sapUrl, so restoreSapUrl puts back the value seen at
     * that point.
     */
    private String sapUrlBefore;

    @AfterEach
    void restoreSapUrl() {
        // Without this, later tests in the same context would keep the sapUrl set here.
        sorterParams.setSapUrl(sapUrlBefore);
    }

    private ResponseEntity<String> post(String path, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return http.postForEntity("/api/test/" + path, new HttpEntity<>(json, headers), String.class);
    }

    private ResponseEntity<String> delete(String pathAndQuery) {
        return http.exchange("/api/test/" + pathAndQuery, HttpMethod.DELETE, null, String.class);
    }

    /**
     * Fails unless both the HTTP status and the body's "code" are 200, then returns "data"; for
     * login and item-sorting-info that data is a JSON string that is parsed again.
     */
    private static Object data(ResponseEntity<String> response) {
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        JSONObject r = JSON.parseObject(response.getBody());
        assertThat(r.getIntValue("code")).isEqualTo(200);
        return r.get("data");
    }

    @Test
    void eachEndpointHandsBackTheMocksAnswer() {
        sapUrlBefore = sorterParams.getSapUrl();
        // An empty sapUrl sends the calls to sort.sap-url.
        sorterParams.setSapUrl("");
        String login = (String) data(post("login", "{\"employee_id\":88,\"in_feed_place_id\":1,\"sort_place_id\":2}"));
        assertThat(JSON.parseObject(login)).containsEntry("employee_id", 88)
                .containsEntry("employee_full_name", "Петров Пётр Петрович");
        assertThat(data(post("logout", "{\"employee_id\":88}"))).isEqualTo("logout performed");

        JSONObject item = JSON.parseObject((String) data(http.getForEntity(
                "/api/test/item-sorting-info?wbBarcode=T8WB1", String.class)));
        // The expected chute is testSlot parsed as an int, or 1 when it is unset; for example,
        // testSlot "12" gives [12].
        int chute = sortConfig.getTestSlot() == null ? 1 : Integer.parseInt(sortConfig.getTestSlot());
        assertThat(item.getString("wb_scanned_barcode")).isEqualTo("T8WB1");
        assertThat(item.getJSONArray("outbound_chutes")).containsExactly(chute);

        // two barcodes: one result each, joined
        assertThat(data(post("save-item-sorting-result", "{\"wb_scanned_barcode\":\"T8WB1,T8WB2\","
                + "\"sorted_chute_number\":3,\"sort_place_id\":1,\"employee_id\":88}")))
                .isEqualTo("Item sorting result received and saved by WCS".repeat(2));

        // Parsed straight from the response body, not through data().
        JSONObject label = JSON.parseObject(post("get-last-mile-box-label-info",
                "{\"qr_code\":\"T8QR\",\"sort_place_id\":1,\"sorted_items_barcodes\":[\"T8WB1\"]}").getBody());
        assertThat(label).containsEntry("qr_code", "T8QR").containsEntry("gate_chute_number", 1)
                .containsEntry("label_information", "Final destination information");
        // Read as a plain string, with no code/data wrapper.
        assertThat(http.getForObject("/api/test/get-box-events", String.class))
                .isEqualTo("The box is assigned or removed successfully");

        // the notifications hand back nothing: each call went through without an error
        assertThat(List.of(post("notify-tare-assign", "{\"tare_barcode\":5,\"chute_number\":3,\"sort_place_id\":1,"
                        + "\"employee_id\":88}"),
                delete("notify-tare-release?tareBarcode=5&chuteNumber=3&sortPlaceId=1&employeeId=88"
                        + "&sortedItemsBarcodes=T8WB1,T8WB2"),
                post("notify-chute-open", "{\"chute_number\":3,\"sort_place_id\":1}"),
                delete("notify-chute-close?chuteNumber=3&sortPlaceId=1&tareBarcode=5"),
                post("notify-temp-box-creation", "{\"qr_code\":\"T8QR\",\"sort_place_id\":1}"),
                post("save-box-sorting-result", "{\"qr_code\":\"T8QR\",\"sorted_gate_number\":\"G7\","
                        + "\"sort_place_id\":1}")))
                .extracting(ResponseEntity::getStatusCode).containsOnly(HttpStatus.OK);
    }

    @Test
    void notificationsReachTheWbApiWithTheirJsonBodyAlsoOnDelete() throws Exception {
        // The server handles requests on its own thread while the test reads the list afterwards.
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read back at 315.
        HttpServer wb = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wb.createContext("/", exchange -> {
            // The whole body is read for every method, so bodies sent with DELETE are recorded
            // too.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Each entry is "METHOD URI BODY"; assertRequest splits it apart again.
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
            // The response length is 2 bytes for "ok".
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        wb.start();
        try {
            sapUrlBefore = sorterParams.getSapUrl();
            // The /wb base path is kept, so the calls arrive at /wb/v1/....
            sorterParams.setSapUrl("http://127.0.0.1:" + wb.getAddress().getPort() + "/wb");
            // The query parameters are expected to arrive as a JSON body on DELETE, with the
            // barcodes "T8WB1,T8WB2" split into a list (see 324).
            delete("notify-tare-release?tareBarcode=5&chuteNumber=3&sortPlaceId=1&employeeId=88"
                    + "&sortedItemsBarcodes=T8WB1,T8WB2");
            delete("notify-chute-close?chuteNumber=3&sortPlaceId=1&tareBarcode=5");
            post("notify-temp-box-creation", "{\"qr_code\":\"T8QR\",\"sort_place_id\":1}");
        } finally {
            // All three calls have already returned here, so stop(0) does not cut off a recorded
            // request.
            wb.stop(0);
        }
        assertThat(received).hasSize(3);
        assertRequest(received.get(0), "DELETE /wb/v1/tare", Map.of("tare_barcode", 5, "chute_number", 3,
                "sort_place_id", 1, "employee_id", 88, "sorted_items_barcodes", List.of("T8WB1", "T8WB2")));
        assertRequest(received.get(1), "DELETE /wb/v1/chute",
                Map.of("chute_number", 3, "sort_place_id", 1, "tare_barcode", 5));
        assertRequest(received.get(2), "POST /wb/v1/box/temp", Map.of("qr_code", "T8QR", "sort_place_id", 1));
    }

    private static void assertRequest(String request, String methodAndPath, Map<String, Object> body) {
        // The trailing space makes the path match exactly: a longer path or a query string fails
        // here.
        assertThat(request).startsWith(methodAndPath + " ");
        // Everything after "METHOD PATH " is parsed as JSON and compared as a map, so the key
        // order does not matter.
        assertThat(JSON.parseObject(request.substring(methodAndPath.length() + 1))).isEqualTo(body);
    }

    @Test
    void wbApiDownGivesTheErrorTextNotACrash() throws Exception {
        // The socket is bound to a free port and then closed, so a connection to that port is
        // refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        sapUrlBefore = sorterParams.getSapUrl();
        sorterParams.setSapUrl("http://127.0.0.1:" + closedPort + "/api");

        // login returns the connection error text inside a code-200 answer instead of failing.
        assertThat((String) data(post("login", "{\"employee_id\":88}"))).contains("Connection refused");
        assertThat((String) data(http.getForEntity("/api/test/item-sorting-info?wbBarcode=T8WB1", String.class)))
                .contains("Connection refused");
        // the notifications do not catch: the request fails, the program goes on
        assertThat(post("notify-temp-box-creation", "{\"qr_code\":\"T8QR\",\"sort_place_id\":1}").getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        // The 500 answer leaves the service running; /ping still answers.
        assertThat(http.getForObject("/ping", String.class)).isEqualTo("service ok");
    }
}
