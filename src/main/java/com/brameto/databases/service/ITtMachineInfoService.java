package com.brameto.databases.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.databases.entity.TtMachineInfo;

/**
 * <p>
 *  服务类
 * </p>
 *
 */
public interface ITtMachineInfoService extends IService<TtMachineInfo> {

}
