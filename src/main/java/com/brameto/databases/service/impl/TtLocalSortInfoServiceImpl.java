/*
 * Looks up local sort records by barcode through MyBatis-Plus, always taking the newest row by
 * record time. listSlotByBarcode flattens that row into its four slot values, while listByBarcode
 * returns the row itself.
 */
package com.brameto.databases.service.impl;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.databases.entity.TtLocalSortInfo;
import com.brameto.databases.mapper.TtLocalSortInfoMapper;
import com.brameto.databases.service.ITtLocalSortInfoService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 本地分拣信息 服务实现类
 * </p>
 *
 */
@Service
public class TtLocalSortInfoServiceImpl extends ServiceImpl<TtLocalSortInfoMapper, TtLocalSortInfo> implements ITtLocalSortInfoService {

    @Override
    public List<Integer> listSlotByBarcode(String barcode) {
        // Ordering by record time descending and appending limit 1 keeps getOne to at most one row
        // even when a barcode was sorted several times. The raw limit clause needs a database that
        // accepts LIMIT.
        TtLocalSortInfo localSortInfo = getOne(Wrappers.<TtLocalSortInfo>lambdaQuery()
                .eq(TtLocalSortInfo::getBarcode, barcode)
                .orderByDesc(TtLocalSortInfo::getRecordTime)
                .last("limit 1"));
        List<Integer> result = new ArrayList<>();
        // no sort record for this barcode: no slots
        if (localSortInfo == null) {
            return result;
        }

        // The list holds exactly four entries in slot1 to slot4 order, so callers can index slots
        // by position.
        result.add(localSortInfo.getSlot1());
        result.add(localSortInfo.getSlot2());
        result.add(localSortInfo.getSlot3());
        result.add(localSortInfo.getSlot4());

        return result;
    }

    @Override
    public TtLocalSortInfo listByBarcode(String barcode) {
        // Runs the same newest-first query as listSlotByBarcode and returns null when the barcode
        // has no record.
        return getOne(Wrappers.<TtLocalSortInfo>lambdaQuery().eq(TtLocalSortInfo::getBarcode, barcode).orderByDesc(TtLocalSortInfo::getRecordTime).last("limit 1"));
    }
}
