/*
 * Declares lookups of a barcode's newest local sort record, returned either as its four slot
 * numbers or as the whole row.
 */
package com.brameto.databases.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.databases.entity.TtLocalSortInfo;

import java.util.List;

/**
 * <p>
 * 本地分拣信息 服务类
 * </p>
 *
 */
public interface ITtLocalSortInfoService extends IService<TtLocalSortInfo> {

    List<Integer> listSlotByBarcode(String barcode);

    TtLocalSortInfo listByBarcode(String barcode);
}
