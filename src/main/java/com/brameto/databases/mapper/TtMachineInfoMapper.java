package com.brameto.databases.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brameto.databases.entity.TtMachineInfo;

/**
 * <p>
 * 设备开关机信息 Mapper 接口
 * </p>
 */
public interface TtMachineInfoMapper extends BaseMapper<TtMachineInfo> {

}
