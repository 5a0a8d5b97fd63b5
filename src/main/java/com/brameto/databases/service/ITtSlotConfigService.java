package com.brameto.databases.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.databases.entity.TtSlotConfig;

/**
 * <p>
 * 格口配置信息表 服务类
 * </p>
 *
 */
public interface ITtSlotConfigService extends IService<TtSlotConfig> {

}
