/*
 * Holds one shared set of machine settings and live state in a Spring singleton bean, with Lombok
 * generating getters, setters, equality and toString, so every component that injects it reads and
 * writes the same fields.
 */
package com.brameto.services.params;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@Data
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class MachineParams {
    private int clearMode;
    private int clearStopCircles;
    private int clearStopTime;
    private String localMode;

    private int maxLoopCircles;
    private int maxScanNumber;
    private int noreadWarn;
    private int pidaiCheckTime;
    private int pidaiInterval;
    private String runStatus;
    private int saveElecTime;
    private String serverId;
    private int serverNoDataTime;
    private int sorterSpeed;
    private int startWarnTime;
    private String deviceId;
    private String workshopCode;

    private String centerSituation; // 中心状态

    /**
     * Starts as "stopped" until a setter changes it, while lastPacketOffTime starts at zero.
     */
    private String machineStatus = "stopped";
    private long lastPacketOffTime;
}
