/*
 * Handles SJ sort info by casting the parameter to SortInfo and returning success. Exceptions
 * inside the try would set ERROR_CODE_9_POST_INTER_ERROR on the SortInfo and return 1006. The cast
 * is done before the try, so a parameter of the wrong type leaves run as a ClassCastException
 * rather than 1006.
 */
package com.brameto.web.client;

import com.brameto.common.command.Command;
import com.brameto.common.command.ICommand;
import com.brameto.common.command.RC;
import com.brameto.services.SlotService;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.params.MachineParams;
import com.brameto.services.params.SortCommonDefines;
import com.brameto.services.params.SortConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command
public class WebSJSortInfoCmd implements ICommand {
    private static final Logger log = LoggerFactory.getLogger(WebSJSortInfoCmd.class);

    public static final String NAME = WebSJSortInfoCmd.class.getName();

    private final MachineParams machineParams;
    private final SortConfig sortConfig;
    private final SlotService slotService;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public RC run(Object param) {
        // The cast sits outside the try; null passes it unchanged.
        SortInfo sortInfo = (SortInfo) param;
        try {
            return RC.ok();
        } catch (Exception ex) {
            log.error("get factualSlot by sortInfo error: " + ex.getMessage());
            sortInfo.setErrorCodeSVR(SortCommonDefines.ERROR_CODE_9_POST_INTER_ERROR);
            return RC.error(1006);
        }
    }

    public WebSJSortInfoCmd(MachineParams machineParams, SortConfig sortConfig, SlotService slotService) {
        this.machineParams = machineParams;
        this.sortConfig = sortConfig;
        this.slotService = slotService;
    }
}
