/*
 * Reports slot state. run casts the parameter to SlotInfo, refuses with 1004 when the debug flag
 * is set, and otherwise returns success. Exceptions inside the try are logged and returned as
 * 1006.
 */
package com.brameto.web.client;

import com.brameto.common.command.Command;
import com.brameto.common.command.ICommand;
import com.brameto.common.command.RC;
import com.brameto.services.beans.SlotInfo;
import com.brameto.services.params.MachineParams;
import com.brameto.services.params.SortConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command
public class WebSlotStatusCmd implements ICommand {
    private static final Logger log = LoggerFactory.getLogger(WebSlotStatusCmd.class);

    public static final String NAME = WebSlotStatusCmd.class.getName();

    private final MachineParams machineParams;
    private final SortConfig sortConfig;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public RC run(Object param) {
        // This cast precedes the try, so a parameter that is not a SlotInfo throws
        // ClassCastException out of run instead of returning 1006.
        SlotInfo slotInfo = (SlotInfo)param;
        try{
            if(this.sortConfig.isDebug()){
                log.error("Upload slot state error: debug mode doesn't upload data!");
                return RC.error(1004);
            }
            return RC.ok();
        }catch (Exception e) {
            log.error("Upload slot state error: " + e);
            return RC.error(1006);
        }
    }

    public WebSlotStatusCmd(MachineParams machineParams, SortConfig sortConfig) {
        this.machineParams = machineParams;
        this.sortConfig = sortConfig;
    }
}
