/*
 * Tracks box-packing records in the TtSlotPackInfo table through MyBatis-Plus. saveBySlotInfo
 * inserts a box with upload flag -1, which getNeedUploadData does not select because it asks for
 * flag 0. A row enters the upload batch only after updateByBoxCode writes flag 0, and it leaves
 * once the flag changes or the attempt count reaches the configured limit. deleteRecord trims old
 * rows in bounded batches.
 */
package com.brameto.databases.service.impl;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.common.util.CommonUtil;
import com.brameto.databases.entity.TtSlotPackInfo;
import com.brameto.databases.mapper.TtSlotPackInfoMapper;
import com.brameto.databases.service.ITtSlotPackInfoService;
import com.brameto.services.beans.SlotInfo;
import com.brameto.services.params.SorterParams;

import java.sql.Timestamp;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 集包信息 服务实现类
 * </p>
 *
 */
@Service
public class TtSlotPackInfoServiceImpl extends ServiceImpl<TtSlotPackInfoMapper, TtSlotPackInfo> implements ITtSlotPackInfoService {

    /**
     * Supplies the upload attempt limit used by getNeedUploadData.
     */
    @Resource
    private SorterParams sorterParams;

    @Override
    public boolean deleteRecord(Timestamp recordTime) {
        // Removes up to 10000 rows recorded at or before the timestamp per call.
        return remove(Wrappers.<TtSlotPackInfo>lambdaUpdate().le(TtSlotPackInfo::getRecordTime, recordTime).last("limit 10000"));
    }

    @Override
    public List<TtSlotPackInfo> getNeedUploadData() {
        // Returns at most 100 rows, oldest id first, that have flag 0 and fewer attempts than the
        // limit. For example, with a limit of 3, uploadNum 2 qualifies and 3 does not.
        return list(Wrappers.<TtSlotPackInfo>lambdaQuery()
                .eq(TtSlotPackInfo::getUploadFlag, 0)
                .lt(TtSlotPackInfo::getUploadNum, sorterParams.getUploadNum())
                .orderByAsc(TtSlotPackInfo::getId)
                .last("limit 100")
        );
    }

    @Override
    public boolean saveBySlotInfo(SlotInfo slotInfo) {
        // boxInfo and its mail list are dereferenced directly, so a SlotInfo without them throws
        // NullPointerException.
        SlotInfo.BoxInfo boxInfo = slotInfo.getBoxInfo();
        // mailCount is the size of the mail list, so an empty list stores 0. The fixed flags start
        // the box as not uploaded, not printed and not scanned.
        TtSlotPackInfo slotPackInfo = TtSlotPackInfo.builder().slotId(CommonUtil.doNullData(slotInfo.getSlotId(), "none"))//格口号
                .boxCode(CommonUtil.doNullData(boxInfo.getBoxCode(), "none"))//箱号
                .boxType(CommonUtil.doNullData(boxInfo.getBoxType(), "none"))//箱子类型
                .createTime(CommonUtil.doNullData(boxInfo.getCreateTime(), "none"))//创建时间
                .mailCount(boxInfo.getMails().size())//集包数量
                .uploadFlag(-1)//上传标记
                .uploadNum(0)//上传次数
                .planId(CommonUtil.doNullData(boxInfo.getPlanId(), "none"))
                .printFlag(0)//是否已打印
                .syncFlag(0)//是否扫件 0否 1是
                .roadSlot(CommonUtil.doNullData(boxInfo.getRoadSlot(), "none"))//道口口号
                .recordTime(new java.util.Date())
                .build();
        return save(slotPackInfo);
    }

    @Override
    public boolean updateByBoxCode(SlotInfo.BoxInfo boxInfo) {
        // Writes the four values as given to every row with this box code, so a null field in
        // boxInfo is written as null rather than skipped.
        return update(Wrappers.<TtSlotPackInfo>lambdaUpdate()
                .set(TtSlotPackInfo::getBoxType, boxInfo.getBoxType())//箱子类型
                .set(TtSlotPackInfo::getUploadFlag, boxInfo.getUploadFlag())//上传标记
                .set(TtSlotPackInfo::getUploadNum, boxInfo.getUploadNum())//上传次数
                .set(TtSlotPackInfo::getRoadSlot, boxInfo.getRoadSlot())//道口
                .eq(TtSlotPackInfo::getBoxCode, boxInfo.getBoxCode()));
    }

    @Override
    public boolean updateDuration(long duration, String boxCode) {
        // Sets the duration on every row with this box code. It returns false only when no row
        // matches.
        return update(Wrappers.<TtSlotPackInfo>lambdaUpdate().set(TtSlotPackInfo::getDuration, duration).eq(TtSlotPackInfo::getBoxCode, boxCode));
    }
}
