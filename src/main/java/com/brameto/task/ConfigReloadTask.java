/*
 * Every 100 seconds, refreshes the running configuration. ConfigService first reloads the basic
 * settings. Then each slot config row from the database updates the district and upload switch on
 * the matching in-memory SlotInfo. Both steps sit in one try block, so an exception from the basic
 * reload skips the slot step for that run.
 */
package com.brameto.task;

import cn.hutool.core.collection.CollectionUtil;

import com.brameto.databases.entity.TtSlotConfig;
import com.brameto.databases.service.ITtSlotConfigService;
import com.brameto.services.ConfigService;
import com.brameto.services.SlotService;
import com.brameto.services.beans.SlotInfo;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * 自动机刷新所有的参数
 */
@Configuration
@RequiredArgsConstructor
public class ConfigReloadTask {
    private static final Logger log = LoggerFactory.getLogger(ConfigReloadTask.class);

    private final ConfigService configService;
    private final SlotService slotService;
    private final ITtSlotConfigService slotConfigService;

    @Scheduled(initialDelay = 5000, fixedDelay = 100000)
    public void doTask() {
        try {

            this.reloadBasicConfig();
            this.reloadSlotConfig();
        }
        catch (Exception ex) {
            log.error("Catch an exception [" + ex.getMessage() + "]");
        }
    }

    private void reloadBasicConfig() {
        this.configService.loadBasicConfig();
    }

    private void reloadSlotConfig() {
        try {
            // Only the two fields read below are applied, and all other SlotInfo state is left
            // untouched.
            List<TtSlotConfig> slotConfigList = slotConfigService.list();

            // A null or empty table leaves every in-memory slot as it was.
            if (CollectionUtil.isEmpty(slotConfigList)){
                return;
            }

            for (TtSlotConfig slot : slotConfigList) {
                String slotId = slot.getSlotId();
                int slotDistrict = slot.getSlotDistrict();
                int slotWhetherUpload = slot.getSlotWhetherUpload();
                SlotInfo slotInfo = this.slotService.getSlotInfo(slotId);
                // Config rows for slot ids that SlotService does not hold are ignored, and slots
                // without a row keep their previous values.
                if (slotInfo == null) {
                    continue;
                }

                slotInfo.setSlotDistrict(slotDistrict);
                slotInfo.setSlotWhetherUpload(slotWhetherUpload);
            }

        }
        catch (Exception ex) {
            // Errors here are logged together with the whole exception and never reach doTask's
            // handler.
            log.error("[SlotStatusTask.reloadSlotConfig] reload slots config error: " + ex);
        }

    }

    /**
     * Delegates to SlotService.reloadTshSlots and logs any failure instead of propagating it.
     */
    private void reloadTshSlots() {
        try {
            this.slotService.reloadTshSlots();
        }
        catch (Exception ex) {
            log.error("Catch an exception [" + ex.getMessage() + "]");
        }
    }
}
