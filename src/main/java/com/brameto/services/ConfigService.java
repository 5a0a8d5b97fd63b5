/*
 * Copies the basic configuration read through ITtBasicConfigService into the shared MachineParams
 * and SorterParams beans. loadBasicConfig fetches a key-to-string map and, when it is not empty,
 * setBasicConfigs writes each parameter. It does so through a typed reader that falls back to a
 * fixed default when the key is missing or cannot be parsed. Errors are logged and never rethrown.
 */
package com.brameto.services;

import com.brameto.databases.service.ITtBasicConfigService;
import com.brameto.services.params.MachineParams;
import com.brameto.services.params.SorterParams;

import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ConfigService {

    private static final Logger log = LoggerFactory.getLogger(ConfigService.class);

    @Resource
    private MachineParams machineParams;

    @Resource
    private SorterParams sorterParams;

    @Resource
    private ITtBasicConfigService basicConfigService;

    private ConfigService() {

    }

    public void loadBasicConfig() {
        try {
            Map<String, String> configMap = basicConfigService.getConfig();
            // An empty map leaves every parameter as it was. A non-empty map resets any key it
            // lacks to its default: for example, a map holding only runStatus sets maxScanNumber
            // back to 3.
            if (!configMap.isEmpty()) {
                setBasicConfigs(configMap);
            }
        } catch (Exception ex) {
            log.error("[SorterParameter.initSortParams] init sorter params error: " + ex);
        }
    }

    /**
     * Parses with Integer.parseInt: a value such as "15" gives 15, while "abc", "1.5" or a number
     * outside the int range gives defaultValue.
     */
    private int getIntValue(Map<String, String> configMap, String key, int defaultValue) {
        String value = configMap.get(key);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Boolean.parseBoolean does not throw. "TRUE" or "true" gives true, and any other present
     * value, such as "yes" or "1", gives false rather than defaultValue. The default applies only
     * when the key is missing.
     */
    private boolean getBooleanValue(Map<String, String> configMap, String key, boolean defaultValue) {
        String value = configMap.get(key);
        if (value != null) {
            try {
                return Boolean.parseBoolean(value);
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Returns the stored string unchanged, including an empty one; only a missing key falls back
     * to defaultValue.
     */
    private String getStringValue(Map<String, String> configMap, String key, String defaultValue) {
        String value = configMap.get(key);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }


    private void setBasicConfigs(Map<String, String> configMap) {
        // The config keys do not always match the setter names: for example, maxTurnNumber feeds
        // maxLoopCircles.
        machineParams.setRunStatus(getStringValue(configMap, "runStatus", "none"));
        machineParams.setMaxLoopCircles(getIntValue(configMap, "maxTurnNumber", 3));
        machineParams.setMaxScanNumber(getIntValue(configMap, "maxScanNumber", 3));
        machineParams.setClearMode(getIntValue(configMap, "clearMode", 1));
        machineParams.setSorterSpeed(getIntValue(configMap, "sorterSpeed", 15));
        machineParams.setStartWarnTime(getIntValue(configMap, "startWarnTime", 12));
        machineParams.setClearStopTime(getIntValue(configMap, "clearStopTime", 5));
        machineParams.setClearStopCircles(getIntValue(configMap, "clearStopCircles", 4));
        machineParams.setNoreadWarn(getIntValue(configMap, "noreadWarn", 98));
        machineParams.setSaveElecTime(getIntValue(configMap, "saveElecTime", 12));
        machineParams.setPidaiInterval(getIntValue(configMap, "pidaiInterval", 12));
        machineParams.setPidaiCheckTime(getIntValue(configMap, "pidaiCheckTime", 12));
        machineParams.setServerId(getStringValue(configMap, "serverId", "1"));
        machineParams.setDeviceId(getStringValue(configMap, "deviceId", "none"));
        machineParams.setWorkshopCode(getStringValue(configMap, "workshopCode", "none"));
        machineParams.setCenterSituation(getStringValue(configMap, "centerSituation", "none"));

        sorterParams.setLogSaveDays(getIntValue(configMap, "logSaveDays", 30));
        sorterParams.setCheckBarcode(getBooleanValue(configMap, "checkBarcode", true));
        sorterParams.setUploadNum(getIntValue(configMap, "uploadNum", 3));
        sorterParams.setMultiCodeCheck(getBooleanValue(configMap, "multiCodeCheck", false));
        sorterParams.setRestorePacketOffDays(getIntValue(configMap, "restorePacketOffDays", 3));
        sorterParams.setRestorePacketReportDays(getIntValue(configMap, "restorePacketReportDays", 2));
        sorterParams.setRestoreSlotPackDays(getIntValue(configMap, "restoreSlotPackDays", 5));
        sorterParams.setRestoreBoxDays(getIntValue(configMap, "restoreBoxDays", 5));
        sorterParams.setDeleteDataTime(getIntValue(configMap, "deleteDataTime", 12));
        sorterParams.setSyncDataTime(getIntValue(configMap, "syncDataTime", 5));
        sorterParams.setSapUrl(getStringValue(configMap, "sapUrl", ""));

    }

}
