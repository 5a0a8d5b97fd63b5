package com.brameto.databases.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brameto.databases.entity.TtSorterConfig;

/**
 * <p>
 * 分拣设备信息 Mapper 接口
 * </p>
 */
public interface TtSorterConfigMapper extends BaseMapper<TtSorterConfig> {

}
