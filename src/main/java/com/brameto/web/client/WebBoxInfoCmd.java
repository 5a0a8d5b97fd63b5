/*
 * Fills in the SlotInfo.BoxInfo passed to run with a generated box code and the box type
 * "default", then always returns success. Any other parameter type fails the cast with
 * ClassCastException, and a null parameter fails at setBoxCode with NullPointerException.
 */
package com.brameto.web.client;

import com.brameto.common.command.Command;
import com.brameto.common.command.ICommand;
import com.brameto.common.command.RC;
import com.brameto.common.util.CommonUtil;
import com.brameto.common.util.TimeUtil;
import com.brameto.services.beans.SlotInfo;
import com.brameto.services.params.MachineParams;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command
public class WebBoxInfoCmd implements ICommand {
    private static final Logger log = LoggerFactory.getLogger(WebBoxInfoCmd.class);

    public static final String NAME = WebBoxInfoCmd.class.getName();

    private final MachineParams machineParams;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public RC run(Object param) {
        SlotInfo.BoxInfo boxInfo = (SlotInfo.BoxInfo) param;

        // The parts are joined with no separator, in this order: the current year as "yy", the
        // workshop code, the letters "FJ", then CommonUtil.getRandom with bound 1000000000.
        boxInfo.setBoxCode(TimeUtil.getTimeDateString("yy", new Date())
                + machineParams.getWorkshopCode() + "FJ" + CommonUtil.getRandom(1000000000L));
        boxInfo.setBoxType("default");
        
        return RC.ok();
    }

    public WebBoxInfoCmd(MachineParams machineParams) {
        this.machineParams = machineParams;
    }
}
