/*
 * Stores and queries the packet drop-off records kept in the TtPacketOffInfo table through
 * MyBatis-Plus. saveBySortInfo turns a SortInfo into one row stamped with the insert time and the
 * configured area. listPacketByNoUpload and updateUploadFlagById work as a pair: the first returns
 * a batch of rows still marked 0 whose attempt count is under the configured limit, and the second
 * writes the new flag and count back by id. deleteRecord trims old rows by record time in bounded
 * batches, and the other methods look rows up by box code, barcode or PLC eye id.
 */
package com.brameto.databases.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.common.time.RecordTime;
import com.brameto.common.util.CommonUtil;
import com.brameto.databases.entity.TtPacketOffInfo;
import com.brameto.databases.mapper.TtPacketOffInfoMapper;
import com.brameto.databases.service.ITtPacketOffInfoService;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.params.SortConfig;
import com.brameto.services.params.SorterParams;

import java.sql.Timestamp;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 包裹分拣信息 服务实现类
 * </p>
 *
 */
@Service
public class TtPacketOffInfoServiceImpl extends ServiceImpl<TtPacketOffInfoMapper, TtPacketOffInfo> implements ITtPacketOffInfoService {

    /**
     * Supplies the upload attempt limit that listPacketByNoUpload compares uploadNum against.
     */
    @Resource
    private SorterParams sorterParams;
    /**
     * Supplies the area written into each saved row, passed to doNullData with the fallback "0".
     */
    @Resource
    private SortConfig sortConfig;

    @Override
    public boolean deleteRecord(Timestamp recordTime) {
        // Deletes rows whose record time is at or before the given timestamp. The appended limit
        // clause caps this at 10000 rows per call, so clearing a larger backlog takes repeated
        // calls.
        return remove(Wrappers.<TtPacketOffInfo>lambdaUpdate().le(TtPacketOffInfo::getRecordTime, recordTime).last("limit 10000"));
    }

    @Override
    @RecordTime
    public boolean saveBySortInfo(SortInfo sortInfo) {
        // Every column comes from sortInfo except recordTime, which is the insert time that
        // deleteRecord and getPacketCount filter on. carId goes through Integer.parseInt, so a
        // null or non-numeric car id throws NumberFormatException and nothing is saved. Lists are
        // joined with commas, so slots A01 and A02 become "A01,A02". When CommonUtil.isNumberNull
        // flags the weight, the charge weight is stored instead. A blank sorting id becomes null
        // before it reaches doNullData with the fallback "none".
        TtPacketOffInfo packetOffInfo = TtPacketOffInfo.builder()
                .barcode(CommonUtil.doNullData(sortInfo.getBarcode(), "none"))//包裹条码
                .barcodeList(StrUtil.join(",", sortInfo.getBarcodeList()))//服务器分配的条码
                .sorterId(CommonUtil.doNullData(sortInfo.getSorterId(), "none"))//分拣机编码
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
                .roadSlot(CommonUtil.doNullData(sortInfo.getRoadSlot(), "none")) //分拣格口
                .roadSlotName(CommonUtil.doNullData(sortInfo.getRoadSlotName(), "none"))//分拣流向
                .syncFlag(sortInfo.getIsSj())//是否扫件
                .weight(CommonUtil.doNullData(CommonUtil.isNumberNull(sortInfo.getWeight()) ? sortInfo.getChargeWeight() : sortInfo.getWeight(), "0"))//包裹重量
                .length(CommonUtil.doNullData(sortInfo.getLength(), "0"))//包裹长
                .width(CommonUtil.doNullData(sortInfo.getWidth(), "0"))//包裹宽
                .height(CommonUtil.doNullData(sortInfo.getHeight(), "0"))//包裹高
                .volume(CommonUtil.doNullData(sortInfo.getVolume(), "0"))//包裹体积
                .serverSlotsType(CommonUtil.doNullData(sortInfo.getServerSlotsType(), "none"))//映射道口的类型
                .workerNo(CommonUtil.doNullData(sortInfo.getWorkerNo(), "none"))//工号
                .recordTime(new java.util.Date())
                .area(CommonUtil.doNullData(sortConfig.getArea(), "0"))//区域
                .imgUuid(sortInfo.getImgUuid())//图片uuid
                .build();
        return save(packetOffInfo);
    }

    @Override
    public List<TtPacketOffInfo> listPacketByBoxCode(String boxCode) {
        // Leaves out rows with upload flag -2 and returns every other row with this box code, in
        // no set order.
        return list(Wrappers.<TtPacketOffInfo>lambdaQuery().ne(TtPacketOffInfo::getUploadFlag, -2).eq(TtPacketOffInfo::getBoxCode, boxCode));
    }

    @Override
    public long getPacketCount(String beginTime, String endTime) {
        // The range is open at the start and closed at the end. Back-to-back windows such as
        // 08:00–09:00 and 09:00–10:00 therefore count a row stamped exactly 09:00 once, in the
        // first window. The bounds are strings, which the database compares against the record
        // time.
        return count(Wrappers.<TtPacketOffInfo>lambdaQuery()
                .gt(TtPacketOffInfo::getRecordTime, beginTime)
                .le(TtPacketOffInfo::getRecordTime, endTime)
        );
    }

    @Override
    public List<TtPacketOffInfo> listPacketByBarcode(String barcode) {
        return list(Wrappers.<TtPacketOffInfo>lambdaQuery().eq(TtPacketOffInfo::getBarcode, barcode));
    }

    @Override
    public boolean updateBarcodeInfoExpired(String barcode) {
        // Marks every row with this barcode as expired (flag 1), not just the newest one.
        return update(Wrappers.<TtPacketOffInfo>lambdaUpdate().set(TtPacketOffInfo::getExpiredFlag, 1).eq(TtPacketOffInfo::getBarcode, barcode));
    }

    @Override
    public boolean updateUploadFlagById(int flag, int num, String id) {
        // A row stays in the listPacketByNoUpload batch only while its flag is 0 and its num is
        // below the configured limit. Writing a num equal to that limit therefore takes the row
        // out of the retries.
        return update(Wrappers.<TtPacketOffInfo>lambdaUpdate().set(TtPacketOffInfo::getUploadFlag, flag).set(TtPacketOffInfo::getUploadNum, num).eq(TtPacketOffInfo::getId, id));
    }

    @Override
    public List<TtPacketOffInfo> listPacketByNoUpload() {
        // Returns at most 1000 rows with flag 0 and fewer attempts than the limit, oldest id
        // first. For example, with a limit of 3, a row at uploadNum 2 is returned and a row at 3
        // is not.
        return list(Wrappers.<TtPacketOffInfo>lambdaQuery().eq(TtPacketOffInfo::getUploadFlag, 0).lt(TtPacketOffInfo::getUploadNum, sorterParams.getUploadNum()).orderByAsc(TtPacketOffInfo::getId).last("limit 1000"));
    }

    @Override
    public TtPacketOffInfo getLastBarcodeByPlcId(String plcId) {
        // The limit 1 keeps getOne from throwing when several rows match. It returns the newest
        // row by record time, or null when no row matches.
        return getOne(Wrappers.<TtPacketOffInfo>lambdaQuery().eq(TtPacketOffInfo::getPlcId, plcId).orderByDesc(TtPacketOffInfo::getRecordTime).last("limit 1"));
    }

    @Override
    public TtPacketOffInfo getLastPlcIdByBarcode(String barcode) {
        // Does the same newest-first lookup as getLastBarcodeByPlcId, keyed on barcode instead.
        return getOne(Wrappers.<TtPacketOffInfo>lambdaQuery().eq(TtPacketOffInfo::getBarcode, barcode).orderByDesc(TtPacketOffInfo::getRecordTime).last("limit 1"));
    }

    /**
     * 确保sorting_id不超过16位
     * 
     * @param sortingId 原始sortingId
     * @return 处理后的sortingId（不超过16位）
     */
    private String buildSortingId(String sortingId) {
        // Blank input yields null, which saveBySortInfo then passes to doNullData.
        if (StrUtil.isBlank(sortingId)) {
            return null;
        }
        
        // 如果超过16位，截取前16位
        if (sortingId.length() > 16) {
            // A 20-character id such as ABCDEFGHIJKLMNOPQRST is cut to ABCDEFGHIJKLMNOP.
            sortingId = sortingId.substring(0, 16);
        }
        
        return sortingId;
    }
}
