package com.brameto.databases.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brameto.databases.entity.TtBasicConfig;

/**
 * <p>
 * 基础配置表 Mapper 接口
 * </p>
 */
public interface TtBasicConfigMapper extends BaseMapper<TtBasicConfig> {

}
