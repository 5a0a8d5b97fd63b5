/*
 * Deletes old rows from five tables (packet-off, slot-pack, packet-on, scan records and the
 * packet-off report) while the local hour of day equals the configured delete hour. Each table's
 * cutoff comes from TimeUtil.getDeleteTimestamp applied to a day count taken from SorterParams.
 * The check runs 20 seconds after each run ends, so the full deletion repeats on every run within
 * that hour, up to about 180 times, not just once a day.
 */
package com.brameto.task;

import com.brameto.common.util.TimeUtil;
import com.brameto.databases.service.ITtPacketOffInfoReportService;
import com.brameto.databases.service.ITtPacketOffInfoService;
import com.brameto.databases.service.ITtPacketOnInfoService;
import com.brameto.databases.service.ITtPacketScanInfoService;
import com.brameto.databases.service.ITtSlotPackInfoService;
import com.brameto.services.params.SorterParams;

import java.util.Calendar;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@RequiredArgsConstructor
public class DataClearTask {
    private static final Logger log = LoggerFactory.getLogger(DataClearTask.class);

    private final SorterParams sorterParams;

    private final ITtPacketOffInfoService packetOffInfoService;

    private final ITtPacketOffInfoReportService packetOffInfoReportService;

    private final ITtPacketOnInfoService packetOnInfoService;

    private final ITtPacketScanInfoService packetScanInfoService;

    private final ITtSlotPackInfoService slotPackInfoService;

    /**
     * 定时任务每20s运行一次
     */
    @Scheduled(initialDelay = 5000, fixedDelay = 20000)
    private void doTask() {
        try {
            //根据当前系统时间获取时间的小时数，若为指定时间，系统自动删除
            Calendar calendar = Calendar.getInstance();
            // HOUR_OF_DAY runs from 0 to 23 in the JVM's default time zone. A setting of 2
            // therefore deletes during 02:00-02:59, and a value outside 0-23 never matches.
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // 删除数据的定时时间
            if (hour == this.sorterParams.getDeleteDataTime()) {
                // doClearData deletes table by table. An exception from one table stops the later
                // ones for this run and is caught and logged here.
                doClearData();
            }

        }
        catch (Exception ex) {
            log.error("[deleteOverTimeSortData] : Catch an exception [" + ex.getMessage() + "]");
        }
    }

    /**
     * 清除过时数据
     *
     */
    public void doClearData() {
        // 清除落格数据
        doClearPacketOff(this.sorterParams.getRestorePacketOffDays());
        // 清除装箱数据
        doClearSlotPack(this.sorterParams.getRestoreSlotPackDays());
        // 清除上件数据
        doClearPacketOn(this.sorterParams.getRestorePacketOffDays());
        // 清除扫描数据
        doClearPacketScan(this.sorterParams.getRestorePacketOffDays());
        // 清除落格数据统计查询
        doClearPackageOffReport(this.sorterParams.getRestorePacketReportDays());
    }

    /**
     * Report rows use their own retention, restorePacketReportDays.
     */
    private void doClearPackageOffReport(int restoreDays) {
        boolean flag = this.packetOffInfoReportService.deleteRecord(TimeUtil.getDeleteTimestamp(restoreDays));
        // Only a true result from deleteRecord is logged, and a false result passes silently.
        if (flag) {
            log.error("Delete package off report data successful");
        }
    }
    
    /**
     * restorePacketOffDays, the count used here, is also what doClearData passes for packet-on and
     * scan data, while slot-pack data has its own count; restoreBoxDays is not read anywhere in
     * this class.
     */
    private void doClearPacketOff(int restoreDays) {
        boolean flag = this.packetOffInfoService.deleteRecord(TimeUtil.getDeleteTimestamp(restoreDays));
        if (flag) {
            log.error("Delete package off data successful");
        }
    }
    
    private void doClearPacketOn(int restoreDays) {
        boolean flag = this.packetOnInfoService.deleteRecord(TimeUtil.getDeleteTimestamp(restoreDays));
        if (flag) {
            log.error("Delete package on data successful");
        }
    }
    
    private void doClearPacketScan(int restoreDays) {
        boolean flag = this.packetScanInfoService.deleteRecord(TimeUtil.getDeleteTimestamp(restoreDays));
        if (flag) {
            log.error("Delete package scan data successful");
        }
    }
    
    private void doClearSlotPack(int restoreDays) {
        boolean flag = this.slotPackInfoService.deleteRecord(TimeUtil.getDeleteTimestamp(restoreDays));
        if (flag) {
            log.error("Delete slot pack data successful");
        }
    }

}
