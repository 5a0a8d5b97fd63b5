/*
 * Declares the service over TtPacketOnInfo rows, adding a delete keyed on a record Timestamp and a
 * save.
 */
package com.brameto.databases.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.databases.entity.TtPacketOnInfo;
import com.brameto.services.beans.PacketOnInfo;

import java.sql.Timestamp;

/**
 * <p>
 * beltInfo信息 服务类
 * </p>
 *
 */
public interface ITtPacketOnInfoService extends IService<TtPacketOnInfo> {

    boolean deleteRecord(Timestamp recordTime);

    /**
     * Despite its name, this save takes a PacketOnInfo, not a SortInfo.
     */
    boolean saveBySortInfo(PacketOnInfo packetOnInfo);
}
