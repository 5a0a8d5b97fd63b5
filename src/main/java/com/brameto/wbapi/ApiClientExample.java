/*
 * Sends sorting-station events and lookups to a remote HTTP API as JSON and returns the raw
 * response text. Each public method takes the base URL from sorterParams, falling back to
 * sortConfig when that is empty, appends a fixed path, and hands a verb, URL and payload (a Map, a
 * request object, or null with query parameters already in the URL) to sendHttpRequest. That
 * helper serializes the payload with Gson, runs the request on a fresh HttpClient, returns the
 * body on 200, throws a RuntimeException tagged "#404#" or "#500#" on those statuses and returns
 * null for any other. Several operations share one path and differ only by verb: GET versus POST
 * on /v1/sort/item, and POST versus DELETE on /v1/tare and /v1/chute.
 */
package com.brameto.wbapi;

import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.google.gson.Gson;
import com.brameto.services.params.SortConfig;
import com.brameto.services.params.SorterParams;

import java.io.IOException;
import java.net.URLEncoder;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ApiClientExample {
    /**
     * Request and response lines, including the serialized payload and body, are written at info
     * level.
     */
    private static final Logger log = LoggerFactory.getLogger(ApiClientExample.class);

    /**
     * Source of the fallback base URL, used only when sorterParams holds a null or empty one.
     */
    @Resource
    private SortConfig sortConfig;
    /**
     * Checked on every call, so a base URL set here takes effect on the next request without
     * restarting.
     */
    @Resource
    private SorterParams sorterParams;

    // Авторизация сортировщика
    private static final String LOGIN_URL = "/v1/auth/login";

    // Прекращение авторизованной сессии
    private static final String LOGOUT_URL = "/v1/auth/logout";

    // Получение кода для направления товара в короб/аутсайд
    private static final String ITEM_SORTING_INFO_URL = "/v1/sort/item";

    // Сохранение результата сортировки товара
    private static final String SAVE_ITEM_SORTING_RESULT_URL = "/v1/sort/item";

    // Уведомление о привязке тары к желобу
    private static final String NOTIFY_TARE_ASSIGN_URL = "/v1/tare";

    // Уведомление о отвязке тары у желоба
    private static final String NOTIFY_TARE_RELEASE_URL = "/v1/tare";

    // Уведомление об открытии желоба
    private static final String NOTIFY_CHUTE_OPEN_URL = "/v1/chute";

    // Уведомление о закрытии желоба
    private static final String NOTIFY_CHUTE_CLOSE_URL = "/v1/chute";

    // Запрос информации о последнемильном боксе или информации о
    // направлении (короб или аутсайд) для последнемильной коробки
    private static final String GET_LAST_MILE_BOX_LABEL_INFO_URL = "/v1/box/";

    // Уведомление о создании временного бокса
    private static final String NOTIFY_TEMP_BOX_CREATION_URL = "/v1/box/temp";

    // Получение событий сорировки коробок
    private static final String GET_BOX_EVENTS_URL = "/v1/box/events";

    // Сохранение результата сортировки бокса
    private static final String SAVE_BOX_SORTING_RESULT_URL = "/v1/box/gate/sort";


    /**
     * One shared instance serves every request; Gson holds no per-call state.
     */
    private final Gson gson = new Gson();



    // Вспомогательный метод для отправки HTTP-запросов
    private String sendHttpRequest(String method, String url, Object payload)throws IOException {
        // Kept so the final log line for statuses other than 200, 404 and 500 can repeat the
        // request description.
        String logInfo = "Sending HTTP request: " + method + " " + url + " with payload: " + payload;
        log.info(logInfo);
        HttpUriRequest request;

        // Определение типа запроса по method
        switch (method.toUpperCase()) {
            // The verb is upper-cased first, so "post" and "POST" both match; any verb other than
            // GET, POST and DELETE throws IllegalArgumentException before a connection is made.
            case "GET":
                request = new HttpGet(url);
                break;
            case "POST":
                HttpPost httpPost = new HttpPost(url);
                if (payload != null) {
                    // Преобразование payload в JSON-строку
                    String jsonPayload = gson.toJson(payload);
                    // A Map payload becomes a JSON object, e.g.
                    // {"chute_number":5,"sort_place_id":2}; the explicit JSON header replaces the
                    // entity's default plain-text type.
                    StringEntity entity = new StringEntity(jsonPayload);
                    httpPost.setEntity(entity);
                    httpPost.setHeader("Content-type", "application/json");
                }
                request = httpPost;
                break;
            case "DELETE":
                // HttpDelete in this client cannot hold an entity, so RequestBuilder is used; it
                // yields an entity-enclosing request when a body is set.
                RequestBuilder httpDelete = RequestBuilder.delete(url);
                // A DELETE carries the payload as its JSON body too, as the WB API reads it.
                if (payload != null) {
                    httpDelete.setEntity(new StringEntity(gson.toJson(payload)));
                    httpDelete.setHeader("Content-type", "application/json");
                }
                request = httpDelete.build();
                break;
            default:
                throw new IllegalArgumentException("Unsupported HTTP method: " + method);
        }

        // Выполнение запроса
        // A new default client serves every call, so no connection state is shared between
        // requests; it is closed once the body is read.
        int statusCode;
        String responseBody;
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpResponse response = client.execute(request);
            statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // A response without an entity gives a null body, which is then what a 200 returns.
            responseBody = entity != null ? EntityUtils.toString(entity) : null;
        }

        // Обработка ответа
        if (statusCode == 200) {
            log.info("Sending HTTP request: " + method + " " + url + " with payload: " + payload + "response 200" + " : " + responseBody);
            return responseBody;
        } else if (statusCode == 404) {
            String errorMsg = "\u8bf7\u6c42\u5931\u8d25\uff0c\u672a\u627e\u5230\u8d44\u6e90: " + responseBody;
            String error = "Sending HTTP request: " + method + " " + url + " with payload: " + payload + "response 404" + " : " + errorMsg;
            log.info(error);
            // The exception message is "#404# " followed by the body, and callers that return
            // e.getMessage() pass this text on as their result.
            throw new RuntimeException("#404#" + " " + responseBody);
        } else if (statusCode == 500) {
            String errorMsg = "WCS \u53d1\u751f\u9519\u8bef: " + responseBody;
            String error = "Sending HTTP request: " + method + " " + url + " with payload: " + payload + "response 500" + " : " + errorMsg;
            log.info(error);
            // Same shape as the 404 case, with the "#500#" prefix.
            throw new RuntimeException("#500#" + " " + responseBody);
        }
        log.info("logInfo:" + logInfo + ": result:" + statusCode + ":" + responseBody);
        // Every status other than 200, 404 and 500 (redirects, 400, 401 and so on) ends here, so
        // callers receive null instead of an exception.
        return null; // Handle other status codes if necessary
    }

    /**
     * Any failure, including the "#404# ..." and "#500# ..." exceptions, is caught and its message
     * returned in place of a body, so the result may be response JSON, an error message, or null
     * for other statuses.
     */
    public String login(RequestEntities.LoginRequest request) throws IOException, InterruptedException {
        try {
            String url = (StringUtils.isNotEmpty(sorterParams.getSapUrl()) ? sorterParams.getSapUrl() : sortConfig.getSapUrl()) + LOGIN_URL;
            return sendHttpRequest("POST", url, request);
        } catch (Exception e) {
            log.info("login {}", e.getMessage());
            return e.getMessage();
        }
    }

    /**
     * Handles errors the same way as login: the exception message is returned as the result.
     */
    public String logout(RequestEntities.LogoutRequest request) throws IOException, InterruptedException {
        try {
            String url = (StringUtils.isNotEmpty(sorterParams.getSapUrl()) ? sorterParams.getSapUrl() : sortConfig.getSapUrl()) + LOGOUT_URL;
            return sendHttpRequest("POST", url, request);
        } catch (Exception e) {
            log.info("login {}", e.getMessage());
            return e.getMessage();
        }
    }

    /**
     * Builds the query by repeating wb_barcode, e.g. ["a","b"] with place 3 gives
     * ?wb_barcode=a&wb_barcode=b&in_feed_place_id=3; an empty array gives only
     * ?in_feed_place_id=3. Errors come back as the returned message.
     */
    public String getItemSortingInfo(String[] wbBarcodes, int inFeedPlaceId) throws IOException, InterruptedException {
        try {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(StringUtils.isNotEmpty(sorterParams.getSapUrl()) ? sorterParams.getSapUrl() : sortConfig.getSapUrl())
                    .append(ITEM_SORTING_INFO_URL)
                    .append("?");

            // Добавляем wb_barcodes в URL
            for (String barcode : wbBarcodes) {
                // Кодируем каждый barcode
                String encodedBarcode = URLEncoder.encode(barcode, "UTF-8");
                // Each pair ends with "&" so the in_feed_place_id pair that always follows
                // completes the query.
                urlBuilder.append("wb_barcode=").append(encodedBarcode).append("&");
            }

            // Добавляем in_feed_place_id в URL
            urlBuilder.append("in_feed_place_id=").append(inFeedPlaceId);

            // URLEncoder uses form encoding, so a space in a barcode becomes "+".
            String url = urlBuilder.toString();
            return sendHttpRequest("GET", url, null);
        } catch (Exception e) {
            log.info("getItemSortingInfo Error {}", e.getMessage());
            return e.getMessage();
        }
    }

    // Перегруженные методы:
    public String getItemSortingInfo(String wbBarcodesString, int inFeedPlaceId) throws IOException, InterruptedException {
        // Splits on commas without trimming, so "a, b" sends "a" and " b" (encoded "+b"); an empty
        // string yields one empty wb_barcode.
        String[] wbBarcodes = wbBarcodesString.split(",");
        return getItemSortingInfo(wbBarcodes, inFeedPlaceId);
    }

    /**
     * No splitting here, so a comma inside the barcode is sent encoded as %2C within a single
     * value.
     */
    public String getItemSortingInfoSingle(String wbBarcode, int inFeedPlaceId) throws IOException, InterruptedException {
        return getItemSortingInfo(new String[]{wbBarcode}, inFeedPlaceId);
    }

    // Устаревший метод, in_feed_place_id всегда 1
    @Deprecated
    public String getItemSortingInfo(String wbBarcode) throws IOException, InterruptedException {
        // Fixes in_feed_place_id to 1.
        return getItemSortingInfo(new String[] {wbBarcode}, 1);
    }

    /**
     * Posts one barcode's result; sort_place_id and employee_id are put in the JSON only when
     * non-null. Unlike the lookup methods, failures propagate to the caller.
     */
    public String saveItemSortingResult(String wbScannedBarcode, int sortedChuteNumber,
                                      String ts, Integer sortPlaceId, Integer employeeId) throws IOException, InterruptedException {
        try{
            String url = (StringUtils.isNotEmpty(sorterParams.getSapUrl()) ? sorterParams.getSapUrl() : sortConfig.getSapUrl())
                    + SAVE_ITEM_SORTING_RESULT_URL;

            // HashMap gives no fixed key order in the serialized JSON.
            Map<String, Object> payload = new HashMap<>();
            payload.put("wb_scanned_barcode", wbScannedBarcode);
            payload.put("sorted_chute_number", sortedChuteNumber);
            payload.put("ts", ts);

            if (sortPlaceId != null) {
                payload.put("sort_place_id", sortPlaceId);
            }
            if (employeeId != null) {
                payload.put("employee_id", employeeId);
            }

            return sendHttpRequest("POST", url, payload);
        } catch (Exception e) {
            // A failed save is thrown on, so a caller never takes it for a saved result.
            log.info("saveItemSortingResult Error {}", e.getMessage());
            throw e;
        }
    }
    /**
     * Takes a comma-separated barcode list and posts one request per barcode, all stamped with the
     * same timestamp computed once before the loop. Because the ints are boxed, sort_place_id and
     * employee_id are always sent.
     */
    public String saveItemSortingResult(String wbScannedBarcode, int sortedChuteNumber,
                                      int sortPlaceId, int employeeId) throws IOException, InterruptedException {
        // The format yields milliseconds and a "+03:00" offset, e.g. ...T14:05:09.123+03:00.
        String result = "";
        // Наши часы UTC+3
        String ts = ZonedDateTime
                .now(ZoneId.of("+03:00"))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
        // Splitting is done here, so each request in the Integer overload carries a single
        // barcode.
        String[] wbBarcodes = wbScannedBarcode.split(",");
        for (String wbBarcode : wbBarcodes) {

            String buffer = saveItemSortingResult(wbBarcode, sortedChuteNumber, ts,
                    sortPlaceId, employeeId);

            // Bodies are concatenated without a separator; a null body is appended as the text
            // "null". An exception on one barcode stops the loop, leaving the later barcodes
            // unsent.
            result += buffer;
        }
        return result;
    }
    /**
     * Splits the list itself and calls the four-int overload once per barcode, so each barcode
     * gets its own timestamp rather than a shared one.
     */
    public String saveBarcodeResult(String wbScannedBarcode, int sortedChuteNumber,
                                    int sortPlaceId, int employeeId) throws IOException, InterruptedException {
        StringBuilder result = new StringBuilder();

        String[] wbBarcodes = wbScannedBarcode.split(",");
        for (String wbBarcode : wbBarcodes) {

            // The piece contains no comma, so the inner split yields one element.
            String buffer = saveItemSortingResult(wbBarcode, sortedChuteNumber, sortPlaceId, employeeId);

            result.append(buffer);
        }
        return result.toString();
    }
    /**
     * All four fields are required and sent as JSON numbers; the response body is discarded, but
     * non-200 outcomes in the 404/500 range throw.
     */
    public void notifyTareAssign(int tareBarcode, int chuteNumber,
                                 int sortPlaceId, int employeeId) throws IOException, InterruptedException {
        String url = (StringUtils.isNotEmpty(sorterParams.getSapUrl()) ? sorterParams.getSapUrl() : sortConfig.getSapUrl()) + NOTIFY_TARE_ASSIGN_URL;

        Map<String, Integer> payload = new HashMap<>();
        payload.put("tare_barcode", tareBarcode);
        payload.put("chute_number", chuteNumber);
        payload.put("sort_place_id", sortPlaceId);
        payload.put("employee_id", employeeId);

        sendHttpRequest("POST", url, payload);
    }

    /**
     * Uses the same path as notifyTareAssign but with DELETE, carrying the fields as a JSON body.
     */
    public void notifyTareRelease(int tareBarcode, int chuteNumber,
                                  int sortPlaceId, int employeeId, List<String> sortedItemsBarcodes) throws IOException, InterruptedException {
        String url = (StringUtils.isNotEmpty(sorterParams.getSapUrl()) ? sorterParams.getSapUrl() : sortConfig.getSapUrl()) + NOTIFY_TARE_RELEASE_URL;

        Map<String, Object> payload = new HashMap<>();
        payload.put("tare_barcode", tareBarcode);
        payload.put("chute_number", chuteNumber);
        payload.put("sort_place_id", sortPlaceId);
        payload.put("employee_id", employeeId);
        // A null list leaves the key out, while an empty list is sent as [].
        if (sortedItemsBarcodes != null) {
            payload.put("sorted_items_barcodes", sortedItemsBarcodes);
        }

        sendHttpRequest("DELETE", url, payload);
    }

    /**
     * POST on the chute path opens it; tare_barcode is included only when given.
     */
    public void notifyChuteOpen(int chuteNumber, int sortPlaceId,
                                Integer tareBarcode) throws IOException, InterruptedException {
        String url = (StringUtils.isNotEmpty(sorterParams.getSapUrl()) ? sorterParams.getSapUrl() : sortConfig.getSapUrl()) + NOTIFY_CHUTE_OPEN_URL;

        Map<String, Object> payload = new HashMap<>();
        payload.put("chute_number", chuteNumber);
        payload.put("sort_place_id", sortPlaceId);
        if (tareBarcode != null) {
            payload.put("tare_barcode", tareBarcode);
        }

        sendHttpRequest("POST", url, payload);
    }

    /**
     * DELETE on the same chute path closes it, with the same optional tare_barcode.
     */
    public void notifyChuteClose(int chuteNumber, int sortPlaceId,
                                 Integer tareBarcode) throws IOException, InterruptedException {
        String url = (StringUtils.isNotEmpty(sorterParams.getSapUrl()) ? sorterParams.getSapUrl() : sortConfig.getSapUrl()) + NOTIFY_CHUTE_CLOSE_URL;

        Map<String, Object> payload = new HashMap<>();
        payload.put("chute_number", chuteNumber);
        payload.put("sort_place_id", sortPlaceId);
        if (tareBarcode != null) {
            payload.put("tare_barcode", tareBarcode);
        }

        sendHttpRequest("DELETE", url, payload);
    }

    /**
     * Posts to "/v1/box/" with its trailing slash and returns the response body, or null for
     * statuses other than 200, 404 and 500.
     */
    public String getLastMileBoxLabelInfo(String qrCode, int sortPlaceId,
                                          List<String> sortedItemsBarcodes) throws IOException, InterruptedException {
        String url = (StringUtils.isNotEmpty(sorterParams.getSapUrl()) ? sorterParams.getSapUrl() : sortConfig.getSapUrl()) + GET_LAST_MILE_BOX_LABEL_INFO_URL;

        Map<String, Object> payload = new HashMap<>();
        payload.put("qr_code", qrCode);
        payload.put("sort_place_id", sortPlaceId);
        if (sortedItemsBarcodes != null) {
            payload.put("sorted_items_barcodes", sortedItemsBarcodes);
        }

        return sendHttpRequest("POST", url, payload);
    }

    /**
     * Sends the QR code and sort place; the reply is ignored.
     */
    public void notifyTempBoxCreation(String qrCode,
                                      int sortPlaceId) throws IOException, InterruptedException {
        String url = (StringUtils.isNotEmpty(sorterParams.getSapUrl()) ? sorterParams.getSapUrl() : sortConfig.getSapUrl()) + NOTIFY_TEMP_BOX_CREATION_URL;

        Map<String, Object> payload = new HashMap<>();
        payload.put("qr_code", qrCode);
        payload.put("sort_place_id", sortPlaceId);

        sendHttpRequest("POST", url, payload);
    }

    /**
     * Plain GET with no parameters; the returned body is the raw JSON text.
     */
    public String getBoxEvents() throws IOException, InterruptedException {
        String url = (StringUtils.isNotEmpty(sorterParams.getSapUrl()) ? sorterParams.getSapUrl() : sortConfig.getSapUrl()) + GET_BOX_EVENTS_URL;
        return sendHttpRequest("GET", url, null);
    }

    /**
     * The gate number is a String, so it is serialized as a JSON string, e.g. "12", not as a
     * number.
     */
    public void saveBoxSortingResult(String qrCode, String sortedGateNumber,
                                     int sortPlaceId) throws IOException, InterruptedException {
        String url = (StringUtils.isNotEmpty(sorterParams.getSapUrl()) ? sorterParams.getSapUrl() : sortConfig.getSapUrl()) + SAVE_BOX_SORTING_RESULT_URL;

        Map<String, Object> payload = new HashMap<>();
        payload.put("qr_code", qrCode);
        payload.put("sorted_gate_number", sortedGateNumber);
        payload.put("sort_place_id", sortPlaceId);

        sendHttpRequest("POST", url, payload);
    }
}
