/*
 * Reports BFJ status. When the SortConfig debug flag is set, run logs the refusal and returns
 * error 1004; otherwise it returns success. Any exception raised while reading the flag is logged
 * and turned into error 1006. The run parameter is not read, and getName identifies the command by
 * its fully qualified class name.
 */
package com.brameto.web.client;

import com.brameto.common.command.Command;
import com.brameto.common.command.ICommand;
import com.brameto.common.command.RC;
import com.brameto.databases.service.ITtPacketOffInfoService;
import com.brameto.services.params.MachineParams;
import com.brameto.services.params.SortConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command
public class WebBFJStatusCmd implements ICommand {
    private static final Logger log = LoggerFactory.getLogger(WebBFJStatusCmd.class);

    /**
     * Fully qualified class name, returned by getName to identify this command.
     */
    public static final String NAME = WebBFJStatusCmd.class.getName();

    private final MachineParams machineParams;
    private final SortConfig sortConfig;
    private final ITtPacketOffInfoService packetOffInfoService;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public RC run(Object param) {
        try{
            // The debug check comes first, so in debug mode the call ends with 1004 before the
            // success return.
            if(this.sortConfig.isDebug()){
                log.error("Upload BFJ state error: debug mode doesn't upload data!");
                return RC.error(1004);
            }
            return RC.ok();
        }catch (Exception e) {
            log.error("Upload BFJ state error: " + e);
            return RC.error(1006);
        }
    }

    public WebBFJStatusCmd(MachineParams machineParams, SortConfig sortConfig, ITtPacketOffInfoService packetOffInfoService) {
        this.machineParams = machineParams;
        this.sortConfig = sortConfig;
        this.packetOffInfoService = packetOffInfoService;
    }
}
