/*
 * Reports a pack slot. run casts the parameter to SlotInfo, refuses in debug mode with 1004, and
 * otherwise returns success. Exceptions inside the try become 1006.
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
public class WebPackSlotCmd implements ICommand {
    private static final Logger log = LoggerFactory.getLogger(WebPackSlotCmd.class);

    public static final String NAME = WebPackSlotCmd.class.getName();

    private final MachineParams machineParams;
    private final SortConfig sortConfig;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public RC run(Object param) {
        // This cast is outside the try. A parameter of another type escapes run as a
        // ClassCastException instead of becoming 1006, and null passes the cast unchanged.
        SlotInfo slotInfo = (SlotInfo) param;
        try{
            if(this.sortConfig.isDebug()){
                log.error("Upload pack slot error: debug mode doesn't upload data!");
                return RC.error(1004);
            }
            return RC.ok();
        }catch (Exception e){
            log.error("Upload pack slot error: " + e);
            return RC.error(1006);
        }
    }

    public WebPackSlotCmd(MachineParams machineParams, SortConfig sortConfig) {
        this.machineParams = machineParams;
        this.sortConfig = sortConfig;
    }
}
