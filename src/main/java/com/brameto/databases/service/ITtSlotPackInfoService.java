/*
 * Declares the service over TtSlotPackInfo rows: they are saved from a SlotInfo, updated per box
 * code from a SlotInfo.BoxInfo or with a duration, deleted by record time, and listed through
 * getNeedUploadData.
 */
package com.brameto.databases.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.databases.entity.TtSlotPackInfo;
import com.brameto.services.beans.SlotInfo;

import java.sql.Timestamp;
import java.util.List;

/**
 * <p>
 * 格口包裹信息 服务类
 * </p>
 *
 */
public interface ITtSlotPackInfoService extends IService<TtSlotPackInfo> {

    boolean deleteRecord(Timestamp recordTime);

    List<TtSlotPackInfo> getNeedUploadData();

    boolean saveBySlotInfo(SlotInfo slotInfo);

    boolean updateByBoxCode(SlotInfo.BoxInfo boxInfo);

    boolean updateDuration(long duration, String boxCode);
}
