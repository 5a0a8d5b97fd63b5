package com.brameto.databases.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brameto.databases.entity.TtMachineOpsInfo;

/**
 * <p>
 * 机构运行状态记录表 Mapper 接口
 * </p>
 */
public interface TtMachineOpsInfoMapper extends BaseMapper<TtMachineOpsInfo> {

}
