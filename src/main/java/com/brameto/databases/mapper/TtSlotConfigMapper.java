package com.brameto.databases.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brameto.databases.entity.TtSlotConfig;

/**
 * <p>
 * 格口配置表 Mapper 接口
 * </p>
 */
public interface TtSlotConfigMapper extends BaseMapper<TtSlotConfig> {

}
