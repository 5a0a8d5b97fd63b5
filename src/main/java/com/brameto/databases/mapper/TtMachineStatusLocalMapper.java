package com.brameto.databases.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brameto.databases.entity.TtMachineStatusLocal;

/**
 * <p>
 * 设备机构状态表-用于前端显示 Mapper 接口
 * </p>
 */
public interface TtMachineStatusLocalMapper extends BaseMapper<TtMachineStatusLocal> {

}
