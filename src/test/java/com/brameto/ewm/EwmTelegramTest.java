package com.brameto.ewm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brameto.SorterTestBase;
import com.brameto.TestClient;
import com.brameto.common.util.CacheUtils;
import com.brameto.services.SortInfoService;
import com.brameto.services.beans.SortInfo;
import com.brameto.web.service.config.EwmJsonServiceManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * The EWM telegrams on the program's own client connection wtco: the test plays the warehouse
 * server on EWM_PORT. Route key 6 (telegram type) routes LIFE and WT; the numbered services are
 * routed with the running manager switched to route key 4 (the telegram number).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@ExtendWith(OutputCaptureExtension.class)
class EwmTelegramTest extends SorterTestBase {

    /**
     * The request's sender and receiver are swapped. The 20 marks are the receiver's two-place
     * padding plus the 18-place contact.
     */
    private static final String REPLY_HEAD = "WCS_M_SSSAPEWM" + "^".repeat(20) + "A^";

    @Autowired
    private SortInfoService sortInfoService;

    @Autowired
    private EwmJsonServiceManager wtcoJsonServiceManager;

    private ServerSocket server;
    private TestClient ewm;
    private Integer lifeBefore;
    /**
     * Cars to drop from the sort info service at the end.
     */
    private final List<String> cars = new ArrayList<>();

    @BeforeAll
    void acceptProgramConnection() throws IOException {
        lifeBefore = CacheUtils.LIFE;
        // The program connects to EWM_PORT as a client, so the test listens there before
        // accepting.
        server = new ServerSocket(EWM_PORT);
        // The client retries every 5 s while its server is away.
        server.setSoTimeout(12000);
        // Blocks until the program's client connects, for at most 12 s: two 5 s retry periods plus
        // slack.
        ewm = new TestClient(server.accept());
    }

    @AfterEach
    void restoreRouteKey() {
        // Tests switching to key 4 must not leave it for the LIFE and WT tests, which need key 6.
        wtcoJsonServiceManager.setRouteKey("6");
    }

    @AfterAll
    void closeServer() throws IOException {
        CacheUtils.LIFE = lifeBefore;
        cars.forEach(sortInfoService::removeSortInfo);
        ewm.close();
        server.close();
    }

    // ---- route key 6: LIFE and WT

    @Test
    void lifeAnswersTheNumberPlusOneAndStoresIt() throws Exception {
        ewm.sendLine(telegram("0000000041", "LIFE", ""));
        // 41 + 1 = 42, padded to ten digits.
        assertEquals(REPLY_HEAD + "0000000042    LIFE", ewm.readLineContaining("LIFE", 5000));
        assertEquals(42, CacheUtils.LIFE);
    }

    @Test
    void wtGivesTheTrackedCarItsSlot() throws Exception {
        // An earlier error is cleared; the PIK number ends the telegram unpadded, so it is read
        // up to the line end.
        SortInfo car = track("60701");
        // Set first, so the WT must clear it.
        car.setErrorCodeSVR(12);
        // "B105_SS" gives road slot "B" and slot 105. The reply echoes object, source, appointment
        // and PIK under telegram number 42.
        assertEquals((REPLY_HEAD + "0000000042^^^^WT^^" + pad("BC60701", 20) + pad("SRC", 18) + pad("B105_SS", 18)
                + pad("60701", 10)).replace('^', ' '), sendWt("60701", "B105_SS"));
        assertEquals("B", car.getRoadSlotName());
        assertEquals(List.of(105), car.getSlotsList());
        assertEquals(0, car.getErrorCodeSVR());
    }

    @Test
    void wtMapsU003AndU004ToTheirSlots() throws Exception {
        SortInfo car3 = track("60703");
        SortInfo car4 = track("60704");
        sendWt("60703", "U003_SS");
        sendWt("60704", "U004_SS");
        // U003_SS gives slot 201, U004_SS gives 202, both on road slot B.
        assertEquals("B", car3.getRoadSlotName());
        assertEquals(List.of(201), car3.getSlotsList());
        assertEquals(List.of(202), car4.getSlotsList());
    }

    @Test
    void wtWithMalformedAppointmentSetsError12AndClearsTheSlots() throws Exception {
        SortInfo car = track("60705");
        // A slot present before the WT, which the malformed appointment must clear.
        car.getSlotsList().add(7);
        sendWt("60705", "BX1_SS");
        assertEquals(12, car.getErrorCodeSVR());
        assertTrue(car.getSlotsList().isEmpty());
        assertNull(car.getRoadSlotName());
    }

    @Test
    void wtForAnUnknownCarIsLogged(CapturedOutput output) throws Exception {
        // Recorded so cleanup removes the car if the service did add it.
        cars.add("60706");
        sendWt("60706", "B105_SS");
        assertTrue(output.getOut().contains("WT setPlotInfo error barcodeBC60706,objectPIKNumber60706"));
        assertNull(sortInfoService.getSortInfo("60706"));
    }

    @Test
    void shortTelegramGetsNoAnswer() throws Exception {
        // Three fields only: there is no field at the route key, so nothing is routed.
        ewm.sendLine("SAPEWM^^WCS_M_SS");
        // Waits 1.5 s; null means no line came.
        assertNull(ewm.readLine(1500));
    }

    // ---- route key 4: the numbered services

    static Stream<Arguments> numberedTelegrams() {
        return Stream.of(
                // SP: object 20, type 4, error 4, weight 15, EI 3, volume 15, EI 3, length 15,
                // width 15, height 15, EI 3, recycle 2, PIK 10, SHK
                Arguments.of("0000000002", "SP^^", pad("BC60702", 20) + "PACK" + "^^^^" + pad("12.5", 15) + "KG^"
                        + pad("3.1", 15) + "M3^" + pad("40", 15) + pad("30", 15) + pad("20", 15) + "CM^" + "01"
                        + pad("60702", 10) + "SHK60702", ": 60702, ", ": SHK60702;"),
                // STRQ: resource 18, PLC object 18
                Arguments.of("0000000003", "STRQ", pad("RES3", 18) + "PLC60703", ": RES3, ", ": PLC60703;"),
                // ST: error 4, resource 18, PLC object 18
                Arguments.of("0000000005", "ST^^", "E005" + pad("RES5", 18) + "PLC60705", ": E005, ", ": PLC60705;"),
                // WTCO: object 20, source 18, appointment 18, error 4, PIK 10
                Arguments.of("0000000008", "WTCO", pad("BC60708", 20) + pad("SRC8", 18) + pad("B108_SS", 18)
                        + "E008" + "60708", ": E008, ", ": 60708;"),
                // WTCC: the same layout
                Arguments.of("0000000010", "WTCC", pad("BC60710", 20) + pad("SRC10", 18) + pad("B110_SS", 18)
                        + "E010" + "60710", ": E010, ", ": 60710;"));
    }

    @ParameterizedTest
    @MethodSource("numberedTelegrams")
    void numberedServiceLogsItsFields(String number, String type, String body, String field, String last,
                                      CapturedOutput output) throws Exception {
        // The numbered services are routed only at route key 4.
        wtcoJsonServiceManager.setRouteKey("4");
        ewm.sendLine(telegram(number, type, body));
        // Waits for the telegram number followed by ", " and for the last field followed by ";".
        // The middle field is checked after.
        await("the telegram handled", () -> output.getOut().contains(number + ", ") && output.getOut().contains(last));
        assertTrue(output.getOut().contains(field));
    }

    @Test
    void eachClientHasItsOwnManager(@Autowired EwmJsonServiceManager wtcrJsonServiceManager) {
        assertNotSame(wtcoJsonServiceManager, wtcrJsonServiceManager);
    }

    @Test
    void wtcrAnswersItsFixedTelegram(CapturedOutput output) throws Exception {
        wtcoJsonServiceManager.setRouteKey("4");
        ewm.sendLine(telegram("0000000009", "WTCR", pad("BC60709", 20) + pad("SRC9", 18) + pad("B109_SS", 18) + "60709"));
        // The reply body is fixed; only the telegram number 9 comes from the request.
        assertEquals(REPLY_HEAD + "0000000009^^^^WTCR" + "^".repeat(20) + "INBA_SS_15^^^^^^^^A312"
                + "^".repeat(14) + "1234567890", ewm.readLineContaining("WTCR", 5000));
        assertTrue(output.getOut().contains(": 60709;"));
    }

    @Test
    void stwmAnswersItsFixedTelegramButNotAShortOne() throws Exception {
        wtcoJsonServiceManager.setRouteKey("4");
        String reply = "WCS_M_SSSAPEWM^^211" + "^".repeat(15) + "R^0000000011^^^^STWMSTNAC211" + "^".repeat(14);
        // Routed by its number, but without the later fields the service drops it.
        ewm.sendLine("SAPEWM^^WCS_M_SS" + "^".repeat(18) + "A^0000000011");
        assertNull(ewm.readLine(1500));
        ewm.sendLine(telegram("0000000011", "STWM", "E011PLC60711"));
        assertEquals(reply, ewm.readLineContaining("STWM", 5000));
    }

    // ----

    /**
     * sender 8, receiver 8, contact 18, shake 2, telegram number 10, plan error 4, type 4, body.
     */
    private static String telegram(String number, String type, String body) {
        // "SAPEWM^^" is the 8-place sender, "WCS_M_SS" the receiver, 18 marks the contact, "A^"
        // the shake. Then come the 10-digit number, "^^^^" as plan error, and the 4-place type
        // such as "WT^^".
        return "SAPEWM^^WCS_M_SS" + "^".repeat(18) + "A^" + number + "^^^^" + type + body;
    }

    /**
     * WT body: object number 20, source 18, appointment 18, PIK number (unpadded).
     */
    private static String wt(String car, String appointment) {
        // Every WT uses number 42, so every WT reply carries 42.
        return telegram("0000000042", "WT^^", pad("BC" + car, 20) + pad("SRC", 18) + pad(appointment, 18) + car);
    }

    /** Sends the WT telegram of the car and answers the program's WT reply to it. */
    private String sendWt(String car, String appointment) throws IOException {
        ewm.sendLine(wt(car, appointment));
        // Matched on the type padded with blanks and the object number, so this car's reply is
        // picked.
        return ewm.readLineContaining("WT  BC" + car, 5000);
    }

    private static String pad(String text, int width) {
        // Pads with '^' to the width. A text longer than the width makes repeat throw
        // IllegalArgumentException.
        return text + "^".repeat(width - text.length());
    }

    private SortInfo track(String carId) {
        SortInfo sortInfo = sortInfoService.createSortInfo();
        sortInfo.setCarId(carId);
        sortInfo.setBarcode("BC" + carId);
        // Added, so the program finds the car by its id.
        sortInfoService.addSortInfo(sortInfo);
        cars.add(carId);
        return sortInfo;
    }
}
