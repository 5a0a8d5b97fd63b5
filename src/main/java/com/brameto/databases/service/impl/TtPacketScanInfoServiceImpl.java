package com.brameto.databases.service.impl;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.common.time.RecordTime;
import com.brameto.databases.entity.TtPacketScanInfo;
import com.brameto.databases.mapper.TtPacketScanInfoMapper;
import com.brameto.databases.service.ITtPacketScanInfoService;
import com.brameto.services.beans.SortInfo;

import java.sql.Timestamp;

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
     * Deletes at most 10000 rows at or before the given time per call.
     */
    @Override
    public boolean deleteRecord(Timestamp recordTime) {
        return remove(Wrappers.<TtPacketScanInfo>lambdaUpdate().le(TtPacketScanInfo::getRecordTime, recordTime).last("limit 10000"));
    }

    /**
     * Nothing is written here; every call returns false, so callers see it as a failed save.
     */
    @Override
    @RecordTime
    public boolean saveBySortInfo(SortInfo sortInfo) {
        return false;
    }
}
