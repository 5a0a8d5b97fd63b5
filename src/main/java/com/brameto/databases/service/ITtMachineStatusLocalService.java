package com.brameto.databases.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.databases.entity.TtMachineStatusLocal;

/**
 * <p>
 * 设备机构状态表-用于前端显示 服务类
 * </p>
 *
 */
public interface ITtMachineStatusLocalService extends IService<TtMachineStatusLocal> {

}
