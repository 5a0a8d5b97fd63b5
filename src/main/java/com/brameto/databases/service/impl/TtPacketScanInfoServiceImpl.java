/*
 * Writes and purges the packet scan records in the TtPacketScanInfo table, one row per SortInfo,
 * stamped with the insert time and the configured area.
 */
package com.brameto.databases.service.impl;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.common.time.RecordTime;
import com.brameto.common.util.CommonUtil;
import com.brameto.databases.entity.TtPacketScanInfo;
import com.brameto.databases.mapper.TtPacketScanInfoMapper;
import com.brameto.databases.service.ITtPacketScanInfoService;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.params.SortConfig;

import java.sql.Timestamp;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 包裹扫描信息 服务实现类
 * </p>
 *
 */
@Service
public class TtPacketScanInfoServiceImpl extends ServiceImpl<TtPacketScanInfoMapper, TtPacketScanInfo> implements ITtPacketScanInfoService {

    /**
     * Source of the area column, passed with the fallback "0".
     */
    @Resource
    private SortConfig sortConfig;

    @Override
    public boolean deleteRecord(Timestamp recordTime) {
        // Removes up to 10000 rows recorded at or before the timestamp per call, so larger
        // backlogs take several calls.
        return remove(Wrappers.<TtPacketScanInfo>lambdaUpdate().le(TtPacketScanInfo::getRecordTime, recordTime).last("limit 10000"));
    }

    /**
     * Writes one row for the platform scan; blank text fields become "none".
     */
    @Override
    @RecordTime
    public boolean saveBySortInfo(SortInfo sortInfo) {
        // scanTime comes from the packet scan time, while recordTime is the insert time that
        // deleteRecord filters on. Unlike the boarding and drop-off mappings, no field is parsed
        // to a number here.
        return save(TtPacketScanInfo.builder().barcode(CommonUtil.doNullData(sortInfo.getBarcode(), "none"))//包裹条码
                .sorterId(CommonUtil.doNullData(sortInfo.getSorterId(), "none"))//分拣机编码
                .sorterMode(CommonUtil.doNullData(sortInfo.getSorterMode(), "none"))//分拣模式
                .plcId(CommonUtil.doNullData(sortInfo.getPlcId(), "none"))//PLC上的电眼编码
                .scanMode(CommonUtil.doNullData(sortInfo.getScanMode(), "none"))//扫描模式
                .scanType(CommonUtil.doNullData(sortInfo.getScanType(), "none"))//触发类型
                .workerNo(CommonUtil.doNullData(sortInfo.getWorkerNo(), "none"))//分捡员工号
                .scanTime(sortInfo.getPacketScanTime())//扫描时间
                .recordTime(new java.util.Date())
                .area(CommonUtil.doNullData(sortConfig.getArea(), "0"))//区域
                .build());
    }
}
