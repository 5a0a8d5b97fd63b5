package com.brameto.databases.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brameto.databases.entity.TtTrashSlots;

/**
 * <p>
 * 废口配置表 Mapper 接口
 * </p>
 */
public interface TtTrashSlotsMapper extends BaseMapper<TtTrashSlots> {

}
