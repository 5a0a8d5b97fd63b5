/*
 * Declares the service over TtPacketScanInfo rows, adding a delete keyed on a record Timestamp and
 * a save built from a SortInfo.
 */
package com.brameto.databases.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.databases.entity.TtPacketScanInfo;
import com.brameto.services.beans.SortInfo;

import java.sql.Timestamp;

/**
 * <p>
 *  服务类
 * </p>
 *
 */
public interface ITtPacketScanInfoService extends IService<TtPacketScanInfo> {

    boolean deleteRecord(Timestamp recordTime);

    boolean saveBySortInfo(SortInfo sortInfo);
}
