/*
 * Loads the sorter lines for the configured area from the database into two maps, one keyed by
 * sorter id and one by client sorter id. Loading is lazy: a lookup that finds its map empty calls
 * init. A scan builds a new sort record and parks it in the sorter's queue under its barcode. The
 * later packet-on message for that barcode takes the record out, adds car id, PLC id, weight and
 * time, and hands it to SortInfoService keyed by car id. A packet-on therefore finds its record
 * only if the scan for that barcode reached the same sorter entry first. A separate map keeps
 * packet-on messages by car id.
 */
package com.brameto.services;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.brameto.databases.entity.TtSorterConfig;
import com.brameto.databases.service.ITtSorterConfigService;
import com.brameto.services.beans.PacketOnInfo;
import com.brameto.services.beans.PacketScanInfo;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.beans.SorterInfo;
import com.brameto.services.params.SortCommonDefines;
import com.brameto.services.params.SortConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SorterService {

    private static final Logger log = LoggerFactory.getLogger(SorterService.class);

    /**
     * Sorters keyed by sorter id; getSorterById reads it only for ids of at most two characters.
     */
    @Getter
    private final ConcurrentHashMap<String, SorterInfo> sorters = new ConcurrentHashMap<>();
    /**
     * The same SorterInfo objects keyed by client sorter id, read for longer ids.
     */
    private final ConcurrentHashMap<String, SorterInfo> sortersClients = new ConcurrentHashMap<>();

    /**
     * Latest packet-on message per car id; a new one for the same car replaces the old.
     */
    @Getter
    private final ConcurrentHashMap<String, PacketOnInfo> packetOnInfos = new ConcurrentHashMap<>();

    @Resource
    private SortInfoService sortInfoService;

    @Resource
    private SlotService slotService;

    @Resource
    private ITtSorterConfigService sorterConfigService;

    @Resource
    private SortConfig sortConfig;

    private SorterService() {}

    public void init() {
        try {

            String area = sortConfig.getArea();
            log.info("init sorterConfig area: " + area);

            // The area condition applies only when area is non-blank; otherwise every sorter row
            // is loaded.
            List<TtSorterConfig> sorterConfigList = sorterConfigService.list(
                    Wrappers.<TtSorterConfig>lambdaQuery().eq(StrUtil.isNotBlank(area), TtSorterConfig::getArea,
                            area));
            // With no rows the maps stay as they were, so the next lookup that finds them empty
            // calls init again.
            if (sorterConfigList == null || sorterConfigList.isEmpty()) {
                log.error("Init lines config error -- Exception : Can't find line config");
                return;
            }

            List<String> lineIds = new ArrayList<>();
            for (TtSorterConfig sorter : sorterConfigList) {
                // Flags turn 1 into true and any other value, null included, into false;
                // noUploadError "3,7" becomes ["3","7"], and null becomes a list holding one empty
                // string.
                SorterInfo info = SorterInfo.builder()
                        .sorterId(sorter.getSorterId())
                        .sorterName(sorter.getSorterName())
                        .packet(Objects.equals(sorter.getPacket(), 1)).upload(Objects.equals(sorter.getUpload(), 1))
                        .noUploadError(Arrays.asList(StrUtil.nullToEmpty(sorter.getNoUploadError()).split(",")))
                        .isAutoSj(Objects.equals(sorter.getAutoSj(), 1))
                        .sorterStatus(0)
                        .clientSorterId(sorter.getClientSorterId())
                        .area(sorter.getArea())
                        .build();

                lineIds.add(sorter.getSorterId());
                // init never clears the maps, so a second run overwrites entries by id and keeps
                // entries whose rows are gone.
                sorters.put(info.getSorterId(), info);
                // Rows sharing a client sorter id overwrite each other in this map; a row without one is left out.
                if (info.getClientSorterId() != null) {
                    sortersClients.put(info.getClientSorterId(), info);
                }
            }
            log.info("Init lines config successful [" + StrUtil.join(",", (Object) lineIds) + "]");

        } catch (Exception e) {
            // Any failure, such as a database error, is only logged; lookups then see empty maps
            // and call init again.
            log.error("Init lines config error -- Exception : " + e);
        }
    }

    public SorterInfo getSorterById(String sorterId) {
        // While the map is empty, every call reloads from the database.
        if (CollectionUtil.isEmpty(sorters)) init();
        if(null == sorterId) return null;
        // Ids longer than two characters are taken as client sorter ids, so "01" is looked up in
        // sorters and "A001" in sortersClients.
        if (sorterId.length() > 2) {
            return getSorterByClientId(sorterId);
        }
        return sorters.getOrDefault(sorterId,null);
    }

    private SorterInfo getSorterByClientId(String sorterClientId) {
        // If no row has a client sorter id, this map stays empty and each call runs init again.
        if(CollectionUtil.isEmpty(sortersClients)) init();
        return sortersClients.getOrDefault(sorterClientId,null);
    }

    /**
     * Returns null for a null scan, an unknown sorter or any exception; otherwise returns the
     * record it queued.
     */
    public SortInfo handleScannedCommand(PacketScanInfo scanInfo) {
        if (scanInfo == null) {
            return null;
        }

        String platId = scanInfo.getSorterId();
        SorterInfo sorterInfo = getSorterById(platId);
        if (sorterInfo == null) {
            return null;
        }
        
        try {
            // The record gets its sorting id and creation time from SortInfoService; the car id is
            // set only at packet-on.
            SortInfo unDefinedSortInfo = sortInfoService.createSortInfo();
            unDefinedSortInfo.setBarcode(scanInfo.getBarcode());
            unDefinedSortInfo.getBarcodeList().add(scanInfo.getBarcode());
            unDefinedSortInfo.setSorterId(scanInfo.getSorterId());
            unDefinedSortInfo.setSorterMode(scanInfo.getSorterMode());
            unDefinedSortInfo.setPlcId(scanInfo.getPlcId());
            unDefinedSortInfo.setScanMode(scanInfo.getScanMode());// 扫描模式
            unDefinedSortInfo.setScanType(scanInfo.getScanType());// 扫描类型
            unDefinedSortInfo.setPacketScanTime(scanInfo.getScanTime());// 扫描时间
            unDefinedSortInfo.setComplementType(scanInfo.getComplementType());
            unDefinedSortInfo.setWorkerNo(scanInfo.getWorkerNo());
            unDefinedSortInfo.setWeight(scanInfo.getWeight());
            unDefinedSortInfo.setImgUuid(scanInfo.getImgUuid());
            unDefinedSortInfo.setAutoSj(sorterInfo.isAutoSj());
            unDefinedSortInfo.setBoxTypeCode(sorterInfo.getMailType());

            // 如果是人工手动录入，从扫描信息中获取格口信息
            if ("MANUAL".equals(scanInfo.getScanType()) && "manual".equals(scanInfo.getComplementType())) {
                // Slots outside 1 to the slot count are dropped, e.g. with 48 slots "0" and "49"
                // are skipped; a non-numeric slot throws, so the method returns null and nothing
                // is queued.
                for (String slot : scanInfo.getSlots()) {
                    // 验证格口有效性
                    int slotI = Integer.parseInt(slot);
                    if ( slotI > 0 && slotI <= slotService.getSlotInfoCount()) {
                        unDefinedSortInfo.getSlotsList().add(slotI);
                    }
                }
            }

            if(!sorterInfo.isUpload()){
                // doSetNoUploadByErrorCode leaves this flag alone, so upload stays off for this
                // sorter.
                unDefinedSortInfo.setUploadFlag(SortCommonDefines.UPLOAD_NO_UPLOAD_FLAG);
            }

            // Keyed by barcode, so a second scan of the same barcode before its packet-on replaces
            // the first record.
            sorterInfo.getSortInfoQueue().put(scanInfo.getBarcode(), unDefinedSortInfo);

            return unDefinedSortInfo;
        } catch (Exception ex) {
            log.error("[SorterService] Handle scanner message with simple mode error, barcode={}, platId={}, error={}", 
                scanInfo != null ? scanInfo.getBarcode() : null, 
                scanInfo != null ? scanInfo.getSorterId() : null, 
                ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Does nothing without a known sorter or a barcode; the finally block drops the barcode from
     * the queue whether binding worked, failed, or found nothing queued.
     */
    public void handlePacketOnCommand(PacketOnInfo packetOnInfo) {
        if (packetOnInfo == null) {
            log.warn("[handlePacketOnCommand] packetOnInfo is null");
            return;
        }

        String platId = packetOnInfo.getSorterId();
        SorterInfo sorterInfo = getSorterById(platId);
        if(sorterInfo == null) {
            log.warn("[handlePacketOnCommand] SorterInfo not found for platId: {}", platId);
            return;
        }
        SortInfo toDefineSortInfo = null;
        String barcode = packetOnInfo.getBarcode();
        try {
            if(barcode == null) {
                log.warn("[handlePacketOnCommand] barcode is null for platId: {}", platId);
                return;
            }

            // 按条码从队列获取 SortInfo
            if(sorterInfo.getSortInfoQueue().containsKey(barcode)){
                toDefineSortInfo = sorterInfo.getSortInfoQueue().get(barcode);
            }else{
                log.warn("[handlePacketOnCommand] Barcode [{}] not found in SortInfoQueue for platId: [{}]. Queue size: {}, Queue keys: {}",
                    barcode, platId, sorterInfo.getSortInfoQueue().size(), sorterInfo.getSortInfoQueue().keySet());
                return;
            }
            toDefineSortInfo.setCarId(packetOnInfo.getCarId()); // 设置小车ID
            toDefineSortInfo.setSorterMode(packetOnInfo.getSorterMode());

            toDefineSortInfo.setSorterId(platId);
            toDefineSortInfo.setPlcId(packetOnInfo.getPlcId());
            toDefineSortInfo.setWeight(packetOnInfo.getWeight());

            //传递扫描类型
            packetOnInfo.setScanMode(toDefineSortInfo.getScanMode());
            packetOnInfo.setScanType(toDefineSortInfo.getScanType());

            toDefineSortInfo.setPacketOnTime(new Date());

            // 添加到缓存
            sortInfoService.addSortInfo(toDefineSortInfo);
            
            // From here on the record is found in SortInfoService under its car id rather than in
            // the sorter queue.
            log.info("[SorterService] PacketOn绑定成功, barcode={}, carId={}, sorterId={}, plcId={}, errorCode={}", 
                toDefineSortInfo.getBarcode(), toDefineSortInfo.getCarId(), platId, 
                toDefineSortInfo.getPlcId(), toDefineSortInfo.getErrorCodeSVR());
        } catch (Exception ex) {
            log.error("Handle packet on message error -- Exception : " + ex);
        } finally {
            // 处理后从队列移除该条码
            if(barcode != null) sorterInfo.getSortInfoQueue().remove(barcode);
        }
    }

    public void addPacketOnInfo(String carId,PacketOnInfo packetOnInfo) {
        // Null or empty car ids and null messages are ignored; ConcurrentHashMap would reject a
        // null key or value anyway.
        if(carId == null || carId.isEmpty() || packetOnInfo == null) return;
        packetOnInfos.put(carId,packetOnInfo);
    }

    public PacketOnInfo getPacketOnInfo(String carId) {
        if(carId == null || carId.isEmpty()) return null;
        return packetOnInfos.get(carId);
    }

    public void removePacketOnInfo(String carId) {
        if(carId == null || carId.isEmpty()) return;
        packetOnInfos.remove(carId);
    }
}
