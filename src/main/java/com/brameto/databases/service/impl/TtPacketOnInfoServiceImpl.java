/*
 * Writes and purges the packet boarding records in the TtPacketOnInfo table. Each PacketOnInfo
 * becomes one row stamped with the insert time and the configured area, and deleteRecord drops old
 * rows by that time.
 */
package com.brameto.databases.service.impl;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.common.time.RecordTime;
import com.brameto.common.util.CommonUtil;
import com.brameto.databases.entity.TtPacketOnInfo;
import com.brameto.databases.mapper.TtPacketOnInfoMapper;
import com.brameto.databases.service.ITtPacketOnInfoService;
import com.brameto.services.beans.PacketOnInfo;
import com.brameto.services.params.SortConfig;

import java.sql.Timestamp;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 包裹上车信息 服务实现类
 * </p>
 *
 */
@Service
public class TtPacketOnInfoServiceImpl extends ServiceImpl<TtPacketOnInfoMapper, TtPacketOnInfo> implements ITtPacketOnInfoService {

    /**
     * Source of the area column, which falls back to "0" through doNullData.
     */
    @Resource
    private SortConfig sortConfig;

    @Override
    public boolean deleteRecord(Timestamp recordTime) {
        // Removes at most 10000 rows recorded at or before the timestamp per call, so larger
        // backlogs need repeated calls.
        return remove(Wrappers.<TtPacketOnInfo>lambdaUpdate().le(TtPacketOnInfo::getRecordTime, recordTime).last("limit 10000"));
    }

    @Override
    @RecordTime
    public boolean saveBySortInfo(PacketOnInfo packetOnInfo) {
        // Unlike the drop-off tables, sorterId is stored as a number here. Both sorterId and carId
        // are parsed, so a null or non-numeric value in either throws NumberFormatException and no
        // row is saved.
        TtPacketOnInfo packetOnInfoDb = TtPacketOnInfo.builder().barcode(CommonUtil.doNullData(packetOnInfo.getBarcode(), "none"))//包裹条码
                .sorterId(Integer.parseInt(packetOnInfo.getSorterId()))//分拣机编码
                .sorterMode(CommonUtil.doNullData(packetOnInfo.getSorterMode(), "none"))//分拣模式
                .carId(Integer.valueOf(packetOnInfo.getCarId()))//小车编码
                .plcId(CommonUtil.doNullData(packetOnInfo.getPlcId(), "none"))//PLC上的电眼编码
                .weight(CommonUtil.doNullData(packetOnInfo.getWeight(), "0"))//包裹重量
                .scanMode(CommonUtil.doNullData(packetOnInfo.getScanMode(), "none"))//扫描模式
                .scanType(CommonUtil.doNullData(packetOnInfo.getScanType(), "none"))//触发类型
                .packetOnTime(packetOnInfo.getPacketOnTime())//包裹上车时间
                .recordTime(new java.util.Date())
                .area(CommonUtil.doNullData(sortConfig.getArea(), "0"))//区域
                .build();
        return save(packetOnInfoDb);
    }
}
