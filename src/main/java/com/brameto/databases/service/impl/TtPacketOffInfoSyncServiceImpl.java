/*
 * Builds one row in the TtPacketOffInfoSync table from a SortInfo. It uses the same field mapping,
 * sorting-id trimming and weight choice as TtPacketOffInfoServiceImpl.saveBySortInfo. The row is
 * stamped with the insert time and with the area from SortConfig, which arrives through the
 * constructor. No reads or deletes are defined here beyond the inherited MyBatis-Plus methods.
 */
package com.brameto.databases.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.common.time.RecordTime;
import com.brameto.common.util.CommonUtil;
import com.brameto.databases.entity.TtPacketOffInfoSync;
import com.brameto.databases.mapper.TtPacketOffInfoSyncMapper;
import com.brameto.databases.service.ITtPacketOffInfoSyncService;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.params.SortConfig;

import java.util.Date;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 同步包裹下车扫描信息 服务实现类
 * </p>
 *
 */
@Service
public class TtPacketOffInfoSyncServiceImpl extends ServiceImpl<TtPacketOffInfoSyncMapper, TtPacketOffInfoSync> implements ITtPacketOffInfoSyncService {

    /**
     * Set once by the constructor and read only for the area column.
     */
    private final SortConfig sortConfig;

    @Override
    @RecordTime
    public boolean saveBySortInfo(SortInfo sortInfo) {
        // carId is parsed with Integer.parseInt, so a null or non-numeric value throws
        // NumberFormatException before save runs. Barcode and slot lists are joined with commas.
        // When CommonUtil.isNumberNull flags the weight, the charge weight is stored instead.
        // recordTime is the insert time.
        TtPacketOffInfoSync packetOffInfoSync = TtPacketOffInfoSync.builder()
                .barcode(CommonUtil.doNullData(sortInfo.getBarcode(), "none"))//包裹条码
                .barcodeList(StrUtil.join(",", sortInfo.getBarcodeList())) // 服务器分配的条码
                .sorterId(CommonUtil.doNullData(sortInfo.getSorterId(), "none")) // 分拣机编号
                .carId(Integer.parseInt(sortInfo.getCarId()))//小车编码
                .plcId(CommonUtil.doNullData(sortInfo.getPlcId(), "none"))//PLC上的电眼编码
                .serverSlots(CommonUtil.doNullData(StrUtil.join(",", sortInfo.getSlotsList()), "none"))//服务器分配的格口
                .droppedSlot(sortInfo.getDroppedSlotId())//落格的格口
                .sortingId(CommonUtil.doNullData(this.buildSortingId(sortInfo.getSortingId()), "none"))//包裹编号
                .boxCode(CommonUtil.doNullData(sortInfo.getBoxCode(), "none"))//箱号
                .turnNumber(sortInfo.getTurnNumber())//流程周转次数
                .obrNo(sortInfo.getObr())//OBR单号
                .errorCodeSvr(sortInfo.getErrorCodeSVR())//SVR错误码
                .errorCodePlc(sortInfo.getErrorCodePLC())//PLC错误码
                .packetScanTime(sortInfo.getPacketScanTime())//包裹扫描时间
                .packetOnTime(sortInfo.getPacketOnTime())//包裹上车时间
                .packetOffTime(sortInfo.getPacketOffTime())//包裹下车时间
                .uploadFlag(sortInfo.getUploadFlag())//上传标记
                .uploadNum(sortInfo.getUploadNum())//上传次数
                .slotDistrict(sortInfo.getSlotDistrict())//分拣机内相对格口
                .roadSlot(CommonUtil.doNullData(sortInfo.getRoadSlot(), "none"))//分拣格口
                .roadSlotName(CommonUtil.doNullData(sortInfo.getRoadSlotName(), "none"))//分拣流向
                .syncFlag(sortInfo.getIsSj())//是否扫件
                .weight(CommonUtil.doNullData(CommonUtil.isNumberNull(sortInfo.getWeight()) ? sortInfo.getChargeWeight() : sortInfo.getWeight(), "0"))//包裹重量
                .length(CommonUtil.doNullData(sortInfo.getLength(), "0"))//包裹长
                .width(CommonUtil.doNullData(sortInfo.getWidth(), "0"))//包裹宽
                .height(CommonUtil.doNullData(sortInfo.getHeight(), "0"))//包裹高
                .volume(CommonUtil.doNullData(sortInfo.getVolume(), "0"))//包裹体积
                .serverSlotsType(CommonUtil.doNullData(sortInfo.getServerSlotsType(), "none"))//映射道口的类型
                .workerNo(CommonUtil.doNullData(sortInfo.getWorkerNo(), "none"))//工号
                .recordTime(new Date())
                .area(CommonUtil.doNullData(sortConfig.getArea(), "0"))//区域
                .imgUuid(sortInfo.getImgUuid())//图片uuid
                .build();
        return save(packetOffInfoSync);
    }

    /**
     * 确保sorting_id不超过16位
     *
     * @param sortingId 原始sortingId
     * @return 处理后的sortingId（不超过16位）
     */
    private String buildSortingId(String sortingId) {
        // Blank input returns null, which the caller hands to doNullData with the fallback "none".
        if (StrUtil.isBlank(sortingId)) {
            return null;
        }

        // 如果超过16位，截取前16位
        if (sortingId.length() > 16) {
            // Keeps at most the first 16 characters, so a 20-character id such as
            // ABCDEFGHIJKLMNOPQRST becomes ABCDEFGHIJKLMNOP.
            sortingId = sortingId.substring(0, 16);
        }

        return sortingId;
    }

    /**
     * This is the only constructor, so Spring uses it to inject SortConfig.
     */
    public TtPacketOffInfoSyncServiceImpl(final SortConfig sortConfig) {
        this.sortConfig = sortConfig;
    }
}
