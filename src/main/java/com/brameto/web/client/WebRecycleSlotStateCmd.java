/*
 * Reports a package dropped into a recycle slot. run refuses in debug mode with 1004. Otherwise
 * sendSortInfoToWcs posts the barcode, the dropped slot id, the configured sort place id and the
 * worker number through ApiClientExample.saveBarcodeResult. A failure of that call is logged,
 * rethrown and mapped to 1006 by run, and a normal return gives success.
 */
package com.brameto.web.client;

import cn.hutool.core.util.NumberUtil;

import com.brameto.common.command.Command;
import com.brameto.common.command.ICommand;
import com.brameto.common.command.RC;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.params.SortConfig;
import com.brameto.wbapi.ApiClientExample;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command
public class WebRecycleSlotStateCmd implements ICommand {
    private static final Logger log = LoggerFactory.getLogger(WebRecycleSlotStateCmd.class);

    public static final String NAME = WebRecycleSlotStateCmd.class.getName();

    private final SortConfig sortConfig;
    private final ApiClientExample apiClientExample;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public RC run(Object param) {
        // The cast is outside the try, so a parameter of the wrong type escapes as
        // ClassCastException, and a null parameter fails later at getBarcode inside the try,
        // giving 1006.
        SortInfo sortInfo = (SortInfo) param;
        try{
            if(this.sortConfig.isDebug()){
                log.error("Upload recycle slot error: debug mode doesn't upload data!");
                return RC.error(1004);
            }
            log.info("WebRecycleSlotStateCmd sendSortInfoToWcs start barcode {}, carId {}, slot {}", sortInfo.getBarcode()
                    , sortInfo.getCarId(), sortInfo.getSlotsList());
            // sendSortInfoToWcs throws when the upload fails, so run then returns 1006.
            sendSortInfoToWcs(sortInfo);
            log.info("WebRecycleSlotStateCmd sendSortInfoToWcs end barcode {}, carId {}, slot {}", sortInfo.getBarcode()
                    , sortInfo.getCarId(), sortInfo.getSlotsList());

            return RC.ok();
        }catch (Exception e) {
            log.error("Upload recycle slot error: " + e);
            return RC.error(1006);
        }
    }

    /**
     * Sends barcode, dropped slot, sort place and worker number; any failure is logged and
     * rethrown.
     */
    public void sendSortInfoToWcs(SortInfo sortInfo) throws IOException, InterruptedException {
        String barcode = sortInfo.getBarcode();
        // Read before the try, so an exception here skips this method's error log but still
        // reaches run, which returns 1006.
        int recycleSlot = sortInfo.getDroppedSlotId();
        try {
            int sortPlaceId = sortConfig.getSortPlaceId();
            // A null or non-numeric worker number ("plat", "plc", "mes") is sent as 0.
            int workerNo = NumberUtil.isInteger(sortInfo.getWorkerNo()) ? Integer.parseInt(sortInfo.getWorkerNo()) : 0;
            // The response string is only logged. Its content does not affect the outcome, so any
            // reply that returns normally counts as success.
            String responseEntities = apiClientExample.saveBarcodeResult(barcode, recycleSlot, sortPlaceId, workerNo);

            log.info("sendSortInfoToSap barcode{},carId{}, content:{}", barcode, sortInfo.getCarId(), responseEntities);
        } catch (Exception e) {
            log.error("sortInfo barcode {} sendSortInfoToSap error:{}", barcode, e.getMessage());
            throw e;
        }
    }

    public WebRecycleSlotStateCmd(SortConfig sortConfig, ApiClientExample apiClientExample) {
        this.sortConfig = sortConfig;
        this.apiClientExample = apiClientExample;
    }
}
