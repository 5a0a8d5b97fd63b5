/*
 * Marks packets as expired in two stores by barcode. Callers only queue a SortInfo through
 * offerPacketExpiredToQueue, and a scheduled job later updates both the packet-off record and its
 * report copy. The unbounded queue is the only state shared between the caller threads and the
 * scheduler thread.
 */
package com.brameto.task;

import cn.hutool.core.util.StrUtil;

import com.brameto.databases.service.ITtPacketOffInfoReportService;
import com.brameto.databases.service.ITtPacketOffInfoService;
import com.brameto.services.beans.SortInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
public class ExpiredTask {

    private final static Logger log= LoggerFactory.getLogger(ExpiredTask.class);

    private final BlockingQueue<SortInfo> queue = new LinkedBlockingQueue<>();

    @Resource
    private ITtPacketOffInfoService packetOffInfoService;

    @Resource
    private ITtPacketOffInfoReportService packetOffInfoReportService;

    public void offerPacketExpiredToQueue(SortInfo packetInfo){
        // Null input is dropped here because LinkedBlockingQueue rejects null elements.
        if(packetInfo == null){
            return;
        }
        queue.offer(packetInfo);
    }

    @Scheduled(initialDelay = 5000, fixedDelay = 2000)
    private void updatePacketExpiredList() {
        try{
            // take blocks until an entry is offered, so a run does not return while the queue is
            // empty, and each run handles one entry; the next run starts two seconds after it
            // returns.
            SortInfo  packetInfo = queue.take();
            if(StrUtil.isBlank(packetInfo.getBarcode())){
                return;
            }
            packetOffInfoService.updateBarcodeInfoExpired(packetInfo.getBarcode());
            packetOffInfoReportService.updateBarcodeInfoExpired(packetInfo.getBarcode());
        }catch (Exception e){
            log.error("Handle packet expired error:  "+e);
        }
    }

}
