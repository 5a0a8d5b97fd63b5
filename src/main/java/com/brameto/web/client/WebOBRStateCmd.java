/*
 * Reports OBR state. In debug mode, run logs the refusal and returns 1004; otherwise it returns
 * success. An exception raised while reading the debug flag is logged and returned as 1006. The
 * run parameter is not read.
 */
package com.brameto.web.client;

import com.brameto.common.command.Command;
import com.brameto.common.command.ICommand;
import com.brameto.common.command.RC;
import com.brameto.services.params.MachineParams;
import com.brameto.services.params.SortConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command
public class WebOBRStateCmd implements ICommand {
    private static final Logger log = LoggerFactory.getLogger(WebOBRStateCmd.class);

    public static final String NAME = WebOBRStateCmd.class.getName();

    private final MachineParams machineParams;
    private final SortConfig sortConfig;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public RC run(Object param) {
        try{
            // The debug flag is checked before anything else, so debug mode always ends with 1004.
            if(this.sortConfig.isDebug()){
                log.error("Upload OBR state error: debug mode doesn't upload data!");
                return RC.error(1004);
            }
            return RC.ok();
        }catch (Exception e) {
            log.error("Upload OBR state error: " + e);
            return RC.error(1006);
        }
    }

    public WebOBRStateCmd(MachineParams machineParams, SortConfig sortConfig) {
        this.machineParams = machineParams;
        this.sortConfig = sortConfig;
    }
}
