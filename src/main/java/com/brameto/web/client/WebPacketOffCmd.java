/*
 * run passes the SortInfo to sendSortInfoToWcs. That method first saves the barcode result through
 * ApiClientExample, using the dropped slot, the configured sort place and the worker number, and
 * then notifies SorterMonitorSystem. Only the first step can fail the command: its exceptions are
 * logged and rethrown, so run maps them to 1006. Monitor errors are logged and swallowed.
 * sendSortInfoToSap builds a fixed-layout text message whose caret placeholders become spaces,
 * sends it over the EWM WTCO client, and logs any failure instead of throwing.
 */
package com.brameto.web.client;

import cn.hutool.core.util.NumberUtil;

import com.brameto.common.command.Command;
import com.brameto.common.command.ICommand;
import com.brameto.common.command.RC;
import com.brameto.common.util.CacheUtils;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.params.SortConfig;
import com.brameto.wbapi.ApiClientExample;
import com.brameto.wbapi.udp.SorterMonitorSystem;
import com.brameto.web.service.config.EwmMsgTools;
import com.brameto.web.service.config.EwmNetTools;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports a dropped package: in debug mode returns 1004, otherwise sends the barcode result to the
 * WCS API and a monitor message, then reports success, or 1006 when the upload fails.
 */
@Command
public class WebPacketOffCmd implements ICommand {
    private static final Logger log = LoggerFactory.getLogger(WebPacketOffCmd.class);

    public static final String NAME = WebPacketOffCmd.class.getName();

    private final SortConfig sortConfig;
    private final ApiClientExample apiClientExample;
    private final SorterMonitorSystem sorterMonitorSystem;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public RC run(Object param) {

        // The cast is outside the try, so a parameter of the wrong type escapes run as a
        // ClassCastException rather than returning 1006.
        SortInfo sortInfo = (SortInfo) param;
        try {
            if (this.sortConfig.isDebug()) {
                log.error("Upload package off error: debug mode doesn't upload data!");
                return RC.error(1004);
            }
            log.info("sendSortInfoToWcs start barcode {}, carId {}, slot {}", sortInfo.getBarcode()
                    , sortInfo.getCarId(), sortInfo.getSlotsList());
            // sendSortInfoToWcs throws when the upload fails, so run then returns 1006.
            sendSortInfoToWcs(sortInfo);
            log.info("sendSortInfoToWcs end barcode {}, carId {}, slot {}", sortInfo.getBarcode()
                    , sortInfo.getCarId(), sortInfo.getSlotsList());
            return RC.ok();
        } catch (Exception e) {
            log.error("Upload package sendSortInfoToWcs off error: " + e);
            return RC.error(1006);
        }
    }

    /**
     * Appends fields in a fixed order: the header, a 10-wide sequence field, "WTCO", the 20-wide
     * barcode plus "INBA_SS_15", an 18-wide slot field, and the 10-wide car id. Every exception,
     * including one from an empty slot list, is logged and swallowed here.
     */
    private void sendSortInfoToSap(SortInfo sortInfo) {
        try {
            StringBuilder request = new StringBuilder();
            request.append("WCS_M_SSSAPEWM^^^^^^^^^^^^^^^^^^^^R^");
            // wtco starts at 0 on every call and is incremented once, so numberNew is always built
            // from "1" and CacheUtils.WTCO is always set to 1.
            Integer wtco = 0;
            wtco++;
            String numberNew = EwmMsgTools.fillItemLeft(wtco + "", 10);
            CacheUtils.WTCO = wtco;
            log.info("sendSortInfoToSap numberNew:{}", numberNew);

            int turnNumber = sortInfo.getTurnNumber();
            EwmMsgTools.fillItem(String.valueOf(turnNumber), 10);
            request.append(numberNew);
            request.append("^^^^WTCO");


            String barcode = EwmMsgTools.fillItem(sortInfo.getBarcode(), 20);

            request.append(barcode + "INBA_SS_15");
            request.append("^^^^^^^^");

            // Only the first slot is used. An empty slot list throws IndexOutOfBoundsException,
            // which the catch below logs.
            String plotPoint = EwmMsgTools.fillItemLeft(sortInfo.getSlotsList().get(0).toString(), 3);
            String input = sortInfo.getRoadSlotName() + plotPoint + "_SS";
            log.info("sendSortInfoToSap input1:{}", input);
            // The comparison uses the whole assembled string, so the remapping depends on the road
            // slot name and on fillItemLeft's output for the slot number. Only "B201_SS" and
            // "B202_SS" are rewritten.
            if (input.equals("B201_SS")) {
                input = "U003_SS";
            }
            if (input.equals("B202_SS")) {
                input = "U004_SS";
            }
            log.info("sendSortInfoToSap input2:{}", input);

            String slot = EwmMsgTools.fillItem(input, 18);
            request.append(slot);
            request.append("^^^^");
            String carId = EwmMsgTools.fillItem(sortInfo.getCarId(), 10);
            request.append(carId);

            // The caret is escaped because replaceAll takes a regular expression and a bare "^"
            // would match the start of the string. Each caret becomes one space.
            String content = String.valueOf(request).replaceAll("\\^", " ");
            log.info("sendSortInfoToSap barcode{},carId{}, content:{}", sortInfo.getBarcode(),
                    sortInfo.getCarId(), content);
            EwmNetTools.getClient(EwmNetTools.CLIENT_WTCO).sendJsonContent(content);
        } catch (Exception e) {
            log.error("sortInfo barcode {} sendSortInfoToSap error:{}", sortInfo.getBarcode(), e.getMessage());
        }
    }

    /**
     * Saves the barcode result and then, only if that succeeds, sends the monitor message.
     * Failures of the save are logged and rethrown to the caller, while failures of the monitor
     * message are only logged.
     */
    public void sendSortInfoToWcs(SortInfo sortInfo) throws IOException, InterruptedException {
        String barcode = sortInfo.getBarcode();

        // This value is read before the try, so an exception from getDroppedSlotId skips this
        // method's log line but still reaches run.
        int physicalSlotId = sortInfo.getDroppedSlotId();
        try {
            int inFeedPlaceId = sortConfig.getSortPlaceId();
            // A null or non-numeric worker number ("plat", "plc", "mes") becomes 0.
            int workerNo = NumberUtil.isInteger(sortInfo.getWorkerNo()) ? Integer.parseInt(sortInfo.getWorkerNo()) : 0;
            String responseEntities = apiClientExample.saveBarcodeResult(barcode, physicalSlotId, inFeedPlaceId,
                    workerNo);

            log.info("sendSortInfoToSap barcode{},carId{}, content:{}", barcode, sortInfo.getCarId(),
                    responseEntities);
            try {
                String sorterId = sortInfo.getSorterId();
                String area = sortConfig.getArea();
                // A one-character sorter id gets a leading zero before the area is prefixed. For
                // example, area "1" with sorter "3" gives "103", and sorter "12" gives "112". A
                // null sorter id throws NullPointerException here, which the inner catch only
                // logs.
                if (sorterId.length() == 1) {
                    sorterId = "0" + sorterId;
                }
                sorterMonitorSystem.sendBarCodeToSap(barcode, area + sorterId, 2);
            } catch (Exception ex) {
                log.error("sendBarCodeToSap error: " + ex.getMessage());
            }

        } catch (Exception e) {
            log.error("sortInfo barcode {} sendSortInfoToSap error:{}", barcode, e.getMessage());
            throw e;
        }
    }

    public WebPacketOffCmd(SortConfig sortConfig, ApiClientExample apiClientExample,
                           SorterMonitorSystem sorterMonitorSystem) {
        this.sortConfig = sortConfig;
        this.apiClientExample = apiClientExample;
        this.sorterMonitorSystem = sorterMonitorSystem;
    }
}
