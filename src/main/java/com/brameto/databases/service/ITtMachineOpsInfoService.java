package com.brameto.databases.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.databases.entity.TtMachineOpsInfo;

/**
 * <p>
 * 机构运行状态记录表 服务类
 * </p>
 *
 */
public interface ITtMachineOpsInfoService extends IService<TtMachineOpsInfo> {

}
