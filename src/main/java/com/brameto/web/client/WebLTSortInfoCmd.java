/*
 * Handles LT sort info by casting the parameter to SortInfo and returning success. The catch block
 * sets ERROR_CODE_9_POST_INTER_ERROR on the SortInfo and returns 1006 for exceptions raised inside
 * the try. The cast happens before the try, so a wrong parameter type leaves run as a
 * ClassCastException instead of producing 1006.
 */
package com.brameto.web.client;

import com.brameto.common.command.Command;
import com.brameto.common.command.ICommand;
import com.brameto.common.command.RC;
import com.brameto.services.SlotService;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.params.MachineParams;
import com.brameto.services.params.SortCommonDefines;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command
public class WebLTSortInfoCmd implements ICommand {
    private static final Logger log = LoggerFactory.getLogger(WebLTSortInfoCmd.class);

    public static final String NAME = WebLTSortInfoCmd.class.getName();

    private final MachineParams machineParams;
    private final SlotService slotService;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public RC run(Object param) {
        // The cast sits outside the try, so a failed cast is not turned into 1006, while null
        // passes the cast.
        SortInfo sortInfo = (SortInfo) param;
        try {
            return RC.ok();
        } catch (Exception ex) {
            log.error("get factualSlot by sortInfo error: " + ex.getMessage());
            sortInfo.setErrorCodeSVR(SortCommonDefines.ERROR_CODE_9_POST_INTER_ERROR);
            return RC.error(1006);
        }
    }

    public WebLTSortInfoCmd(MachineParams machineParams, SlotService slotService) {
        this.machineParams = machineParams;
        this.slotService = slotService;
    }
}
