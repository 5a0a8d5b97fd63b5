/*
 * Reports a package scan. run casts the parameter to SortInfo, returns 1004 when the debug flag is
 * set, and otherwise returns success. An exception inside the try is logged and returned as 1006.
 */
package com.brameto.web.client;

import com.brameto.common.command.Command;
import com.brameto.common.command.ICommand;
import com.brameto.common.command.RC;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.params.MachineParams;
import com.brameto.services.params.SortConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command
public class WebPacketScanCmd implements ICommand {
    private static final Logger log = LoggerFactory.getLogger(WebPacketScanCmd.class);

    public static final String NAME = WebPacketScanCmd.class.getName();

    private final MachineParams machineParams;
    private final SortConfig sortConfig;


    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public RC run(Object param) {
        // Because the cast precedes the try, a parameter of the wrong type throws
        // ClassCastException out of run instead of giving 1006.
        SortInfo sortInfo = (SortInfo) param;
        try {
            if (this.sortConfig.isDebug()) {
                log.error("Upload scan into error: debug mode doesn't upload data!");
                return RC.error(1004);
            }
            return RC.ok();
        } catch (Exception e) {
            log.error("Upload scan info error: " + e);
            return RC.error(1006);
        }
    }

    public WebPacketScanCmd(MachineParams machineParams, SortConfig sortConfig) {
        this.machineParams = machineParams;
        this.sortConfig = sortConfig;
    }
}
