/*
 * Asks the sorting API where a scanned item should go and writes the answer into the SortInfo. run
 * builds a numeric infeed place id from the configured area and the sorter id, and calls
 * getItemSortingInfo. If the reply contains "outbound_chutes", run replaces the slot list with
 * those chutes. Every other outcome sets an error code on the SortInfo and returns 1006: invalid
 * barcode for failed calls, failed parsing or a 404 barcode read error, and the other-error code
 * for unrecognised replies. RedisTemplate and ApiClientExample are field-injected, and the
 * remaining dependencies come through the constructor.
 */
package com.brameto.web.client;

import com.alibaba.fastjson.JSONObject;
import com.brameto.common.command.Command;
import com.brameto.common.command.ICommand;
import com.brameto.common.command.RC;
import com.brameto.services.SlotService;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.params.MachineParams;
import com.brameto.services.params.SortCommonDefines;
import com.brameto.services.params.SortConfig;
import com.brameto.wbapi.ApiClientExample;
import com.brameto.wbapi.ResponseEntities;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;

@Command
public class WebSortInfoCmd implements ICommand {
    private static final Logger log = LoggerFactory.getLogger(WebSortInfoCmd.class);

    public static final String NAME = WebSortInfoCmd.class.getName();

    private final MachineParams machineParams;
    private final SortConfig sortConfig;
    private final SlotService slotService;
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    @Autowired
    private ApiClientExample apiClientExample;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public RC run(Object param) {
        // The cast is outside the outer try, so a wrong parameter type escapes as
        // ClassCastException and sets no error code.
        SortInfo sortInfo = (SortInfo) param;
        try {
            String barcode = sortInfo.getBarcode();
            String carId = sortInfo.getCarId();
            log.info("start barcode {} carId {} send to", barcode, carId);
            String result = "";
            try {
                // Fallback id, used only when reading the area or the sorter id throws.
                String inFeedPlaceId = "999";
                try {
                    String area = sortConfig.getArea();
                    String sorterId = sortInfo.getSorterId();
                    // A null sorter id becomes "99", and a one-character id gets a leading zero.
                    // For example, area "1" with sorter "5" gives "105", and a null sorter gives
                    // "199".
                    if (null != sorterId) {
                        sorterId = sorterId.length() == 1 ? "0" + sorterId : sorterId;

                    } else {
                        sorterId = "99";
                    }
                    inFeedPlaceId = area + sorterId;
                } catch (Exception ex) {
                    log.error("inFeedPlaceId Error");
                }
                // The joined id must parse as an int. A null area gives "null05", whose
                // NumberFormatException is caught below as an invalid barcode and returned as
                // 1006.
                result = apiClientExample.getItemSortingInfo(barcode, Integer.parseInt(inFeedPlaceId));
            } catch (Exception e) {
                log.info("getItemSortingInfo1 Error {}", e.getMessage());
                sortInfo.setErrorCodeSVR(SortCommonDefines.ERROR_CODE_7_INVALID_BARCODE);
                return RC.error(1006);
            }
            // The raw reply is searched before any JSON parsing. Only a reply containing this key
            // is parsed and treated as success.
            if (result.contains("outbound_chutes")) {
                ResponseEntities.ItemSortingInfo itemSortingInfo = JSONObject.parseObject(result, ResponseEntities.ItemSortingInfo.class);
                List<Integer> outboundChutes = itemSortingInfo.getOutbound_chutes();
                // The list is cleared first, so the API's chutes replace any earlier slots instead
                // of adding to them. A null chute list makes addAll throw, which the outer catch
                // reports as an invalid barcode.
                sortInfo.getSlotsList().clear();
                List<Integer> slotsList = sortInfo.getSlotsList();
                slotsList.addAll(outboundChutes);
                return RC.ok();
            }
            // Both markers must appear for the reply to count as an unreadable barcode. Any other
            // reply falls through to the other-error code below.
            if (result.contains("#404#") && result.contains("READ_BARCODE_ERROR")) {
                sortInfo.setErrorCodeSVR(SortCommonDefines.ERROR_CODE_7_INVALID_BARCODE);
                log.info("barcode {} carId {} get slotsList  error", barcode, carId);
                return RC.error(1006);
            }
            log.info("barcode {} carId {} get slotsList  error", barcode, carId);
            sortInfo.setErrorCodeSVR(SortCommonDefines.ERROR_CODE_10_POST_OTHER_ERROR);
            return RC.error(1006);
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("get factualSlot by sortInfo error: " + ex.getMessage());
            sortInfo.setErrorCodeSVR(SortCommonDefines.ERROR_CODE_7_INVALID_BARCODE);
            return RC.error(1006);
        }
    }

    /**
     * Appends each candidate slot that lies between 1 and the slot count, inclusive, to the
     * existing list without clearing it. The candidate list holds only slot 1. If the list is
     * still empty afterwards, error 11 is set; for example, a slot count of 0 rejects slot 1,
     * leaving an empty list flagged.
     */
    private void analysisSlots(final SortInfo sortInfo,String physicalSlot){
        List<Integer> physicalSlots = new ArrayList<>();
        physicalSlots.add(1);

        for(Integer slot : physicalSlots){
            if(slot > 0 && slot <= slotService.getSlotInfoCount()){
                sortInfo.getSlotsList().add(slot);
            }
        }

        if(sortInfo.getSlotsList().isEmpty()){
            sortInfo.setErrorCodeSVR(SortCommonDefines.ERROR_CODE_11_POST_FAIL_SLOT_ERROR);
        }
    }


    public WebSortInfoCmd(MachineParams machineParams, SortConfig sortConfig, SlotService slotService) {
        this.machineParams = machineParams;
        this.sortConfig = sortConfig;
        this.slotService = slotService;
    }
}
